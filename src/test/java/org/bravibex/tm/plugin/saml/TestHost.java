package org.bravibex.tm.plugin.saml;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * The host's part, as stubs/host does it: loads the plug-in's package and knows alice, not bob.
 */
@SpringBootApplication
public class TestHost {

	@Bean
	public UserDetailsService hostUsers() {
		// bob is absent here, so a SAML login as bob takes the unknown-user path.
		return new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}").authorities("ROLE_TM_USER", "ROLE_ADMIN").build());
	}
}
