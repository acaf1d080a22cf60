package org.bravibex.tm.plugin.saml.licensevalidator.dto;

import java.time.LocalDate;

/**
 * What is read off a validated licence.
 */
public class LicenseInfo {

	/**
	 * Null when the licence does not expire.
	 */
	private final LocalDate expirationDate;

	/**
	 * Taken from the licence text's quantity by ValidationServiceImpl.getLicenseInfo.
	 */
	private final int allowedUsers;

	public LicenseInfo(LocalDate expirationDate, int allowedUsers) {
		this.expirationDate = expirationDate;
		this.allowedUsers = allowedUsers;
	}

	public LocalDate getExpirationDate() {
		return expirationDate;
	}

	public int getAllowedUsers() {
		return allowedUsers;
	}
}
