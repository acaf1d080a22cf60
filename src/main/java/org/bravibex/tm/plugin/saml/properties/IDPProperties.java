package org.bravibex.tm.plugin.saml.properties;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

/**
 * The identity provider: where its metadata is, and how to reach it for artifact resolution.
 */
public class IDPProperties {

	/**
	 * Created up front so the binder can fill nested keys such as saml.idp.metadata.url without
	 * meeting a null.
	 */
	private MetadataProperties metadata = new MetadataProperties();

	/**
	 * Proxy and basic credentials used to contact the IdP directly.
	 */
	private HttpClientConf httpConf = new HttpClientConf();

	public MetadataProperties getMetadata() {
		return metadata;
	}
	public void setMetadata(MetadataProperties metadata) {
		this.metadata = metadata;
	}
	public HttpClientConf getHttpConf() {
		return httpConf;
	}
	public void setHttpConf(HttpClientConf httpConf) {
		this.httpConf = httpConf;
	}


	//------------------------------not bindable stuffs-------------

	/**
	 * Configures the extended metadata of the remote IdP.
	 */
	public void configure(ExtendedMetadata meta){
		// The IdP is a remote entity; local marks the entity hosted by this application, which is
		// the SP.
		meta.setLocal(false);
	}

	/**
	 * Applies the metadata download and trust policy, as SPProperties does for the SP.
	 */
	public void configure(ExtendedMetadataDelegate delegate){
		// Same download and trust rules as the SP metadata, driven by the nested metadata
		// properties.
		this.metadata.configure(delegate);
	}

}
