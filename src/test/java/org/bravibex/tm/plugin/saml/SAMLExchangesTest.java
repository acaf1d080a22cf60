/*
 * Runs the plug-in inside TestHost through MockMvc, drives each SAML exchange with messages built
 * by Idp, and reads the resulting login from the session. The fixed properties sign the SP
 * metadata, force authentication and trust no metadata keys. They also route IdP calls through
 * Idp's server as proxy, with sp/secret as both proxy and server credentials. The config folder,
 * the SP metadata URL, the IdP metadata file and the proxy port are registered once that server
 * has started. The nested class adds reverse proxy settings, so Spring builds a second context for
 * it.
 */
package org.bravibex.tm.plugin.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.bravibex.tm.api.security.authentication.ExtraAccountInformationAuthentication;
import org.bravibex.tm.api.security.authentication.FeaturesAwareAuthentication;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import sqsaml.org.springframework.security.saml.key.KeyManager;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import sqsaml.org.springframework.security.saml.metadata.MetadataManager;

/**
 * Each feature of the plug-in, driven over http as the identity provider and a browser would.
 */
@SpringBootTest(classes = TestHost.class, properties = {"saml.sp.metadata-exposition.signed=true", "saml.sso.force-authn=true",
	"saml.idp.metadata.trusted-keys=none", "saml.idp.http-conf.host=localhost", "saml.idp.http-conf.username=sp", "saml.idp.http-conf.password=secret"})
@AutoConfigureMockMvc
class SAMLExchangesTest {

	// Attributes of a user the host does not know; the tests expect firstName, lastName and mail
	// to become the first name, last name and email.
	private static final Map<String, String> BOB = Map.of("firstName", "Bob", "lastName", "Builder", "mail", "bob@example.org");

	@Autowired
	private MockMvc mvc;

	@DynamicPropertySource
	static void idp(DynamicPropertyRegistry registry) throws Exception {
		// Touching Idp.SERVER starts it before the context, so its random port can feed both the
		// metadata URL and the proxy port.
		String server = "http://localhost:" + Idp.SERVER.getAddress().getPort();
		registry.add("squash.path.config-path", () -> new File("../stubs/config").getAbsolutePath());
		registry.add("saml.sp.metadata.url", () -> server + "/sp-metadata");
		// Computed here rather than in the supplier, since a Supplier cannot throw the checked
		// IOException.
		String idpMetadata = Idp.metadataUrl();
		registry.add("saml.idp.metadata.url", () -> idpMetadata);
		registry.add("saml.idp.http-conf.port", () -> Idp.SERVER.getAddress().getPort());
	}

	@Test
	void metadataAndKeysLoadWithTheTrustPolicy(@Autowired MetadataManager metadata, @Autowired KeyManager keys,
											   @Autowired ExtendedMetadataDelegate samlIDPMetadataProvider) throws Exception {
		assertThat(metadata.getHostedSPName()).isEqualTo(Idp.SP);
		assertThat(metadata.getIDPEntityNames()).containsExactly(Idp.ENTITY);
		assertThat(keys.getDefaultCredential().getPrivateKey()).isNotNull();
		// trusted-keys=none yields an empty set of trusted keys while the trust check stays on.
		assertThat(samlIDPMetadataProvider.getMetadataTrustedKeys()).isEmpty();
		assertThat(samlIDPMetadataProvider.isMetadataTrustCheck()).isTrue();
	}

	@Test
	void publishesTheSignedSpMetadata() throws Exception {
		// MockMvc takes the scheme, host and port from this absolute URL, giving localhost:8080 as
		// in Idp.SP.
		String body = mvc.perform(get("http://localhost:8080/auth/saml/metadata")).andReturn().getResponse().getContentAsString();
		assertThat(body).contains("entityID=\"" + Idp.SP + "\"").contains("SignatureValue");
	}

	@Test
	void loginSendsAnAuthnRequestWithTheSsoOptions() throws Exception {
		String location = mvc.perform(get("http://localhost:8080/auth/saml/login")).andReturn().getResponse().getRedirectedUrl();
		assertThat(location).startsWith(Idp.SSO);
		// The AuthnRequest travels by HTTP-Redirect, so inflate recovers its XML; ForceAuthn comes
		// from saml.sso.force-authn.
		assertThat(Idp.inflate(location, "SAMLRequest")).contains("AuthnRequest").contains("ForceAuthn=\"true\"").contains(Idp.SP);
	}

	@Test
	void failedBasicAuthenticationGoesToTheIdp() throws Exception {
		// Wrong basic credentials end not in a 401 but in a redirect to the IdP carrying a fresh
		// AuthnRequest.
		String location = mvc.perform(get("http://localhost:8080/any").with(httpBasic("alice", "wrong"))).andReturn().getResponse().getRedirectedUrl();
		assertThat(location).startsWith(Idp.SSO + "?SAMLRequest=");
	}

	@Test
	void knownUserLogsInWithTheHostsAuthorities() throws Exception {
		// The POST binding sends the Response in Base64 without deflating it; a successful login
		// redirects to /.
		MvcResult result = sso(Idp.ACS, Idp.response(Idp.ACS, "alice", Collections.emptyMap(), null, Instant.now()), null);
		assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/");
		Authentication auth = authentication(result);
		// The name is the uid attribute's value, not the assertion's NameID "_name-alice".
		assertThat(auth.getName()).isEqualTo("alice");
		// alice is known to the host, so her authorities come from it and no account details are
		// attached.
		assertThat(auth.getAuthorities()).extracting(Object::toString).containsExactlyInAnyOrder("ROLE_TM_USER", "ROLE_ADMIN");
		assertThat(((FeaturesAwareAuthentication) auth).getFeatures().getProviderName()).isEqualTo("saml");
		assertThat(auth).isNotInstanceOf(ExtraAccountInformationAuthentication.class);
	}

	@Test
	void newUserLogsInWithTheAssertionsAccountDetails() throws Exception {
		// bob is unknown to the host, so he gets only ROLE_TM_USER and an authentication that
		// carries the assertion's names and email.
		Authentication auth = authentication(sso(Idp.ACS, Idp.response(Idp.ACS, "bob", BOB, null, Instant.now()), null));
		assertThat(auth.getName()).isEqualTo("bob");
		assertThat(auth.getAuthorities()).extracting(Object::toString).containsExactly("ROLE_TM_USER");
		ExtraAccountInformationAuthentication extra = (ExtraAccountInformationAuthentication) auth;
		assertThat(new String[]{extra.getFirstName(), extra.getLastName(), extra.getEmail()}).containsExactly("Bob", "Builder", "bob@example.org");
		assertThat(((FeaturesAwareAuthentication) auth).getFeatures().getProviderName()).isEqualTo("saml");
	}

	@Test
	void artifactIsResolvedAtTheIdpThroughItsHttpSettings() throws Exception {
		// The artifact is sent by GET as SAMLart, and the SP resolves it over SOAP through Idp's
		// server.
		String artifact = Idp.artifact(Idp.response(Idp.ACS, "alice", Collections.emptyMap(), null, Instant.now()));
		MvcResult result = mvc.perform(get("http://localhost:8080/auth/saml/SSO").param("SAMLart", artifact)).andReturn();
		assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/");
		assertThat(authentication(result).getName()).isEqualTo("alice");
		// The absolute URI shows the call went through the proxy to the metadata's endpoint; both
		// headers must carry the Base64 of sp:secret.
		assertThat(Idp.resolvedUri).isEqualTo("http://localhost:1/ars");
		assertThat(Idp.resolvedAuthorization).isEqualTo("Basic " + Base64.getEncoder().encodeToString("sp:secret".getBytes(StandardCharsets.UTF_8)))
			.isEqualTo(Idp.resolvedProxyAuthorization);
	}

	@Test
	void holderOfKeyAssertionLogsInTheHolderOfTheClientCertificate() throws Exception {
		// The certificate in the assertion and the one the client presents are the same, so the
		// holder is confirmed.
		X509Certificate client = Idp.certificate();
		MvcResult result = sso(Idp.HOK_ACS, Idp.response(Idp.HOK_ACS, "alice", Collections.emptyMap(), client, Instant.now()), client);
		assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/");
		assertThat(authentication(result).getName()).isEqualTo("alice");
	}

	@Test
	void failurePageSaysWhy() throws Exception {
		// An authentication instant eleven days old gets the Response rejected. The failure page
		// then explains the cause kept in that session, while a fresh session gets the generic
		// message.
		MvcResult failed = sso(Idp.ACS, Idp.response(Idp.ACS, "bob", BOB, null, Instant.now().minus(Duration.ofDays(11))), null);
		assertThat(failed.getResponse().getRedirectedUrl()).isEqualTo("/auth/saml/authentication-failure");
		assertThat(page((MockHttpSession) failed.getRequest().getSession())).contains("authentication at the identity provider has expired");
		assertThat(page(new MockHttpSession())).contains("cause of the failure is unknown");
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		MockHttpSession session = (MockHttpSession) sso(Idp.ACS, Idp.response(Idp.ACS, "alice", Collections.emptyMap(), null, Instant.now()), null).getRequest().getSession();
		// With local=true the redirect goes to / rather than to the IdP, and the session is
		// invalidated.
		MvcResult result = mvc.perform(get("http://localhost:8080/auth/saml/logout").param("local", "true").session(session)).andReturn();
		assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/");
		assertThat(session.isInvalid()).isTrue();
	}

	@Test
	void singleLogoutFromTheIdpEndsTheSessionAndAnswers() throws Exception {
		MockHttpSession session = (MockHttpSession) sso(Idp.ACS, Idp.response(Idp.ACS, "alice", Collections.emptyMap(), null, Instant.now()), null).getRequest().getSession();
		// The IdP's LogoutRequest arrives by POST on the session of the login above, in Base64
		// without deflation; its NameID and SessionIndex match that login.
		MvcResult result = mvc.perform(post("http://localhost:8080/auth/saml/SingleLogout").session(session)
			.param("SAMLRequest", Base64.getEncoder().encodeToString(Idp.logoutRequest("alice").getBytes(StandardCharsets.UTF_8)))).andReturn();
		assertThat(session.isInvalid()).isTrue();
		String location = result.getResponse().getRedirectedUrl();
		// The SP answers by HTTP-Redirect to the IdP's SLO endpoint with a deflated
		// LogoutResponse.
		assertThat(location).startsWith(Idp.SLO);
		assertThat(Idp.inflate(location, "SAMLResponse")).contains("LogoutResponse").contains("urn:oasis:names:tc:SAML:2.0:status:Success");
	}

	@Nested
	@TestPropertySource(properties = {"saml.proxy.enabled=true", "saml.proxy.scheme=http", "saml.proxy.server-name=localhost",
		"saml.proxy.server-port=8080", "saml.proxy.include-port-in-url=true", "saml.proxy.context-path=/"})
	class BehindAReverseProxy {

		@Autowired
		private MockMvc proxied;

		@Test
		void acceptsMessagesAddressedToThePublicUrl() throws Exception {
			String response = Idp.response(Idp.ACS, "alice", Collections.emptyMap(), null, Instant.now());
			// The Response's Destination is the public ACS, not this request's URL; the login
			// still succeeds because the endpoint is taken from the proxy settings.
			MvcResult result = proxied.perform(post("http://127.0.0.1:9090/auth/saml/SSO")
				.param("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)))).andReturn();
			assertThat(authentication(result).getName()).isEqualTo("alice");
		}
	}

	// Posts a Response the way the POST binding does. A client certificate, when given, goes into
	// the servlet request attribute that carries TLS client certificates.
	private MvcResult sso(String url, String response, X509Certificate client) throws Exception {
		MockHttpServletRequestBuilder request = post(url).param("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)));
		if (client != null) {
			request.requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[]{client});
		}
		return mvc.perform(request).andReturn();
	}

	private String page(MockHttpSession session) throws Exception {
		return mvc.perform(get("http://localhost:8080/auth/saml/authentication-failure").session(session)).andReturn().getResponse().getContentAsString();
	}

	// Reads the login that Spring Security stored in the session under SPRING_SECURITY_CONTEXT, or
	// null when the exchange stored none.
	static Authentication authentication(MvcResult result) {
		SecurityContext context = (SecurityContext) result.getRequest().getSession().getAttribute("SPRING_SECURITY_CONTEXT");
		return context == null ? null : context.getAuthentication();
	}
}
