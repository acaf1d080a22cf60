/*
 * Unchecked exception for license validation failures, built with a message and optionally a
 * cause.
 */
package org.bravibex.tm.plugin.saml.licensevalidator.exception;

public class SquashLicenseValidatorException extends RuntimeException {
	public SquashLicenseValidatorException(String message) {
		super(message);
	}

	public SquashLicenseValidatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
