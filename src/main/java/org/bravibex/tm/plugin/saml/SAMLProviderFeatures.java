package org.bravibex.tm.plugin.saml;

import java.io.Serializable;

import org.bravibex.tm.api.security.authentication.AuthenticationProviderFeatures;

/**
 * The features of the SAML authentication provider, carried by the tokens it creates.
 */
public class SAMLProviderFeatures implements AuthenticationProviderFeatures, Serializable {

	/**
	 * Tokens carry these features, so they must serialize with them; the uid keeps stored forms
	 * readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public String getProviderName() {
		// Every token from this provider reports this name; the exchange tests expect it to read
		// "saml".
		return SAMLConfig.SAML_PROVIDER_NAME;
	}

}
