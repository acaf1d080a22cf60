/*
 * Static helpers that turn blank strings (null, empty or whitespace-only) into null or a supplied
 * default.
 */
package org.bravibex.tm.plugin.saml.properties;

import org.apache.commons.lang3.StringUtils;

class Utils {

	private Utils(){}

	static String nullIfBlank(String str){
		return (StringUtils.isBlank(str)) ? null : str;
	}

	static String defaultIfBlank(String str, String def){
		return (StringUtils.isBlank(str)) ? def : str;
	}
}
