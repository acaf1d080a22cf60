/*
 * Plain holder for the bound settings that give the public scheme, server name, port and context
 * path when the application sits behind a reverse proxy. As SAMLConfigTest shows, the enabled flag
 * chooses the load-balancer context provider, and the other fields matter only then.
 */
package org.bravibex.tm.plugin.saml.properties;

/**
 * The public URL of the application when it runs behind a reverse proxy. Used only when enabled.
 */
public class ReverseProxyProperties {

	/**
	 * Off by default, so an unbound property keeps the plain context provider, which works from
	 * the request's own URL.
	 */
	private boolean enabled = false;

	private String scheme;

	private String serverName;

	private int serverPort;

	private String contextPath;

	private boolean includePortInUrl;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getScheme() {
		return scheme;
	}
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public int getServerPort() {
		return serverPort;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	public boolean isIncludePortInUrl() {
		return includePortInUrl;
	}
	public void setIncludePortInUrl(boolean includePortInUrl) {
		this.includePortInUrl = includePortInUrl;
	}

}
