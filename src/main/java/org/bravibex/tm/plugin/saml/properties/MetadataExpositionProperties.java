package org.bravibex.tm.plugin.saml.properties;

/**
 * How the SP metadata is published at /auth/saml/metadata.
 */
public class MetadataExpositionProperties {

	/**
	 * Off unless set; the exchange tests turn it on and expect a SignatureValue in the published
	 * document.
	 */
	private boolean signed = false;

	/**
	 * Null lets the library pick the algorithms from the signing key.
	 */
	private String signingAlgorithm;

	/**
	 * Null leaves the digest to the library as well.
	 */
	private String digestAlgorithm;

	public boolean isSigned() {
		return signed;
	}
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	public String getSigningAlgorithm() {
		return signingAlgorithm;
	}
	public void setSigningAlgorithm(String signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

}
