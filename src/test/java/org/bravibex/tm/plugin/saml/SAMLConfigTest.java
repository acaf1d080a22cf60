/*
 * Checks SAMLConfig without a Spring context: fields are set, and the private resolvePath is
 * called, through ReflectionTestUtils.
 */
package org.bravibex.tm.plugin.saml;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.bravibex.tm.plugin.saml.properties.SAMLProperties;

import sqsaml.org.springframework.security.saml.context.SAMLContextProviderImpl;
import sqsaml.org.springframework.security.saml.context.SAMLContextProviderLB;

class SAMLConfigTest {

	private final SAMLConfig config = new SAMLConfig();

	@Test
	void pathsResolveAgainstTheConfigFolder() {
		// A plain path is joined to the config folder. A file: URL, with one slash or three, gives
		// its own path and ignores the folder.
		ReflectionTestUtils.setField(config, "confFolder", "/opt/conf");
		assertThat(resolve("saml/idp.xml")).isEqualTo("/opt/conf/saml/idp.xml");
		assertThat(resolve("file:/etc/idp.xml")).isEqualTo("/etc/idp.xml");
		assertThat(resolve("file:///etc/idp.xml")).isEqualTo("/etc/idp.xml");
		// A folder given as a file: URL with a trailing slash still yields a single separator
		// before the relative path.
		ReflectionTestUtils.setField(config, "confFolder", "file:/opt/conf/");
		assertThat(resolve("saml/idp.xml")).isEqualTo("/opt/conf/saml/idp.xml");
	}

	@Test
	void reverseProxyContextOnlyWhenEnabled() {
		SAMLProperties properties = new SAMLProperties();
		ReflectionTestUtils.setField(config, "samlProperties", properties);
		// With the proxy disabled by default the plain context provider is built; enabling it on
		// the same properties object switches to the load-balancer variant.
		assertThat(config.samlContextProvider()).isExactlyInstanceOf(SAMLContextProviderImpl.class);
		properties.getProxy().setEnabled(true);
		assertThat(config.samlContextProvider()).isExactlyInstanceOf(SAMLContextProviderLB.class);
	}

	private String resolve(String path) {
		return ReflectionTestUtils.invokeMethod(config, "resolvePath", path);
	}
}
