package org.bravibex.tm.api.security.authentication;

/**
 * Stand-in for the host application's API: what an authentication provider tells the host about itself.
 */
public interface AuthenticationProviderFeatures {

	String getProviderName();

}
