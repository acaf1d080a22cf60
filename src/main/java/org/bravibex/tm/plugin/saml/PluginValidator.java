/*
 * Runs once Spring Boot reports the application ready: it reads an optional debug switch from the
 * environment, logs when that switch is on, then passes the fixed plugin key to the injected
 * validator, which is the bean built by PluginValidatorConfig and found by its qualified name.
 */
package org.bravibex.tm.plugin.saml;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.saml.licensevalidator.LicenseValidator;

@Component("org.bravibex.tm.plugin.saml.PluginValidator")
public class PluginValidator implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginValidator.class);

    private static final String SECURITY_SAML = "security-saml";
    
    @Inject
    @Named("org.bravibex.tm.plugin.saml.LicenseValidator")
    private LicenseValidator validator;

    @Inject
    private Environment environment;

    public void onApplicationEvent(ApplicationReadyEvent event) {

        // Boolean.valueOf yields false for a missing property (null) and for any text other than
        // "true" in any letter case, so the log line stays off by default.
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));

        if(isLogUsed){
            LOGGER.debug("Plugin Validator has been enabled for plugin {}...", SECURITY_SAML);
        }

        validator.validate(SECURITY_SAML);
    }
}
