/*
 * Wraps an expiring SAML username token together with its provider features and adds account
 * details. The parent class holds the token data and the features. Email, first name and last name
 * are each read from the ExtraAccountInformation given at construction.
 */
package org.bravibex.tm.plugin.saml.beans;

import org.bravibex.tm.api.security.authentication.AuthenticationProviderFeatures;
import org.bravibex.tm.api.security.authentication.ExtraAccountInformationAuthentication;

import sqsaml.org.springframework.security.providers.ExpiringUsernameAuthenticationToken;

public class ExtraAccountInformationSAMLExpirationToken extends FeatureAwareSAMLExpirationToken implements ExtraAccountInformationAuthentication {

	private static final long serialVersionUID = 1L;
	/**
	 * Must be non-null for the three getters below, since each one reads from it without a check.
	 */
	private final ExtraAccountInformation extraInformation;

	public ExtraAccountInformationSAMLExpirationToken(ExpiringUsernameAuthenticationToken token,
													  AuthenticationProviderFeatures features,
													  ExtraAccountInformation extraInformation) {
		super(token, features);
		this.extraInformation = extraInformation;
	}

	@Override
	public String getEmail() {
		return extraInformation.getEmail();
	}

	@Override
	public String getFirstName() {
		return extraInformation.getFirstName();
	}

	@Override
	public String getLastName() {
		return extraInformation.getLastName();
	}
}
