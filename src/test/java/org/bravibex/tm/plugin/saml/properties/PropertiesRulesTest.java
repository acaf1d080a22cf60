/*
 * Tests SAMLProperties.validate, SPProperties.configure, StringToAuthnComparisonConverter and
 * TrustedKeys. errors() runs validate against a BeanPropertyBindingResult and turns each field
 * error into "field: message". valid() builds the smallest settings that pass with no errors, and
 * one test then breaks single values on top of them.
 */
package org.bravibex.tm.plugin.saml.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;

class PropertiesRulesTest {

	@Test
	void validatorRejectsBlankValues() {
		// A fresh SAMLProperties gives exactly these six errors, so these are the required
		// settings.
		assertThat(errors(new SAMLProperties())).containsOnly(
			"keystore.url: must not be empty", "keystore.password: must not be empty", "keystore.defaultKey: must not be empty",
			"keystore.credentials: must not be empty", "idp.metadata.url: must not be empty", "sp.metadata.url: must not be empty");
	}

	@Test
	void validatorChecksProtocolsProfilesAndTheDefaultKey() {
		SAMLProperties props = valid();
		// http is refused for the keystore, while valid() passes with a plain path for it and a
		// file: URL for the SP metadata.
		props.getKeystore().setUrl("http://host/keystore.jks");
		props.getIdp().getMetadata().setUrl("ftp://host/idp.xml");
		// "HTTPS" raises no error, so the scheme check ignores case.
		props.getSp().getMetadata().setUrl("HTTPS://host/sp.xml");
		// "PKIX" is refused although 'pkix' is listed, so the profile match is case-sensitive.
		props.getSp().setSignatureSecurityProfile("PKIX");
		// A blank SSL profile is treated as unset and raises no error.
		props.getSp().setSslSecurityProfile(" ");
		props.getSp().setSslHostnameVerification("none");
		// The default key must also be a key of keystore.credentials; valid() uses "sp" in both
		// places.
		props.getKeystore().setDefaultKey("other");
		assertThat(errors(props)).containsOnly(
			"keystore.url: that property doesn't allow protocol : http",
			"idp.metadata.url: that property doesn't allow protocol : ftp",
			"sp.signatureSecurityProfile: values must be one of :  'metaiop', 'pkix'",
			"sp.sslHostnameVerification: values must be one of :  'default', 'defaultAndLocalhost', 'strict', 'allowAll'",
			"keystore.defaultKey: configured default key is 'other', but was not configured in keystore.credentials (ie missing entry keystore.credentials.other)");
		// The base settings pass, so every error above comes from the values changed here.
		assertThat(errors(valid())).isEmpty();
	}

	@Test
	void blankSpKeysAndProfilesReachTheMetadataAsUnset() {
		SPProperties sp = new SPProperties();
		sp.setSigningKey(" ");
		sp.setSignatureSecurityProfile("");
		sp.setSslSecurityProfile("");
		ExtendedMetadata meta = new ExtendedMetadata();
		// Blank or empty values reach the metadata as unset: the signing key ends up null and the
		// profiles end up metaiop and pkix.
		sp.configure(meta);
		assertThat(meta.getSigningKey()).isNull();
		assertThat(meta.getSecurityProfile()).isEqualTo("metaiop");
		assertThat(meta.getSslSecurityProfile()).isEqualTo("pkix");
	}

	@Test
	void authnComparisonConverter() {
		StringToAuthnComparisonConverter converter = new StringToAuthnComparisonConverter();
		// Input is trimmed and case is ignored: blank gives EXACT and "miNimum" gives MINIMUM; an
		// unknown value throws with the value quoted.
		assertThat(converter.convert(" ")).isEqualTo(AuthnContextComparisonTypeEnumeration.EXACT);
		assertThat(converter.convert("miNimum")).isEqualTo(AuthnContextComparisonTypeEnumeration.MINIMUM);
		assertThatThrownBy(() -> converter.convert("weird")).isInstanceOf(IllegalArgumentException.class).hasMessageContaining("'weird'");
	}

	@Test
	void trustedKeys() {
		// null, blank or "ALL" in any case map to null, while "none" maps to an empty set.
		assertThat(TrustedKeys.toSpringTrustedKeys(null)).isNull();
		assertThat(TrustedKeys.toSpringTrustedKeys(Collections.singleton(" "))).isNull();
		assertThat(TrustedKeys.toSpringTrustedKeys(Collections.singleton("ALL"))).isNull();
		assertThat(TrustedKeys.toSpringTrustedKeys(Collections.singleton("none"))).isEmpty();
		Set<String> keys = new HashSet<>(Arrays.asList("all", "k2"));
		// "all" is special only on its own; next to another key, the same set comes back
		// unchanged.
		assertThat(TrustedKeys.toSpringTrustedKeys(keys)).isSameAs(keys);
		assertThat(TrustedKeys.toSpringTrustedKeys(Collections.singleton("k1"))).containsExactly("k1");
	}

	private static SAMLProperties valid() {
		SAMLProperties props = new SAMLProperties();
		props.getKeystore().setUrl("saml/keystore.jks");
		props.getKeystore().setPassword("secret");
		props.getKeystore().setDefaultKey("sp");
		props.getKeystore().setCredentials(Map.of("sp", "secret"));
		props.getIdp().getMetadata().setUrl("https://idp/metadata");
		props.getSp().getMetadata().setUrl("file:/etc/sp.xml");
		return props;
	}

	private static Set<String> errors(SAMLProperties props) {
		Errors errors = new BeanPropertyBindingResult(props, "saml");
		// The properties object validates itself, passed in as the target.
		props.validate(props, errors);
		return errors.getFieldErrors().stream().map(e -> e.getField() + ": " + e.getDefaultMessage()).collect(Collectors.toSet());
	}
}
