package org.bravibex.tm.plugin.saml;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml2.core.Attribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformation;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformationUser;
import org.bravibex.tm.plugin.saml.properties.UserMappingProperties;

import sqsaml.org.springframework.security.saml.SAMLCredential;
import sqsaml.org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/**
 * This particular implementation enables account creation on the fly given user :
 * <p>
 *     <ul>
 *         <li>Their username for the authentication token is fetched either from the NameID within the Assertion, or through an alternate attribute if so configured</li>
 *         <li>If an existing {@link UserDetails} already hold such a username, that {@link UserDetails} is returned</li>
 *         <li>Otherwise, a stub of {@link UserDetails} is forged to enable the account creation, carrying extra account information if the user mapping configuration requires it</li>
 *     </ul>
 * </p>
 * <p>
 *     Important remarks :
 *     <ul>
 *         <li>The authorities returned will entitle the user to basic Squash user rights</li>
 *     </ul>
 * </p>
 */
public class SquashSAMLUserDetailsService implements SAMLUserDetailsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SquashSAMLUserDetailsService.class);

	/**
	 * Placeholder password for stub users; those stubs carry no real credential.
	 */
	private static final String EMPTY_PASSWORD = "(not available)";

	private final UserMappingProperties userMapping;

	@Inject
	private UserDetailsService manager;

	public SquashSAMLUserDetailsService(UserMappingProperties userMapping) {
		this.userMapping = userMapping;
	}

	/**
	 * Will perform the user discovery.
	 *
	 * Will first determine the matching username, then search the {@link UserDetailsService} for a matching username.
	 * Failing to find one, a new stub {@link UserDetails} will be returned.
	 *
	 * <strong>It will never create a new account by its own</strong> but might yield a sufficient information container
	 * to ask the user if it should be so.
	 */
	@Override
	public Object loadUserBySAML(SAMLCredential credential) throws UsernameNotFoundException {
		String username = findUsername(credential);

		LOGGER.debug("Fetching user details for user {}", username);

		try {
			// A missing account surfaces as UsernameNotFoundException, which is the signal to
			// build a stub instead of failing the login.
			UserDetails user = manager.loadUserByUsername(username);
			LOGGER.debug("found user details for user {}", username);
			if(LOGGER.isTraceEnabled()){
				LOGGER.trace("user details for {} are : ", username);
				LOGGER.trace(user.toString());
			}
			return user;
		} catch (UsernameNotFoundException e) {
			return handleNewUser(username, credential);
		}
	}

	private String findUsername(SAMLCredential credential) {
		String username;

		// With an alternate attribute configured the username comes from that assertion attribute
		// and may be null if the attribute is absent; otherwise the NameID value is used.
		if (userMapping.isMappedAlternateUsername()) {
			String attrName = userMapping.getAlternateUsername();
			LOGGER.debug("looking for alternate username instead of NameID, using SAML assertion attribute '{}'", attrName);
			username = credential.getAttributeAsString(attrName);
		} else {
			LOGGER.debug("using the NameID as Squash username");
			username = credential.getNameID().getValue();
		}
		return username;
	}

	/**
	 * Produces a stub for the user login. If extra mapping to account information by the mean of SAML assertion
	 * attributes is required, it will look for them. In any case it will return whatever information is known
	 * with the assumption that this stub will be used to create a new account.
	 *
	 * The password is always set to EMPTY_PASSWORD.
	 *
	 * One could argue that the firstName or lastName can't be empty but we'll have to deal with providers
	 * configured that can't do these mandatory properly...
	 */
	private User handleNewUser(String username, SAMLCredential credential) {
		LOGGER.debug("user details not found for user {}, returning stub user with default permissions", username);
		User user = null;

		// Stub users always get only the basic ROLE_TM_USER authority.
		Collection<SimpleGrantedAuthority> authorities = Arrays.asList(new SimpleGrantedAuthority("ROLE_TM_USER"));

		// Extra information is gathered only when the mapping asks for attributes; otherwise a
		// plain User is returned.
		if (userMapping.requiresExtraAttributes()) {
			ExtraAccountInformation extraInformation = extractInformation(username, credential);
			user = new ExtraAccountInformationUser(username, EMPTY_PASSWORD, authorities, extraInformation);
		} else {
			user = new User(username, EMPTY_PASSWORD, authorities);
		}

		return user;
	}

	private ExtraAccountInformation extractInformation(String username, SAMLCredential credential) {
		// Fields default to empty strings, so an unmapped field is empty while a mapped but absent
		// attribute becomes null.
		String firstName = "";
		String lastName = "";
		String email = "";

		LOGGER.debug("retrieving extra account information from SAML assertion");

		logAvailableAttributes(credential);

		if (userMapping.getFirstName() != null) {
			String attr = userMapping.getFirstName();
			LOGGER.trace("looking for firstName in attribute '{}'", attr);
			firstName = credential.getAttributeAsString(attr);
			LOGGER.trace("firstName : '{}'", firstName);
		}

		if (userMapping.getLastName() != null) {
			String attr = userMapping.getLastName();
			LOGGER.trace("looking for lastName in attribute '{}'", attr);
			lastName = credential.getAttributeAsString(attr);
			LOGGER.trace("lastName : '{}'", lastName);
		}

		if (userMapping.getEmail() != null) {
			String attr = userMapping.getEmail();
			LOGGER.trace("looking for email in attribute '{}'", attr);
			email = credential.getAttributeAsString(attr);
			LOGGER.trace("email : '{}'", email);
		}

		// Null here means a configured attribute was missing from the assertion, not merely
		// unconfigured.
		if (firstName == null || lastName == null || email == null) {
			warnEmptyAttributes();
		}

		// A blank or null last name is replaced by the username, since the last name cannot be
		// null; first name and email may stay null.
		if(StringUtils.isBlank(lastName)) {
			LOGGER.trace("empty lastname found, however it cannot be null. Using the username instead.");
			lastName = username;
		}

		return new ExtraAccountInformation(firstName, lastName, email);
	}

	private void logAvailableAttributes(SAMLCredential credential) {

		// Building the name lists is skipped unless trace is on, avoiding the stream work on every
		// login.
		if(LOGGER.isTraceEnabled()){

			Collection<String> formalNames = credential.getAttributes()
					.stream().map(this::getFormalName)
					.collect(Collectors.toList());

			Collection<String> friendlyNames = credential.getAttributes()
					.stream().map(this::getFriendlyName)
					.collect(Collectors.toList());

			LOGGER.trace("attributes found in assertion AttributeStatement clause :");
			LOGGER.trace("\tnames : {}", formalNames);
			LOGGER.trace("\tfriendly names : {}", friendlyNames);
		}
	}

	private String getFormalName(Attribute attr){
		// Attributes without a name or friendly name show as "undefined" so the logged lists keep
		// one entry per attribute.
		return StringUtils.defaultString(attr.getName(), "undefined");
	}

	private String getFriendlyName(Attribute attr){
		return StringUtils.defaultString(attr.getFriendlyName(), "undefined");
	}

	private void warnEmptyAttributes(){
		// The warning points to the trace listing when it was printed, else tells how to enable it
		// for this package's logger.
		if(LOGGER.isTraceEnabled()){
			LOGGER.warn("some requested attributes were not found in the assertion, please review the available attributes listed above then check your configuration");
		}
		else{
			LOGGER.warn("some requested attributes were not found in the assertion, please enable trace level for the logger '{}' to know more about what went wrong", getClass().getPackage().getName());
		}
	}

}
