package org.bravibex.tm.plugin.saml.properties;

import java.util.Set;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

/**
 * <p>
 * 	Properties for a metadata about the third parties participating to the federation.
 * 	Used to define how to download and to treat the metadata.
 * </p>
 *
 */
public class MetadataProperties {

	/**
	 * URL, either a path to a File or an URL.
	 */
	private String url;

	/**
	 * Defaults: signed metadata is not required, but any signature present is checked; revocation
	 * is not checked.
	 */
	private boolean requireSignature = false;
	private boolean checkSignature = true;
	private boolean checkCertificateRevocation = false;
	/**
	 * Interpreted by TrustedKeys.toSpringTrustedKeys: null, or a single blank or "all" entry,
	 * trusts all keys; a single "none" trusts none.
	 */
	private Set<String> trustedKeys;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isRequireSignature() {
		return requireSignature;
	}
	public void setRequireSignature(boolean requireSignature) {
		this.requireSignature = requireSignature;
	}
	public boolean isCheckSignature() {
		return checkSignature;
	}
	public void setCheckSignature(boolean checkSignature) {
		this.checkSignature = checkSignature;
	}
	public boolean isCheckCertificateRevocation() {
		return checkCertificateRevocation;
	}
	public void setCheckCertificateRevocation(boolean checkCertificateRevocation) {
		this.checkCertificateRevocation = checkCertificateRevocation;
	}

	public Set<String> getTrustedKeys() {
		return trustedKeys;
	}
	public void setTrustedKeys(Set<String> trustedKeys) {
		this.trustedKeys = trustedKeys;
	}

	/**
	 * Applies the metadata download and trust policy.
	 */
	void configure(ExtendedMetadataDelegate delegate){
		
		delegate.setMetadataRequireSignature(this.requireSignature);
		delegate.setMetadataTrustCheck(this.checkSignature);
		delegate.setForceMetadataRevocationCheck(this.checkCertificateRevocation);
		// Translated as follows: null trusts all keys, and an empty set trusts none.
		delegate.setMetadataTrustedKeys(TrustedKeys.toSpringTrustedKeys(this.trustedKeys));

		// metadata that cannot be obtained must be refused
		delegate.setRequireValidMetadata(true);
	}


}
