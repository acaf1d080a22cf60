package org.bravibex.tm.plugin.saml.properties;

import sqsaml.org.springframework.security.saml.websso.WebSSOProfileOptions;

/**
 * WebSSOProfileOptions that don't include scoping by default.
 */
public class DefaultWebSSOProfileOptions extends WebSSOProfileOptions {

	public DefaultWebSSOProfileOptions(){
		super();
		// Set after super() so it overrides the parent's default; scoping is off unless
		// configured.
		setIncludeScoping(false);
	}



}
