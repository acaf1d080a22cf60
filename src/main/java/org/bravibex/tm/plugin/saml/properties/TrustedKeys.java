package org.bravibex.tm.plugin.saml.properties;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class TrustedKeys {

	static final String POLICY_ALL = "all";
	static final String POLICY_NONE = "none";

	private TrustedKeys(){
	}

	// ***************** rules for trusted keys ************************************************
	//
	// null => trust all
	// size==1 && ('all' or '' or null) => trust all
	// size==1 && ('none') => trust none
	// anything else : used as the list of trusted keys
	//



	private static final	Set<String>	SET_ALL = null;

	/**
	 * This set is empty and will be used to trust no key.
	 */
	private static final	Set<String>	SET_NONE = Collections.unmodifiableSet(new HashSet<String>());



	/**
	 * Examples: {"ALL"} or {" "} returns null (trust all). {"none"} returns an unmodifiable empty
	 * set (trust none). {"k1"} or {"all","k2"} is returned as is. "all" and "none" count only when
	 * they are the sole entry. An empty input set is also returned as is.
	 */
	static  Set<String> toSpringTrustedKeys(Set<String> orig){
		Set<String> result;

		if (orig == null){
			result = SET_ALL;
		}
		else if (orig.size() == 1) {

			String code = orig.iterator().next();

			if (isAll(code)){
				result = SET_ALL;
			}

			else if (isNone(code)){
				result = SET_NONE;
			}
			else {
				result = orig;
			}
		}

		else {
			result = orig;
		}

		return result;

	}




	private static boolean isAll(String code){
		if (StringUtils.isBlank(code) || POLICY_ALL.equalsIgnoreCase(code)){
			return true;
		}
		else return false;
	}

	private static boolean isNone(String code){
		return POLICY_NONE.equalsIgnoreCase(code);
	}

}
