/*
 * Checks a bound SAMLProperties tree and records each problem in a Spring Errors object instead of
 * throwing. The validate method walks the keystore, identity provider and service provider
 * sections in that order. Each section calls small reject helpers that test one property and add a
 * field error under its dotted path, so several errors can build up in one pass.
 */
package org.bravibex.tm.plugin.saml.properties;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;

class PropertiesValidator {

	private static final String NOT_BLANK_CODE = "not blank";
	private static final String NOT_BLANK_MSG = "must not be empty";

	private static final String URL_PROTO_INVALID_CODE = "invalid protocol";
	private static final String URL_PROTO_INVALID_MSG = "that property doesn't allow protocol : %s";


	private static final String UNKNOWN_VALUE_CODE = "unknown value";
	private static final String UNKNOWN_VALUE_MSG = "values must be one of : ";

	private static final String MISSING_DATA_CODE = "additional data required";

	private Errors errors;
	private SAMLProperties props;

	/**
	 * The target is cast to SAMLProperties without a check; SAMLProperties.supports only accepts
	 * that exact class as a target.
	 */
	PropertiesValidator(Object object, Errors errors){
		this.errors = errors;
		this.props = (SAMLProperties)object;
	}

	public void validate(){
		validateKeystore();
		validateIdp();
		validateSp();
	}

	private void validateKeystore() {
		KeystoreProperties keystore = props.getKeystore();

		String url  = keystore.getUrl();

		// The keystore location accepts only the file protocol; a value without a scheme is taken
		// as a path and passes.
		rejectIfPathFormatInvalid("keystore.url", url, "file");
		rejectIfEmpty("keystore.password", keystore.getPassword());
		rejectIfEmpty("keystore.defaultKey", keystore.getDefaultKey());

		Map<String, String> credentials = keystore.getCredentials();

		if (credentials==null || credentials.isEmpty()){
			rejectValue("keystore.credentials", NOT_BLANK_CODE, NOT_BLANK_MSG);
		}
		else {
			String defKey = keystore.getDefaultKey();
			// The default key alias must be one of the credential map's keys; for defaultKey 'sp'
			// and credentials holding only 'idp', the error names keystore.credentials.sp as the
			// missing entry.
			if (!keystore.getCredentials().keySet().contains(defKey)) {
				rejectValue("keystore.defaultKey",MISSING_DATA_CODE,"configured default key is '%s', but was not configured in keystore.credentials (ie missing entry keystore.credentials.%s)", defKey, defKey);
			}
		}

	}

	private void validateIdp(){
		IDPProperties idp = props.getIdp();

		MetadataProperties meta = idp.getMetadata();

		// A missing metadata section is treated like an empty URL, so it is reported as a blank
		// value.
		String url = (meta != null) ? meta.getUrl() : "";

		rejectIfPathFormatInvalid("idp.metadata.url", url, "file", "http", "https");
	}

	private void validateSp(){

		SPProperties sp = props.getSp();

		MetadataProperties meta = sp.getMetadata();

		String url = (meta != null) ? meta.getUrl() : "";

		rejectIfPathFormatInvalid("sp.metadata.url", url, "file", "http", "https");

		// The getters replace blank values with defaults, so only a non-blank unrecognized value
		// is rejected here; comparison is case-sensitive, so 'PKIX' fails.
		String secProfile = sp.getSignatureSecurityProfile();
		rejectIfUnknown("sp.signatureSecurityProfile", secProfile, "metaiop", "pkix");

		String sslSecProfile = sp.getSslSecurityProfile();
		rejectIfUnknown("sp.sslSecurityProfile", sslSecProfile, "metaiop", "pkix");

		String hostVerif = sp.getSslHostnameVerification();
		rejectIfUnknown("sp.sslHostnameVerification", hostVerif, "default", "defaultAndLocalhost", "strict", "allowAll");
	}


	private void rejectIfPathFormatInvalid(String property, String toTest, String... protocols){
		if (StringUtils.isBlank(toTest)){
			errors.rejectValue(property, NOT_BLANK_CODE, NOT_BLANK_MSG);
		}
		else {
			Pattern p = Pattern.compile("^(\\w+)://.*");
			Matcher m = p.matcher(toTest);

			// a value without protocol is a file path, which is not validated here
			if (m.matches()){
				String protocol = m.group(1);
				boolean valid = false;
				for (int i=0; i< protocols.length; i++){
					if (protocol.equalsIgnoreCase(protocols[i])){
						valid=true;
						break;
					}
				}
				if (!valid){
					rejectValue(property, URL_PROTO_INVALID_CODE, URL_PROTO_INVALID_MSG, protocol );
				}
			}
		}
	}


	private void rejectIfEmpty(String property, String value){
		if (StringUtils.isBlank(value)){
			errors.rejectValue(property, NOT_BLANK_CODE, NOT_BLANK_MSG);
		}
	}

	private void rejectIfUnknown(String property, String toTest, String... allowed) {
		boolean valid = false;
		// A null value skips the loop and is reported as unknown.
		if (toTest!=null){
			for (int i=0; i<allowed.length; i++){
				if (toTest.equals(allowed[i])){
					valid =true;
					break;
				}
			}
		}

		if (! valid){
			// The message lists every allowed value, quoted and comma-separated, such as
			// 'metaiop', 'pkix'.
			StringBuilder msgBuilder = new StringBuilder(UNKNOWN_VALUE_MSG);
			msgBuilder.append(" '").append(allowed[0]).append("'");
			for (int i=1; i<allowed.length; i++){
				msgBuilder.append(", '").append(allowed[i]).append("'");
			}

			errors.rejectValue(property, UNKNOWN_VALUE_CODE, msgBuilder.toString());
		}
	}

	private void rejectValue(String propertyName, String errorCode, String message, String... arguments){
		// The message is a String.format pattern, so a literal percent sign in it must be doubled.
		String formatted = String.format(message, (Object[])arguments);
		errors.rejectValue(propertyName, errorCode, formatted);
	}

}
