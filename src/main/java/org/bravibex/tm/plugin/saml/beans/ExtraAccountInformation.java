package org.bravibex.tm.plugin.saml.beans;

import java.io.Serializable;

/**
 * Account details read from the SAML assertion, that the host may use to create the user account.
 */
public class ExtraAccountInformation implements Serializable {

	/**
	 * Serializable because it travels with the user it belongs to, and Spring's User is itself
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;

	private final String firstName;

	private final String lastName;

	private final String email;

	/**
	 * Immutable: the fields are final and set only here.
	 */
	public ExtraAccountInformation(String firstName, String lastName, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
