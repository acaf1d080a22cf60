package org.bravibex.tm.api.security.authentication;

/**
 * Stand-in for the host application's API: an authentication that carries its provider's features.
 */
public interface FeaturesAwareAuthentication {

	AuthenticationProviderFeatures getFeatures();

}
