/*
 * Holds every setting bound under the saml prefix and validates them itself. Spring binds values
 * into the nested holders, each created with a default instance so nested properties have a
 * target. Because of @Validated, Spring then asks supports and calls validate, which hands the
 * bound object to a new PropertiesValidator. Only the keystore, idp and sp sections are checked
 * there.
 */
package org.bravibex.tm.plugin.saml.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.validation.annotation.Validated;

import sqsaml.org.springframework.security.saml.websso.WebSSOProfileOptions;

/**
 * <p>
 * 	Parent class that parses, validates and binds the properties 
 * 	for the SAML configuration.
 * 	
 * 	Validation is enabled via {@link Validated} and performed by this class,
 * 	which is its own handwritten Validator.
 * </p>
 *
 */
@ConfigurationProperties("saml")
@Validated
public class SAMLProperties implements Validator {


	/**
	 * If false, the SAML security is de-activated.
	 */
	private boolean enabled = true;
	
	//---------------------coherence cross-attribute not-null & not-empty--------------------
	
	private KeystoreProperties keystore = new KeystoreProperties(); 
	
	/**
	 * Its metadata URL must be non-blank and use file, http or https.
	 */
	private IDPProperties idp = new IDPProperties(); 
	
	/**
	 * Checked for its metadata URL and for three enumerated profile settings.
	 */
	private SPProperties sp = new SPProperties(); 
			
	//---------------------filled with default values--------------------
	
	private WebSSOProfileOptions sso = new DefaultWebSSOProfileOptions();
	
	
	//----------not checked------------
	
	private SessionProperties session = new SessionProperties();
	
	/**
	 * Neither this holder nor the user mapping below is examined by PropertiesValidator.
	 */
	private ReverseProxyProperties proxy = new ReverseProxyProperties();
	
	private UserMappingProperties userMapping = new UserMappingProperties();
	
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public KeystoreProperties getKeystore() {
		return keystore;
	}

	public void setKeystore(KeystoreProperties keystore) {
		this.keystore = keystore;
	}

	public IDPProperties getIdp() {
		return idp;
	}

	public void setIdp(IDPProperties idp) {
		this.idp = idp;
	}

	public SPProperties getSp() {
		return sp;
	}

	public void setSp(SPProperties sp) {
		this.sp = sp;
	}

	public WebSSOProfileOptions getSso() {
		return sso;
	}

	public void setSso(WebSSOProfileOptions sso) {
		this.sso = sso;
	}

	public SessionProperties getSession() {
		return session;
	}

	public void setSession(SessionProperties session) {
		this.session = session;
	}

	public ReverseProxyProperties getProxy() {
		return proxy;
	}

	public void setProxy(ReverseProxyProperties proxy) {
		this.proxy = proxy;
	}
	

	public UserMappingProperties getUserMapping() {
		return userMapping;
	}

	public void setUserMapping(UserMappingProperties userMapping) {
		this.userMapping = userMapping;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		// Exact class comparison: subclasses of SAMLProperties are not accepted.
		if (clazz == SAMLProperties.class ){
			return true;
		}
		else return false;
	}

	@Override
	public void validate(Object target, Errors errors) {
		// A new validator is built per call, since it keeps the target and the error sink as
		// state.
		new PropertiesValidator(target, errors).validate();
	}



}
