/*
 * Stands in for the identity provider in the plug-in's tests. It writes IdP metadata that names
 * the stub certificate as its signing key, builds Responses and LogoutRequests signed with the
 * stub key, and runs an embedded http server. That server acts as both proxy and artifact
 * resolution service. artifact stores a Response under a fresh SAML artifact; the SP then resolves
 * it through the server, which keeps the headers it saw in the volatile fields for a test to
 * check. The server starts when the class is first used, and every file path is relative to a
 * working directory one level below stubs.
 */
package org.bravibex.tm.plugin.saml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.sun.net.httpserver.HttpServer;
import org.opensaml.Configuration;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * The test identity provider of stubs/idp, as the plug-in sees it: its metadata, the messages it signs
 * with its key, and an http server that resolves its artifacts (behind basic authentication of both
 * itself and the proxy it is reached through) and serves the SP metadata.
 */
final class Idp {

	/**
	 * Entity ID written into the metadata and used as Issuer of every message built here.
	 */
	static final String ENTITY = "http://localhost:8081/saml2/idp/metadata.php";
	static final String SP = "http://localhost:8080/auth/saml/metadata";
	static final String SSO = "http://localhost:8081/saml2/idp/SSOService.php";
	static final String SLO = "http://localhost:8081/saml2/idp/SingleLogoutService.php";
	/**
	 * The SP's assertion consumer endpoints; HOK_ACS receives holder-of-key assertions.
	 */
	static final String ACS = "http://localhost:8080/auth/saml/SSO";
	static final String HOK_ACS = "http://localhost:8080/auth/saml/SSOHoK";
	static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	/**
	 * Namespace declarations put on each root element so the samlp and saml prefixes in the
	 * strings below parse.
	 */
	static final String NS = "xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'";

	/**
	 * Port 0 lets the system pick a free port; tests read it back from getAddress().
	 */
	static final HttpServer SERVER = startServer();
	/** what the server saw of the last artifact resolution: its request line's URI, Authorization and Proxy-Authorization */
	static volatile String resolvedUri;
	static volatile String resolvedAuthorization;
	static volatile String resolvedProxyAuthorization;
	/**
	 * Responses waiting to be resolved, keyed by the artifact's Base64 text. It is a concurrent
	 * map because tests add entries while the http server reads them on its own thread.
	 */
	private static final Map<String, String> ARTIFACTS = new ConcurrentHashMap<>();

	private Idp() {
	}

	/**
	 * Writes the IdP metadata under target and returns it as a file: URL for
	 * saml.idp.metadata.url. The only SOAP artifact resolution endpoint is localhost port 1 with
	 * index 0. The SP reaches that address through its configured proxy, which is this server, so
	 * the request line carries that absolute URI.
	 */
	static String metadataUrl() throws IOException {
		// Certificate body without the PEM armour, since the X509Certificate element takes Base64
		// only.
		String cert = pem("cert/idp.crt");
		File file = new File("target/idp-metadata.xml");
		Files.write(file.toPath(), ("<md:EntityDescriptor xmlns:md='urn:oasis:names:tc:SAML:2.0:metadata' entityID='" + ENTITY + "'>"
			+ "<md:IDPSSODescriptor protocolSupportEnumeration='urn:oasis:names:tc:SAML:2.0:protocol'><md:KeyDescriptor use='signing'>"
			+ "<ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:X509Data><ds:X509Certificate>" + cert
			+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
			+ "<md:ArtifactResolutionService Binding='urn:oasis:names:tc:SAML:2.0:bindings:SOAP' Location='http://localhost:1/ars' index='0'/>"
			+ "<md:SingleLogoutService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect' Location='" + SLO + "'/>"
			+ "<md:SingleSignOnService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect' Location='" + SSO + "'/>"
			+ "</md:IDPSSODescriptor></md:EntityDescriptor>").getBytes(StandardCharsets.UTF_8));
		return "file:" + file.getAbsolutePath();
	}

	/**
	 * A Response for the user uid, its assertion confirmed by the bearer, or by the holder of the given
	 * certificate.
	 */
	static String response(String destination, String uid, Map<String, String> attributes, X509Certificate holder, Instant authnInstant) throws Exception {
		// Whole seconds keep the dateTime values free of fractions. The conditions run from a
		// minute before now to five minutes after.
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		// uid always comes first, followed by the caller's attributes in the map's iteration
		// order; values are inserted as given.
		StringBuilder attrs = new StringBuilder("<saml:Attribute Name='uid'><saml:AttributeValue>" + uid + "</saml:AttributeValue></saml:Attribute>");
		attributes.forEach((name, value) -> attrs.append("<saml:Attribute Name='" + name + "'><saml:AttributeValue>" + value + "</saml:AttributeValue></saml:Attribute>"));
		// Without holder the confirmation is bearer; with one, the certificate goes into a
		// KeyInfoConfirmationData for holder-of-key. Both branches leave SubjectConfirmation open,
		// and its closing tag follows in the Response below.
		String confirmation = holder == null
			? "<saml:SubjectConfirmation Method='" + BEARER + "'><saml:SubjectConfirmationData NotOnOrAfter='" + now.plusSeconds(300) + "' Recipient='" + destination + "'/>"
			: "<saml:SubjectConfirmation Method='urn:oasis:names:tc:SAML:2.0:cm:holder-of-key'><saml:SubjectConfirmationData xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='saml:KeyInfoConfirmationDataType' NotOnOrAfter='"
			+ now.plusSeconds(300) + "' Recipient='" + destination + "'><ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:X509Data><ds:X509Certificate>"
			+ org.opensaml.xml.util.Base64.encodeBytes(holder.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></saml:SubjectConfirmationData>";
		// The NameID is "_name-" plus uid and the SessionIndex is "_session-" plus uid, the same
		// pattern logoutRequest uses, so a logout for the same uid names the session made here.
		// AuthnInstant comes from the caller so that a test can make the authentication look old.
		return sign("<samlp:Response " + NS + " ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "' Destination='" + destination + "'>"
			+ "<saml:Issuer>" + ENTITY + "</saml:Issuer><samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
			+ "<saml:Assertion ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "'><saml:Issuer>" + ENTITY + "</saml:Issuer>"
			+ "<saml:Subject><saml:NameID Format='urn:oasis:names:tc:SAML:2.0:nameid-format:transient'>_name-" + uid + "</saml:NameID>" + confirmation
			+ "</saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore='" + now.minusSeconds(60) + "' NotOnOrAfter='" + now.plusSeconds(300) + "'>"
			+ "<saml:AudienceRestriction><saml:Audience>" + SP + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
			+ "<saml:AuthnStatement AuthnInstant='" + authnInstant.truncatedTo(ChronoUnit.SECONDS) + "' SessionIndex='_session-" + uid + "'><saml:AuthnContext>"
			+ "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
			+ "<saml:AttributeStatement>" + attrs + "</saml:AttributeStatement></saml:Assertion></samlp:Response>");
	}

	/**
	 * A LogoutRequest to the SP's SingleLogout endpoint for the login that response built for the
	 * same uid. It holds no assertion, so sign signs its root.
	 */
	static String logoutRequest(String uid) throws Exception {
		return sign("<samlp:LogoutRequest " + NS + " ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
			+ "' Destination='http://localhost:8080/auth/saml/SingleLogout'><saml:Issuer>" + ENTITY + "</saml:Issuer>"
			+ "<saml:NameID Format='urn:oasis:names:tc:SAML:2.0:nameid-format:transient'>_name-" + uid + "</saml:NameID>"
			+ "<samlp:SessionIndex>_session-" + uid + "</samlp:SessionIndex></samlp:LogoutRequest>");
	}

	/**
	 * An artifact that the server resolves, once, into the given Response.
	 */
	static String artifact(String response) throws Exception {
		// A SAML 2.0 type 0x0004 artifact is 44 bytes: a two-byte type code, a two-byte endpoint
		// index, a 20-byte source ID and a 20-byte message handle.
		byte[] artifact = new byte[44];
		// Type code 0x0004 sits in bytes 0 and 1. Bytes 2 and 3 stay zero, which is the endpoint
		// index 0 the metadata gives the resolution service.
		artifact[1] = 4;
		// The source ID is the SHA-1 of the entity ID, by which the SP finds the issuing IdP.
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(ENTITY.getBytes(StandardCharsets.UTF_8)), 0, artifact, 4, 20);
		// The message handle is the first 20 bytes of a random UUID's text, so each artifact
		// differs.
		System.arraycopy(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8), 0, artifact, 24, 20);
		String encoded = Base64.getEncoder().encodeToString(artifact);
		// The server looks the Response up by the exact Base64 text that the SP returns in its
		// ArtifactResolve.
		ARTIFACTS.put(encoded, response);
		return encoded;
	}

	/**
	 * The XML of a SAMLRequest or SAMLResponse parameter sent by the HTTP-Redirect binding.
	 */
	static String inflate(String location, String parameter) throws Exception {
		// Captures the still URL-encoded value up to the next &; if the parameter is absent, group
		// throws IllegalStateException.
		Matcher m = Pattern.compile(parameter + "=([^&]+)").matcher(location);
		m.find();
		// Undoes the Redirect binding's encoding in reverse order: URL decoding, then Base64, then
		// DEFLATE.
		byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(m.group(1), "UTF-8"));
		// nowrap is true because the binding sends raw DEFLATE data with no zlib header or
		// checksum.
		try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(deflated), new Inflater(true))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static X509Certificate certificate() throws Exception {
		// The stub IdP certificate; the holder-of-key test also presents it as the client
		// certificate.
		try (InputStream in = new FileInputStream("../stubs/idp/cert/idp.crt")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * Signs the XML's assertion, or its root when it holds no assertion, as the IdP.
	 */
	private static String sign(String xml) throws Exception {
		BasicParserPool parser = new BasicParserPool();
		parser.setNamespaceAware(true);
		Element dom = parser.parse(new StringReader(xml)).getDocumentElement();
		XMLObject root = Configuration.getUnmarshallerFactory().getUnmarshaller(dom).unmarshall(dom);
		// For a Response holding an assertion, the first assertion is signed and the Response is
		// left unsigned; any other message has its root signed.
		SignableSAMLObject target = root instanceof Response && !((Response) root).getAssertions().isEmpty()
			? ((Response) root).getAssertions().get(0) : (SignableSAMLObject) root;
		BasicX509Credential credential = new BasicX509Credential();
		credential.setEntityCertificate(certificate());
		// The key file must hold a PKCS#8 RSA key, since pem strips only the armour and
		// whitespace.
		credential.setPrivateKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem("cert/idp.key")))));
		Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		target.setSignature(signature);
		// Dropping the cached DOM of the target and its ancestors makes the next marshall rebuild
		// them with the Signature element in place.
		target.releaseDOM();
		target.releaseParentDOM(true);
		Configuration.getMarshallerFactory().getMarshaller(root).marshall(root);
		// Signing works on the marshalled DOM, so it must come after marshall.
		Signer.signObject(signature);
		// The XML declaration is removed so the result can be embedded in an ArtifactResponse or
		// Base64-encoded as a whole document.
		return XMLHelper.nodeToString(root.getDOM()).replaceFirst("^<\\?xml[^>]*>", "");
	}

	private static String pem(String file) throws IOException {
		// Removes the BEGIN and END lines and all whitespace, leaving a single Base64 string.
		return new String(Files.readAllBytes(Paths.get("../stubs/idp", file)), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
	}

	private static HttpServer startServer() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			// Serves the SP metadata file of stubs/config, read again on each request, for
			// saml.sp.metadata.url.
			server.createContext("/sp-metadata", exchange -> {
				byte[] body = Files.readAllBytes(Paths.get("../stubs/config/saml/sp-metadata.xml"));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			// Acts both as the proxy and as the artifact resolution service named in the metadata;
			// the SP's http client sends the SOAP ArtifactResolve for localhost:1/ars here.
			server.createContext("/ars", exchange -> {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// Recorded before the check, so it reflects rejected attempts as well; the URI and
				// Authorization change only on success.
				resolvedProxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
				// Asks for proxy credentials first (407 with Proxy-Authenticate), then for server
				// credentials (401 with WWW-Authenticate). A client that does not supply both
				// headers gets no Response.
				if (resolvedProxyAuthorization == null || authorization == null) {
					boolean proxy = resolvedProxyAuthorization == null;
					exchange.getResponseHeaders().add(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"idp\"");
					exchange.sendResponseHeaders(proxy ? 407 : 401, -1);
					exchange.close();
					return;
				}
				resolvedUri = exchange.getRequestURI().toString();
				resolvedAuthorization = authorization;
				// The request's ID becomes InResponseTo of the answer, and the Artifact element's
				// text is the key into ARTIFACTS.
				Matcher id = Pattern.compile("ArtifactResolve[^>]*\\sID=\"([^\"]+)\"").matcher(request);
				Matcher artifact = Pattern.compile("Artifact>([^<]+)<").matcher(request);
				id.find();
				artifact.find();
				byte[] body;
				try {
					// The stored Response is removed, so a second resolution of the same artifact
					// finds none. The Response is wrapped in a signed ArtifactResponse inside a
					// SOAP 1.1 envelope.
					body = ("<soap11:Envelope xmlns:soap11='http://schemas.xmlsoap.org/soap/envelope/'><soap11:Body>"
						+ sign("<samlp:ArtifactResponse " + NS + " ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='"
						+ Instant.now().truncatedTo(ChronoUnit.SECONDS) + "' InResponseTo='" + id.group(1) + "'><saml:Issuer>" + ENTITY
						+ "</saml:Issuer><samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
						+ ARTIFACTS.remove(artifact.group(1)) + "</samlp:ArtifactResponse>")
						+ "</soap11:Body></soap11:Envelope>").getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					// The handler may throw only IOException, so the checked exceptions of signing
					// are wrapped.
					throw new IllegalStateException(e);
				}
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
