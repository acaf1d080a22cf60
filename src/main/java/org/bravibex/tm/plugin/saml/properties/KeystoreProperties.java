package org.bravibex.tm.plugin.saml.properties;

import java.util.Map;

/**
 * The keystore holding the SP's keys. PropertiesValidator checks every value.
 */
public class KeystoreProperties {

	/**
	 * Path relative to the config folder, or a "file:" URL.
	 */
	private String url;

	/**
	 * Opens the keystore itself; each key has its own password in credentials.
	 */
	private String password;

	/**
	 * Alias of the key used when no other is configured. Must be one of the credentials.
	 */
	private String defaultKey;

	/**
	 * Key alias to key password.
	 */
	private Map<String, String> credentials;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDefaultKey() {
		return defaultKey;
	}
	public void setDefaultKey(String defaultKey) {
		this.defaultKey = defaultKey;
	}
	/**
	 * Null when nothing is bound; aliases are the map keys.
	 */
	public Map<String, String> getCredentials() {
		return credentials;
	}
	public void setCredentials(Map<String, String> credentials) {
		this.credentials = credentials;
	}

}
