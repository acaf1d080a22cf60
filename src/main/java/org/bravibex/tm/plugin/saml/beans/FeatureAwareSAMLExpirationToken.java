/*
 * Rebuilds an expiring SAML username token as a new instance that also carries the
 * AuthenticationProviderFeatures of the provider that produced it, returned by getFeatures.
 */
package org.bravibex.tm.plugin.saml.beans;

import org.bravibex.tm.api.security.authentication.AuthenticationProviderFeatures;
import org.bravibex.tm.api.security.authentication.FeaturesAwareAuthentication;

import sqsaml.org.springframework.security.providers.ExpiringUsernameAuthenticationToken;

public class FeatureAwareSAMLExpirationToken extends ExpiringUsernameAuthenticationToken
	implements FeaturesAwareAuthentication {

	private static final long serialVersionUID = 1L;
	private AuthenticationProviderFeatures features;

	public FeatureAwareSAMLExpirationToken(ExpiringUsernameAuthenticationToken token, AuthenticationProviderFeatures features) {
		// The expiration, principal, credentials and authorities are read from the given token,
		// and this instance does not keep a reference to that token.
		super(token.getTokenExpiration(), token.getPrincipal(), token.getCredentials(), token.getAuthorities());
		this.features = features;
	}


	@Override
	public AuthenticationProviderFeatures getFeatures() {
		return features;
	}
}
