package org.bravibex.tm.host;

import java.util.Collections;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.bravibex.tm.api.security.authentication.ExtraAccountInformationAuthentication;
import org.bravibex.tm.api.security.authentication.FeaturesAwareAuthentication;

/**
 * Stand-in for the host application that loads the plug-in: it starts Spring Boot with the plug-in's
 * package, supplies the users the plug-in looks up, and shows at / who is logged in.
 */
@SpringBootApplication(scanBasePackages = {"org.bravibex.tm.host", "org.bravibex.tm.plugin.saml"})
@EnableScheduling
@RestController
public class HostApplication {

	public static void main(String[] args) {
		SpringApplication.run(HostApplication.class, args);
	}

	/**
	 * The host's users, from the settings 'host.users.NAME=ROLE_A,ROLE_B'.
	 */
	@Bean
	public UserDetailsService hostUsers(Environment environment) {
		Map<String, String> users = Binder.get(environment)
			.bind("host.users", Bindable.mapOf(String.class, String.class)).orElse(Collections.emptyMap());
		InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
		users.forEach((name, roles) -> manager.createUser(
			new User(name, "{noop}", AuthorityUtils.commaSeparatedStringToAuthorityList(roles))));
		return manager;
	}

	@GetMapping(value = "/", produces = "text/plain")
	public String home(Authentication auth) {
		if (auth == null) {
			return "anonymous\n";
		}
		StringBuilder page = new StringBuilder("user: ").append(auth.getName())
			.append("\nauthorities: ").append(auth.getAuthorities());
		if (auth instanceof FeaturesAwareAuthentication) {
			page.append("\nprovider: ").append(((FeaturesAwareAuthentication) auth).getFeatures().getProviderName());
		}
		if (auth instanceof ExtraAccountInformationAuthentication) {
			ExtraAccountInformationAuthentication extra = (ExtraAccountInformationAuthentication) auth;
			page.append("\nfirst name: ").append(extra.getFirstName())
				.append("\nlast name: ").append(extra.getLastName())
				.append("\nemail: ").append(extra.getEmail());
		}
		return page.append('\n').toString();
	}
}
