package org.bravibex.tm.plugin.saml;

import java.security.Security;

import javax.inject.Inject;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformation;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformationSAMLExpirationToken;
import org.bravibex.tm.plugin.saml.beans.ExtraAccountInformationUser;
import org.bravibex.tm.plugin.saml.beans.FeatureAwareSAMLExpirationToken;

import sqsaml.org.springframework.security.providers.ExpiringUsernameAuthenticationToken;
import sqsaml.org.springframework.security.saml.SAMLAuthenticationProvider;
import sqsaml.org.springframework.security.saml.SAMLCredential;

/**
 * 
 * Extends the original {@link SAMLAuthenticationProvider} to work with the {@link SAMLUserDetailsService}
 * included in the plugin jar.
 * 
 * This class enables Squash to read and process additional information customs that might have been bundled
 * in the SAML assertion. In particular :
 * 
 * <ul>
 *  <li>{@link ExtraAccountInformation account details} that may result in the automatic creation of the user account</li>
 *  <li>the username of the user details as principal</li>
 *  <li>the provider features</li>
 * </ul>
 * 
 * 
 *
 */
public class SquashSAMLAuthProvider extends SAMLAuthenticationProvider {

	@Inject
	private SAMLProviderFeatures features;

	/**
	 * Authenticate the user based on the SAML token. We will do the following steps :
	 * 
	 * <ol>
	 *  <li>let Spring do the authentication</li>
	 * 	<li>In case of success, retrieve the data that will eventually be useful to create a new account</li>
	 * 	<li>Rewrap that robust but unfriendly SAML authentication token into something that makes things easier when
	 * 	treating account bindings / features / additional account information.
	 * </ol>
	 */
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {

		// The keystore type is set process-wide before delegating, so the parent authentication
		// reads keystores as JKS; this affects every other keystore user in the JVM too.
		Security.setProperty("keystore.type", "jks");
		
		// 1
		Authentication auth = superAuthenticate(authentication);

		// 2
		UserDetails user = (UserDetails)auth.getDetails();
		Authentication augmentedAuth;

		// The parent is expected to return an ExpiringUsernameAuthenticationToken; the wrappers
		// below take it as their source.
		ExpiringUsernameAuthenticationToken authAsToken = (ExpiringUsernameAuthenticationToken) auth;

		// 3
		if (containsExtraInfo(user)) {

			ExtraAccountInformation extraInformation = retrieveExtraInformation(user);
			augmentedAuth = new ExtraAccountInformationSAMLExpirationToken(authAsToken, features, extraInformation);
		} else {
			augmentedAuth = new FeatureAwareSAMLExpirationToken(authAsToken, features);
		}

		return augmentedAuth;
	}
	
	public void setFeatures(SAMLProviderFeatures features) {
		this.features = features;
	}

	private boolean containsExtraInfo(UserDetails user) {
		return ExtraAccountInformationUser.class.isAssignableFrom(user.getClass());
	}

	private ExtraAccountInformation retrieveExtraInformation(UserDetails user) {

		return ((ExtraAccountInformationUser)user).getExtraInformation();
	}

	@Override
	protected Object getPrincipal(SAMLCredential credential, Object userDetail) {

		// The principal becomes the plain username string rather than the user object, so later
		// lookups key on that name.
		UserDetails user = (UserDetails) userDetail;
		return user.getUsername();
	}
	
	// delegates to the parent authentication
	protected Authentication superAuthenticate(Authentication auth){
		return super.authenticate(auth);
	}


}
