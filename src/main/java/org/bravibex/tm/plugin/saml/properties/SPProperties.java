/*
 * Collects the service provider's own settings, namely key aliases, logout signing rules, security
 * profiles, ECP and metadata handling, and copies them into the SAML library's metadata objects.
 * Spring binding fills the fields through the setters. PropertiesValidator then checks the profile
 * values through the getters. The two configure methods later push the values into an
 * ExtendedMetadata for this provider and into the delegate that loads its metadata.
 */
package org.bravibex.tm.plugin.saml.properties;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

/**
 * Getters normalize blank values: key aliases become null, and profiles fall back to their
 * defaults. The configure methods read them through the getters too.
 */
public class SPProperties {

	//---------------------------Keys-----------------------------------------
	
	private String signingKey;
	
	/**
	 * As with signingKey and tlsKey, a blank alias is passed on as null.
	 */
	private String encryptionKey; 
	
	/*
	 * The key alias used for tls.
	 */
	private String tlsKey;
	
	//------------------------------Security policies------------------------
	
	private boolean requireLogoutRequestSigned=true;
	
	/**
	 * Incoming logout requests default to requiring a signature; logout responses do not.
	 */
	private boolean requireLogoutResponseSigned=false;
	
	/**
	 * Each default here equals the fallback its getter returns for a blank value, so leaving the
	 * property empty or unset gives the same result.
	 */
	private String signatureSecurityProfile="metaiop";
	
	private String sslSecurityProfile="pkix";

	/**
	 * PropertiesValidator accepts only default, defaultAndLocalhost, strict or allowAll.
	 */
	private String sslHostnameVerification = "default";
	
	//-----------------------------------extension attributes-------------------------- 
	
	private boolean enableEcp = false;
	
	//---------------------------the rest---------------------
	
	private MetadataProperties metadata = new MetadataProperties();

	
	/**
	 * Supplies the metadata signing flag and the signing and digest algorithms read in
	 * configure(ExtendedMetadata).
	 */
	private MetadataExpositionProperties metadataExposition = new MetadataExpositionProperties();

	//------------------------------getters / setters -------------------
	
	public String getSigningKey() {
		// An empty or whitespace-only alias becomes null, so "  " returns null.
		return Utils.nullIfBlank(signingKey);
	}




	public void setSigningKey(String signingKey) {
		this.signingKey = signingKey;
	}




	public String getEncryptionKey() {
		return Utils.nullIfBlank(encryptionKey);
	}




	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}




	public String getTlsKey() {
		return Utils.nullIfBlank(tlsKey);
	}




	public void setTlsKey(String tlsKey) {
		this.tlsKey = tlsKey;
	}




	public boolean isRequireLogoutRequestSigned() {
		return requireLogoutRequestSigned;
	}




	public void setRequireLogoutRequestSigned(boolean require) {
		this.requireLogoutRequestSigned = require;
	}




	public boolean isRequireLogoutResponseSigned() {
		return requireLogoutResponseSigned;
	}




	public void setRequireLogoutResponseSigned(boolean require) {
		this.requireLogoutResponseSigned = require;
	}




	public String getSignatureSecurityProfile() {
		// A blank stored value yields 'metaiop'; any other value is returned unchanged, even an
		// unknown one, and PropertiesValidator rejects the unknown ones.
		return Utils.defaultIfBlank(signatureSecurityProfile, "metaiop");
	}




	public void setSignatureSecurityProfile(String profile) {
		this.signatureSecurityProfile = profile;
	}




	public String getSslSecurityProfile() {
		return Utils.defaultIfBlank(sslSecurityProfile, "pkix");
	}




	public void setSslSecurityProfile(String sslSecurityProfile) {
		this.sslSecurityProfile = sslSecurityProfile;
	}

	public String getSslHostnameVerification(){
		return Utils.defaultIfBlank(sslHostnameVerification, "default");
	}

	public void setSslHostnameVerification(String sslHostnameVerification){
		this.sslHostnameVerification = sslHostnameVerification;
	}


	public boolean isEnableEcp() {
		return enableEcp;
	}




	public void setEnableEcp(boolean enableEcp) {
		this.enableEcp = enableEcp;
	}




	public MetadataProperties getMetadata() {
		return metadata;
	}




	public void setMetadata(MetadataProperties metadata) {
		this.metadata = metadata;
	}




	public MetadataExpositionProperties getMetadataExposition() {
		return metadataExposition;
	}




	public void setMetadataExposition(MetadataExpositionProperties metadataExposition) {
		this.metadataExposition = metadataExposition;
	}



	//------------------------------not bindable stuffs-------------



	/**
	 * Configures this instance of {@link ExtendedMetadata} using the values in this properties holder.
	 */
	public void configure(ExtendedMetadata meta){
		
		// Marks the configured metadata as describing the local entity rather than a remote party.
		meta.setLocal(true);

		// The getters are used here, so blank aliases are passed on as null (no key configured).
		meta.setSigningKey(getSigningKey());
		meta.setEncryptionKey(getEncryptionKey());
		meta.setTlsKey(getTlsKey());

		// The booleans are copied straight from the fields, since they need no normalization.
		meta.setRequireLogoutRequestSigned(this.requireLogoutRequestSigned);
		meta.setRequireLogoutResponseSigned(this.requireLogoutResponseSigned);
		
		meta.setSecurityProfile(getSignatureSecurityProfile());
		meta.setSslSecurityProfile(getSslSecurityProfile());
		meta.setSslHostnameVerification(getSslHostnameVerification());
		
		meta.setEcpEnabled(this.enableEcp);
		
		// The exposition holder is read without a null check, so it must stay non-null if it is
		// replaced through its setter.
		MetadataExpositionProperties expo = metadataExposition;
		meta.setSignMetadata(expo.isSigned());
		meta.setSigningAlgorithm(expo.getSigningAlgorithm());
		meta.setDigestMethodAlgorithm(expo.getDigestAlgorithm());

		
	}

	public void configure(ExtendedMetadataDelegate delegate){
		
		// Applies the metadata policy held in MetadataProperties: signature requirement, trust
		// check, revocation check, trusted keys and refusal of metadata that cannot be obtained.
		this.metadata.configure(delegate);
	}


}
