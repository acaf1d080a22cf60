/*
 * Starts the test host with the plug-in, pointed at the test IdP's metadata, and checks three
 * start-up outcomes. Invalid settings abort start-up with messages that name the property. IdP
 * metadata refused by its trust policy leaves no IdP loaded while the context still starts. With
 * saml.enabled=false, none of the SAML beans are registered. start() builds every context, and
 * failure() starts one expecting an error and gathers the messages of the whole cause chain.
 */
package org.bravibex.tm.plugin.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.bravibex.tm.plugin.saml.controller.SquashSAMLAuthFailureController;
import org.bravibex.tm.plugin.saml.properties.StringToAuthnComparisonConverter;

import sqsaml.org.springframework.security.saml.metadata.MetadataManager;

/**
 * The host starting with the plug-in and its settings.
 */
class SAMLStartupTest {

	@Test
	void badSettingsStopTheStartUpNamingTheSetting() {
		// An empty value counts as missing, so the validator's "must not be empty" check is
		// expected somewhere in the cause chain.
		assertThat(failure("--saml.keystore.password=")).contains("keystore.password").contains("must not be empty");
		// The converter's IllegalArgumentException text, quoting 'weird', must survive into the
		// chain next to the property name.
		assertThat(failure("--saml.sso.authn-context-comparison=weird"))
			.contains("saml.sso.authn-context-comparison").contains("unknown Authentication comparison 'weird'");
	}

	@Test
	void idpMetadataRefusedByItsTrustPolicyIsNotLoaded() throws Exception {
		// Start-up succeeds here; the refused metadata is dropped, not fatal.
		try (ConfigurableApplicationContext context = start("--saml.idp.metadata.require-signature=true")) {
			assertThat(context.getBean(MetadataManager.class).getIDPEntityNames()).isEmpty();
		}
	}

	@Test
	void switchedOffLeavesNoSamlPart() throws Exception {
		try (ConfigurableApplicationContext context = start("--saml.enabled=false")) {
			assertThat(context.getBeanNamesForType(SAMLConfig.class)).isEmpty();
			assertThat(context.getBeanNamesForType(SquashSAMLAuthFailureController.class)).isEmpty();
			assertThat(context.getBeanNamesForType(StringToAuthnComparisonConverter.class)).isEmpty();
			assertThat(context.containsBean("samlFilter")).isFalse();
		}
	}

	private static ConfigurableApplicationContext start(String... arguments) throws IOException {
		// Port 0 lets Spring pick a free port so runs cannot clash; arguments go in as
		// command-line arguments, which override these builder defaults.
		return new SpringApplicationBuilder(TestHost.class).properties("server.port=0", "saml.idp.metadata.url=" + Idp.metadataUrl()).run(arguments);
	}

	private static String failure(String... properties) {
		StringBuilder messages = new StringBuilder();
		// The message naming the property may sit on a deeper cause, so every level is appended;
		// close() only runs if start-up unexpectedly succeeds, and then catchThrowable gives null
		// and the result is "".
		for (Throwable t = catchThrowable(() -> start(properties).close()); t != null; t = t.getCause()) {
			messages.append(t.getMessage()).append('\n');
		}
		return messages.toString();
	}
}
