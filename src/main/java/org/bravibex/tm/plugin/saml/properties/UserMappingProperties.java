package org.bravibex.tm.plugin.saml.properties;

/**
 * Names of the assertion attributes that hold the user's account details. Getters return null for
 * blank values, meaning not mapped.
 */
public class UserMappingProperties {

	/**
	 * Attribute holding the username, used instead of the NameID.
	 */
	private String alternateUsername;

	private String firstName;

	private String lastName;

	private String email;

	public boolean isMappedAlternateUsername() {
		// Whitespace-only values count as unmapped, because the getter turns them into null.
		return getAlternateUsername() != null;
	}

	/**
	 * True when any account detail is mapped.
	 */
	public boolean requiresExtraAttributes() {
		// Only the account details count here; a mapped alternate username alone does not make
		// this true.
		return getFirstName() != null || getLastName() != null || getEmail() != null;
	}

	public String getAlternateUsername() {
		// Blank becomes null, so callers need only a null check.
		return Utils.nullIfBlank(alternateUsername);
	}
	public void setAlternateUsername(String alternateUsername) {
		this.alternateUsername = alternateUsername;
	}
	public String getFirstName() {
		return Utils.nullIfBlank(firstName);
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return Utils.nullIfBlank(lastName);
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return Utils.nullIfBlank(email);
	}
	public void setEmail(String email) {
		this.email = email;
	}

}
