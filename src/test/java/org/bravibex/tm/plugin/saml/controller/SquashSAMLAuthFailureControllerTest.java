/*
 * Tests showAuthenticationFailure. It reads the authentication exception from the session and,
 * when there is one, puts a "report" into the model with a reason and a completed flag. The same
 * view name is returned in every case. report() stores an exception in the session and reads both
 * report fields by name. wrap() nests an exception under AuthenticationServiceException links to
 * probe how deep the cause chain is searched.
 */
package org.bravibex.tm.plugin.saml.controller;

import static org.assertj.core.api.Assertions.assertThat;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.opensaml.common.SAMLException;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.web.WebAttributes;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;

class SquashSAMLAuthFailureControllerTest {

	private final SquashSAMLAuthFailureController controller = new SquashSAMLAuthFailureController();

	@Test
	void autopsyFindsTheReasonAtTheBottomOfTheCauseChain() {
		// The reason comes from the exception type for CredentialsExpiredException, and from the
		// message for SAMLException, where either of the two timing texts below gives
		// SSO_TOO_LONG.
		assertThat(report(new CredentialsExpiredException("expired"))).isEqualTo("IDP_AUTH_EXPIRED true");
		assertThat(report(wrap(new SAMLException("Assertion is too old to be used, value can be customized"), 1))).isEqualTo("SSO_TOO_LONG true");
		assertThat(report(wrap(new SAMLException("Response issue time is either too old or with date in the future"), 1))).isEqualTo("SSO_TOO_LONG true");
		// The same text in a non-SAML exception is not matched, so message matching applies only
		// to SAMLException.
		assertThat(report(new IllegalStateException("Assertion is too old to be used"))).isEqualTo("UNKNOWN true");
		assertThat(report(new SAMLException("Error validating signature"))).isEqualTo("UNKNOWN true");
		// A null message must not throw; it simply yields UNKNOWN.
		assertThat(report(new SAMLException((String) null))).isEqualTo("UNKNOWN true");
	}

	@Test
	void autopsyGivesUpOnLongCauseChains() {
		// wrap(x, 4) gives a chain of five exceptions and the expired cause is still found; with
		// five links (six exceptions) the search stops, and completed becomes false.
		assertThat(report(wrap(new CredentialsExpiredException("expired"), 4))).isEqualTo("IDP_AUTH_EXPIRED true");
		assertThat(report(wrap(new CredentialsExpiredException("expired"), 5))).isEqualTo("UNKNOWN false");
	}

	@Test
	void noReportWithoutSessionOrException() {
		// With no session or no stored exception, no report is added to the model, but the view is
		// still returned.
		assertThat(reportIn(null)).isNull();
		assertThat(reportIn(new MockHttpSession())).isNull();
	}

	private static Exception wrap(Exception cause, int links) {
		Exception ex = cause;
		for (int i = 0; i < links; i++) {
			ex = new AuthenticationServiceException("link " + i, ex);
		}
		return ex;
	}

	private String report(Exception ex) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, ex);
		Object report = reportIn(session);
		// Reads the fields "reason" and "completed" by name, so renaming them breaks these tests.
		return ReflectionTestUtils.getField(report, "reason") + " " + ReflectionTestUtils.getField(report, "completed");
	}

	private Object reportIn(HttpSession session) {
		Model model = new ExtendedModelMap();
		assertThat(controller.showAuthenticationFailure(session, model)).isEqualTo("saml/authentication-failure.html");
		return model.getAttribute("report");
	}
}
