package org.bravibex.tm.api.security.authentication;

/**
 * Stand-in for the host application's API: an authentication that carries what the host needs to create
 * the user's account.
 */
public interface ExtraAccountInformationAuthentication {

	String getEmail();

	String getFirstName();

	String getLastName();

}
