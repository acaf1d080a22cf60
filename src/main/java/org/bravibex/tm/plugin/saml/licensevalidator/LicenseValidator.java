/*
 * Checks a license file for a plugin, once on each validate call and again every day at 03:00. The
 * first validate call stores the plugin name and loads the license through ValidationService, and
 * later calls and the scheduled run reuse both. Each check verifies the license for the stored
 * plugin and then the activated user count. A LicenseSecurityException from either check is logged
 * and leads to shutDownApp.
 */
package org.bravibex.tm.plugin.saml.licensevalidator;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.saml.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.saml.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.saml.licensevalidator.service.ValidationService;

public class LicenseValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidator.class);
	private static final String LICENSE_LOCATION = "/license/squash-tm.lic";

	private String pluginToCheck;

	@Value("${squash.path.plugins-path}")
	private String pluginsPath;

	private ValidationService validationService;


	@Inject
	private Environment environment;

	private License licenseToCheck;

	@Inject
	public LicenseValidator(ValidationService service){
		this.validationService = service;
	}

	public void validate(String plugin) {
		this.pluginToCheck = plugin;
		// If reading the file returned null earlier, the license is still null here, so loading is
		// tried again on the next call.
		if(licenseToCheck == null){
			retrieveLicense();
		}
		doLicenseValidation();

	}

	@Scheduled(cron = "0 0 3 * * ?")
	public void periodicLicenseCheck() {
		// Boolean.valueOf gives false for a missing property, so this logging stays off unless the
		// property is set to "true" in any letter case.
		Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
		if (isLogUsed) {
			LOGGER.debug("Running periodic license check, {}" , pluginToCheck);
		}
		doLicenseValidation();
	}

	public LicenseInfo getLicenseInfo(){
		// Null until a license has been loaded.
		return licenseToCheck!=null ? validationService.getLicenseInfo(licenseToCheck): null;
	}

	private void doLicenseValidation(){
		// With no loaded license nothing is checked, and that includes scheduled runs before the
		// first validate call.
		if(licenseToCheck != null){
			try {

				validationService.validateLicenseForPlugin(licenseToCheck,pluginToCheck);
				// Skipped when validateLicenseForPlugin throws.
				validationService.checkTotalActivatedUsers(licenseToCheck);
			}
			catch(LicenseSecurityException e){
				LOGGER.error(e.getMessage(),e);
				validationService.shutDownApp();
			}
		}
	}

	private void retrieveLicense() {
		String licenseFromFile = null;
		licenseFromFile = validationService.readLicenseFile(pluginsPath + LICENSE_LOCATION);
		if (licenseFromFile != null) {
			licenseToCheck = validationService.validateLicense(licenseFromFile);
		}


	}
}
