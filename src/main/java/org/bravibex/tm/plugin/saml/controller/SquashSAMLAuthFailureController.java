/*
 * Handles GET requests on the SAML failure URL by reading the authentication exception stored in
 * the session, classifying it, and passing the result to the failure template as the "report"
 * model attribute. The classification walks the exception's cause chain down to the deepest cause
 * it reaches. It then tests that cause for expired credentials and for SAML messages about a
 * response or assertion that is too old. Anything else, or a chain too long to unwind, is reported
 * as UNKNOWN.
 */
package org.bravibex.tm.plugin.saml.controller;

import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.opensaml.common.SAMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.web.WebAttributes;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.bravibex.tm.plugin.saml.SAMLActivationSwitch;

@SAMLActivationSwitch
@Controller
@RequestMapping(value = SquashSAMLAuthFailureController.FAIL_URL)
public class SquashSAMLAuthFailureController {

	public static final String FAIL_URL = "/auth/saml/authentication-failure";
	public static final String FAIL_TEMPLATE = "saml/authentication-failure.html";

	private static final Logger LOGGER = LoggerFactory.getLogger(SquashSAMLAuthFailureController.class);

	@RequestMapping(method = RequestMethod.GET)
	public String showAuthenticationFailure(HttpSession session, Model model){

		LOGGER.debug("BEGIN saml auth failure page");
		// first, extract data
		Exception ex = extractException(session);

		// Stays null when there is no session or no stored exception, so the template gets a null
		// report in that case.
		AutopsyReport report = null;
		if (session != null && ex != null) {
			report = autopsy(ex);
			// autopsy always builds a report, so its reason can be read directly; only UNKNOWN is
			// logged as an error, with the full exception.
			if (report.reason == FailureReason.UNKNOWN) {
				LOGGER.error("Couldn't find why the auth problem occurred. Original exception is :", ex);
			} else {
				LOGGER.trace("Error can be gracefully handled. Original exception is : ", ex);
			}
		}
		else{
			//technical failure without sensible information in the session, we log and inform that's it's unknown
			LOGGER.error("No session nor authentication exception available for analysis, cannot tell what has gone wrong !");
		}
		model.addAttribute("report", report);
		LOGGER.debug("END saml auth failure page");

		return FAIL_TEMPLATE;
	}


	// ***************** private **************

	// A null session yields no exception; the caller logs that case as an unexplained failure.
	private Exception extractException(HttpSession session){
		return session != null ? ((Exception) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION)) : null;
	}

	private AutopsyReport autopsy(Exception ex){

		LOGGER.debug("looking for the cause of the authentication failure");

		AutopsyReport report = null;
		// Caps how far down the cause chain the search goes.
		int cap = 6;
		int cnt = 0;
		Throwable cause = ex;

		LOGGER.trace("unwinding the cause chain");
		// cnt counts each test of the condition, so for a chain shorter than six it ends equal to
		// the chain length: a lone exception with no cause stops with cnt at 1, and an exception
		// wrapping one cause stops at 2. Chains of six or more leave cnt at 6 or 7.
		for (; cnt++ < cap && cause.getCause() != null; cause = cause.getCause()) ;

		LOGGER.trace("building report");
		// Reached for chains of six or more exceptions; the report is then UNKNOWN and marked as
		// not completed.
		if (cnt >= cap) {
			// abort search, too long
			report = new AutopsyReport(FailureReason.UNKNOWN, cause, false);
		} else if (credentialsExpired(cause)) {
			report = new AutopsyReport(FailureReason.IDP_AUTH_EXPIRED, cause, true);
		} else if (ssoTooLong(cause)) {
			report = new AutopsyReport(FailureReason.SSO_TOO_LONG, cause, true);
		} else {
			report = new AutopsyReport(FailureReason.UNKNOWN, cause, true);

		}


		if (LOGGER.isTraceEnabled()) {
			logAutopsy(report);
		}

		return report;
	}


	// *************************************** check functions ******************************************

	private boolean credentialsExpired(Throwable cause){
		// Also matches subclasses of CredentialsExpiredException.
		return CredentialsExpiredException.class.isAssignableFrom(cause.getClass());

	}

	// recognizes issue time and assertion age problems by the SAMLException message
	private boolean ssoTooLong(Throwable cause){
		boolean isClazz = SAMLException.class.isAssignableFrom(cause.getClass());
		String message = cause.getMessage(); // sometimes there may be no message. Nor cause.

		// Guards the startsWith calls below, which would throw on a null message.
		if (message == null) {
			return false;
		}

		// Both conditions must hold: an exception that is not a SAMLException but has the same
		// text, or a SAMLException with another message, is not treated as a timeout.
		if (isClazz && (message.startsWith("Response issue time is either too old") || message.startsWith("Assertion is too old to be used"))) {
			return true;
		}

		return false;
	}


	// *************************************** helper functions ******************************************

	private void logAutopsy(AutopsyReport report){
		// Called only when trace logging is on; it writes a hint for each reason and, for UNKNOWN,
		// adds a note when the chain search was aborted.
		switch(report.reason){
			case IDP_AUTH_EXPIRED :
				LOGGER.trace("The IDP assertion is expired and the user needs to reauthenticate to the IDP.");
				break;
			case SSO_TOO_LONG :
				LOGGER.trace("The SSO process took definitely too much time. You can allow more time by raising the value of" +
					" property 'saml.session.max-assertion-time'");
				break;
			case UNKNOWN :
				StringBuilder errBuilder = new StringBuilder("No business error found. The cause is thus probably a technical error. ");
				if (! report.completed){
					errBuilder.append("Note : the cause chain was longer than expected so the search had to be aborded before getting to the bottom of this.");
				}
				LOGGER.trace(errBuilder.toString());
				break;

			default :
		}
	}



	private enum FailureReason {
		IDP_ASSERTION_REJECTED,
		IDP_AUTH_EXPIRED,
		SSO_TOO_LONG,
		UNKNOWN
	}


	/**
	 * Result of autopsy, with no setters: the reason, the deepest cause examined, and whether the
	 * cause chain was fully unwound; equals and hashCode compare all three fields.
	 */
	private final static class AutopsyReport {
		private boolean completed;
		private FailureReason reason;
		private Throwable cause;

		AutopsyReport(FailureReason reason, Throwable cause, boolean completed) {
			this.completed = completed;
			this.reason = reason;
			this.cause = cause;
		}

		public boolean isCompleted() {
			return completed;
		}

		public FailureReason getReason() {
			return reason;
		}

		public Throwable getCause() {
			return cause;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			AutopsyReport that = (AutopsyReport) o;
			return completed == that.completed &&
				reason == that.reason &&
				Objects.equals(cause, that.cause);
		}

		@Override
		public int hashCode() {
			return Objects.hash(completed, reason, cause);
		}
	}

}
