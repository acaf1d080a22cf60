package org.bravibex.tm.plugin.saml.properties;

import org.apache.commons.lang3.StringUtils;

/**
 * How to reach a third party over http: an optional proxy and optional basic credentials. Blank
 * values mean unset.
 */
public class HttpClientConf {

	/**
	 * No proxy and no credentials.
	 */
	public static final HttpClientConf DEFAULT = new HttpClientConf();

	/**
	 * The proxy host and port.
	 */
	private String host;
	/**
	 * Zero when unset; it is read only when hasProxy() is true.
	 */
	private int port;

	/**
	 * The basic authentication credentials.
	 */
	private String username;
	/**
	 * The exchange tests show the same username and password answering both the proxy and the IdP
	 * challenge.
	 */
	private String password;

	public boolean hasProxy() {
		// A blank host disables the proxy whatever the port holds.
		return StringUtils.isNotBlank(host);
	}

	public boolean hasBasicCredentials() {
		// The username alone decides; a blank password still counts as credentials.
		return StringUtils.isNotBlank(username);
	}

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

}
