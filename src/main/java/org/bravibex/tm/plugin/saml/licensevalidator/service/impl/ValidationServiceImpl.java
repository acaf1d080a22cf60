package org.bravibex.tm.plugin.saml.licensevalidator.service.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.inject.Inject;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.LicenseText;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.LicenseValidator;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.ValidationStatus;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.saml.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.saml.licensevalidator.exception.SquashLicenseValidatorException;
import org.bravibex.tm.plugin.saml.licensevalidator.service.ValidationService;

/**
 * Validates the licence with license4j. The product's public key is not part of these sources: with
 * an empty key, license4j answers LICENSE_INVALID for every licence text.
 */
public class ValidationServiceImpl implements ValidationService {

	private static final String PUBLIC_KEY = "";

	@Inject
	private ApplicationContext context;

	@Override
	public LicenseInfo getLicenseInfo(License licenseToInfo) {
		LicenseText text = licenseToInfo.getLicenseText();
		// A licence text without an expiry date yields a null date here, which checkExpirationDate
		// treats as never expiring.
		return new LicenseInfo(toLocalDate(text.getLicenseExpireDate()), text.getLicenseQuantity());
	}

	@Override
	public void checkExpirationDate(LocalDate licenseValidity) throws LicenseSecurityException {
		// a licence without a date does not expire; it is still valid on its last day
		if (licenseValidity != null && licenseValidity.isBefore(LocalDate.now())) {
			throw new LicenseSecurityException("The licence expired on " + licenseValidity);
		}
	}

	@Override
	public void shutDownApp() {
		// SpringApplication.exit closes the context and returns the code from the generator, 1
		// here; System.exit then stops the JVM, so this never returns normally.
		System.exit(SpringApplication.exit(context, () -> 1));
	}

	@Override
	public void checkTotalActivatedUsers(License l) {
		// The host hands the plug-in no count of its active users: there is nothing to compare the
		// licence's quantity with here.
	}

	/**
	 * The licence covers the plugins named as keys of its properties.
	 */
	@Override
	public void validateLicenseForPlugin(License licenseToValidate, String pluginToValidate) throws LicenseSecurityException {
		// Order matters: the status is checked before the licence text is read, then coverage,
		// then expiry.
		ValidationStatus status = licenseToValidate.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			throw new LicenseSecurityException("The licence is not valid : " + status);
		}
		LicenseText text = licenseToValidate.getLicenseText();
		// Only the presence of the key counts; its value is never read.
		if (!text.getLicenseProperties().containsKey(pluginToValidate)) {
			throw new LicenseSecurityException("The licence does not cover the plugin " + pluginToValidate);
		}
		checkExpirationDate(toLocalDate(text.getLicenseExpireDate()));
	}

	@Override
	public License validateLicense(String licenseContent) {
		return LicenseValidator.validate(licenseContent, PUBLIC_KEY, null, null, null, null, null);
	}

	@Override
	public String readLicenseFile(String path) {
		Path file = Paths.get(path);
		// A missing path or a directory gives null rather than an error; only a failed read of an
		// existing file throws.
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SquashLicenseValidatorException("Cannot read the licence file " + path, e);
		}
	}

	private LocalDate toLocalDate(Date date) {
		// Converted in the system zone, as LocalDate.now() is. For example, a Date at 23:30 UTC
		// falls on the next day in a UTC+1 zone.
		return date != null ? date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
	}
}
