/*
 * Tests loadUserBySAML with mocked SAML credentials. A NameID the user store knows yields that
 * stored user. An unknown one yields a plain User holding ROLE_TM_USER. When an alternate-username
 * attribute is mapped, the result is an ExtraAccountInformationUser built from the mapped
 * attributes. load() puts an in-memory store that knows only alice into the service's "manager"
 * field in place of the host's.
 */
package org.bravibex.tm.plugin.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.NameID;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.test.util.ReflectionTestUtils;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformation;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformationUser;
import org.bravibex.tm.plugin.saml.properties.UserMappingProperties;

import sqsaml.org.springframework.security.saml.SAMLCredential;

class SquashSAMLUserDetailsServiceTest {

	@Test
	void knownUserFromTheHostElseStubByNameId() {
		UserMappingProperties mapping = new UserMappingProperties();
		// Only a blank email mapping is set; the test shows an unknown user still comes back as a
		// plain User, not an ExtraAccountInformationUser.
		mapping.setEmail(" ");
		// alice gets exactly her stored authority, ROLE_ADMIN, with no ROLE_TM_USER added.
		assertThat(load(mapping, credential("alice", Map.of())).getAuthorities()).extracting(Object::toString).containsExactly("ROLE_ADMIN");
		UserDetails bob = load(mapping, credential("bob", Map.of()));
		assertThat(bob).isExactlyInstanceOf(User.class);
		assertThat(bob.getUsername()).isEqualTo("bob");
		assertThat(bob.getAuthorities()).extracting(Object::toString).containsExactly("ROLE_TM_USER");
	}

	@Test
	void newUserCarriesTheMappedAttributes() {
		UserMappingProperties mapping = new UserMappingProperties();
		mapping.setAlternateUsername("uid");
		mapping.setLastName("sn");
		mapping.setEmail("mail");
		// The NameID is "_transient", so the username must come from the uid attribute, "bob".
		ExtraAccountInformationUser user = (ExtraAccountInformationUser) load(mapping, credential("_transient", Map.of("uid", "bob", "sn", " ")));
		assertThat(user.getUsername()).isEqualTo("bob");
		ExtraAccountInformation info = user.getExtraInformation();
		// Worked case: first name has no mapping and gives ""; sn is blank, so last name falls
		// back to the username "bob"; mail is mapped but the credential lacks it, so email is
		// null.
		assertThat(new String[]{info.getFirstName(), info.getLastName(), info.getEmail()}).containsExactly("", "bob", null);
	}

	private static UserDetails load(UserMappingProperties mapping, SAMLCredential credential) {
		SquashSAMLUserDetailsService service = new SquashSAMLUserDetailsService(mapping);
		// The store is not a constructor argument, so it is set by field name; renaming "manager"
		// breaks this helper.
		ReflectionTestUtils.setField(service, "manager",
			new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}").authorities("ROLE_ADMIN").build()));
		return (UserDetails) service.loadUserBySAML(credential);
	}

	private static SAMLCredential credential(String nameId, Map<String, String> attributes) {
		NameID name = mock(NameID.class);
		when(name.getValue()).thenReturn(nameId);
		SAMLCredential credential = mock(SAMLCredential.class);
		when(credential.getNameID()).thenReturn(name);
		// Attributes left unstubbed return null from the mock, which is how a missing attribute is
		// modelled.
		attributes.forEach((attribute, value) -> when(credential.getAttributeAsString(attribute)).thenReturn(value));
		return credential;
	}
}
