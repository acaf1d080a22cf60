/*
 * Contract for reading, parsing and checking a license. LicenseValidator reads the file and turns
 * its text into a License with validateLicense. It then checks plugin access and activated users,
 * and calls shutDownApp when a LicenseSecurityException arises.
 */
package org.bravibex.tm.plugin.saml.licensevalidator.service;

import java.time.LocalDate;

import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.saml.licensevalidator.dto.LicenseInfo;

public interface ValidationService {

	LicenseInfo getLicenseInfo(License licenseToInfo);

	void checkExpirationDate(LocalDate licenseValidity) throws LicenseSecurityException;

	void shutDownApp();

	void checkTotalActivatedUsers(License l);

	void validateLicenseForPlugin(License licenseToValidate, String pluginToValidate) throws LicenseSecurityException;

	License validateLicense(String licenseContent);

	String readLicenseFile(String path);
}
