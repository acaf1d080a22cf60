/*
 * Declares the validation beans, each under a fully qualified name: a ValidationService, and a
 * LicenseValidator built around it. The @Named parameter makes Spring pass the service registered
 * under that exact name, and PluginValidator injects the validator by its matching name, so
 * renaming either string breaks the wiring.
 */
package org.bravibex.tm.plugin.saml;

import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.bravibex.tm.plugin.saml.licensevalidator.LicenseValidator;
import org.bravibex.tm.plugin.saml.licensevalidator.service.ValidationService;
import org.bravibex.tm.plugin.saml.licensevalidator.service.impl.ValidationServiceImpl;

@Configuration("org.bravibex.tm.plugin.saml.PluginValidatorConfig")
public class PluginValidatorConfig {
	
	@Bean(name="org.bravibex.tm.plugin.saml.ValidationService")
	public ValidationService validationService(){
		return new ValidationServiceImpl();
	}
	
	@Bean(name="org.bravibex.tm.plugin.saml.LicenseValidator")
	public LicenseValidator licenseValidator(
			@Named("org.bravibex.tm.plugin.saml.ValidationService") ValidationService service) {
		return new LicenseValidator(service);
	}

}
