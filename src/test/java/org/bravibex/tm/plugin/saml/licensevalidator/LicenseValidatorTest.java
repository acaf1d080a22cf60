/*
 * Drives LicenseValidator with a spied ValidationServiceImpl whose shutDownApp is stubbed, so a
 * refused licence shows up as a shutDownApp call instead of a JVM exit. The first test calls
 * validate with no licence file, then with one under the plugins path, then periodicLicenseCheck.
 * The second calls the service's checks directly.
 */
package org.bravibex.tm.plugin.saml.licensevalidator;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.saml.licensevalidator.service.impl.ValidationServiceImpl;

class LicenseValidatorTest {

	/**
	 * validateLicenseForPlugin refuses this text with LICENSE_INVALID, so every run below that
	 * finds it ends in shutDownApp.
	 */
	private static final String LICENCE = "----- LICENSE -----\nsecurity-saml=true\nexpires=2099-01-01\n";

	@TempDir
	Path plugins;

	@Test
	void licenceFileIsCheckedWhenReadyAndNightlyAndRefused() throws Exception {
		ValidationServiceImpl service = spy(new ValidationServiceImpl());
		// the check runs for real; only the JVM's exit is kept from the test
		doNothing().when(service).shutDownApp();
		LicenseValidator validator = new LicenseValidator(service);
		// Both fields are injected by name, with the plugins path pointing at the JUnit temporary
		// folder.
		ReflectionTestUtils.setField(validator, "pluginsPath", plugins.toString());
		ReflectionTestUtils.setField(validator, "environment", new MockEnvironment());

		// With no licence folder yet, validate returns without reading anything and without
		// shutting down.
		validator.validate("security-saml");
		verify(service, never()).validateLicense(any());
		verify(service, never()).shutDownApp();

		Files.createDirectories(plugins.resolve("license"));
		// The validator looks for license/squash-tm.lic under the plugins path.
		Files.write(plugins.resolve("license/squash-tm.lic"), LICENCE.getBytes());
		validator.validate("security-saml");
		verify(service).shutDownApp();

		// The nightly check reads the file again and refuses it again, so the count reaches two.
		validator.periodicLicenseCheck();
		verify(service, times(2)).shutDownApp();
	}

	@Test
	void licenceChecksRefuse() throws Exception {
		ValidationServiceImpl service = new ValidationServiceImpl();
		assertThatThrownBy(() -> service.validateLicenseForPlugin(service.validateLicense(LICENCE), "security-saml"))
			.isInstanceOf(LicenseSecurityException.class).hasMessageContaining("LICENSE_INVALID");
		// Yesterday is refused but today passes, so the expiry day itself is still valid.
		assertThatThrownBy(() -> service.checkExpirationDate(LocalDate.now().minusDays(1))).isInstanceOf(LicenseSecurityException.class);
		assertThatCode(() -> service.checkExpirationDate(LocalDate.now())).doesNotThrowAnyException();
	}
}
