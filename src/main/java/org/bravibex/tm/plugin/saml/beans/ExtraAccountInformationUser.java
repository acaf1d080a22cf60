package org.bravibex.tm.plugin.saml.beans;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user unknown to the host, that carries the account details found in the SAML assertion.
 */
public class ExtraAccountInformationUser extends User {

	private static final long serialVersionUID = 1L;

	private final ExtraAccountInformation extraInformation;

	public ExtraAccountInformationUser(String username, String password, Collection<? extends GrantedAuthority> authorities,
									   ExtraAccountInformation extraInformation) {
		// Spring's User rejects a null or empty username, a null password and null authorities
		// with IllegalArgumentException.
		super(username, password, authorities);
		// Kept apart from the authorities, so the host can read the details off a user it does not
		// yet know.
		this.extraInformation = extraInformation;
	}

	public ExtraAccountInformation getExtraInformation() {
		return extraInformation;
	}
}
