/*
 * Converts textual saml property values to OpenSAML's authentication-context comparison enum
 * during Spring configuration binding. It is a component marked for properties binding and carries
 * the SAMLActivationSwitch annotation.
 */
package org.bravibex.tm.plugin.saml.properties;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.saml.SAMLActivationSwitch;

@Component
@ConfigurationPropertiesBinding
@SAMLActivationSwitch
public class StringToAuthnComparisonConverter 
				implements Converter<String, AuthnContextComparisonTypeEnumeration>{

	@Override
	public AuthnContextComparisonTypeEnumeration convert(String source) {
		AuthnContextComparisonTypeEnumeration res = null;
		// Blank input defaults to EXACT; otherwise case is folded with Locale.ROOT, so 'minimum'
		// maps to MINIMUM under any default locale.
		String cleanSrc	= (StringUtils.isBlank(source)) ? "EXACT" : source.toUpperCase(Locale.ROOT);

		switch(cleanSrc){
		case "EXACT" : res = AuthnContextComparisonTypeEnumeration.EXACT; break;
		case "MAXIMUM" : res = AuthnContextComparisonTypeEnumeration.MAXIMUM; break ;
		case "MINIMUM" : res = AuthnContextComparisonTypeEnumeration.MINIMUM; break ;
		case "BETTER" : res = AuthnContextComparisonTypeEnumeration.BETTER; break ;
		// Unrecognized text such as 'less' makes binding fail, and the message quotes the
		// original, unfolded input.
		default : throw new IllegalArgumentException("SAML configuration : unknown Authentication comparison '"+source+"'");
		}

		return res;
	}

}
