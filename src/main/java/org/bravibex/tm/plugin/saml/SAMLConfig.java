/*
 * Builds the Spring Security and Spring SAML wiring that logs users in and out through a SAML
 * identity provider, using the bound SAML properties. A filter chain proxy routes requests under
 * /auth/saml to the entry point, logout, metadata and SSO filters. Those filters share the
 * profiles, context provider, metadata manager and processor beans built here. Because the class
 * is a Spring configuration, calls between its bean methods return the container's single
 * instance, so one parser pool and one metadata manager are shared; the private helpers and the
 * logout handler are plain calls that build a new object each time. Metadata is read over HTTP or
 * from files resolved against the config folder, and the shared connection manager and every
 * refresh timer are kept in fields so destroy can release them.
 */
package org.bravibex.tm.plugin.saml;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.servlet.Filter;

import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ResourceBackedMetadataProvider;
import org.opensaml.util.resource.FilesystemResource;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.bravibex.tm.plugin.saml.properties.HttpClientConf;
import org.bravibex.tm.plugin.saml.properties.IDPProperties;
import org.bravibex.tm.plugin.saml.properties.KeystoreProperties;
import org.bravibex.tm.plugin.saml.properties.MetadataProperties;
import org.bravibex.tm.plugin.saml.properties.ReverseProxyProperties;
import org.bravibex.tm.plugin.saml.properties.SAMLProperties;
import org.bravibex.tm.plugin.saml.properties.SPProperties;
import org.bravibex.tm.plugin.saml.properties.SessionProperties;

import sqsaml.org.apache.commons.httpclient.HostConfiguration;
import sqsaml.org.apache.commons.httpclient.HttpClient;
import sqsaml.org.apache.commons.httpclient.HttpState;
import sqsaml.org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import sqsaml.org.apache.commons.httpclient.UsernamePasswordCredentials;
import sqsaml.org.apache.commons.httpclient.auth.AuthScope;
import sqsaml.org.apache.velocity.app.VelocityEngine;
import sqsaml.org.springframework.security.saml.SAMLAuthenticationProvider;
import sqsaml.org.springframework.security.saml.SAMLBootstrap;
import sqsaml.org.springframework.security.saml.SAMLEntryPoint;
import sqsaml.org.springframework.security.saml.SAMLLogoutFilter;
import sqsaml.org.springframework.security.saml.SAMLLogoutProcessingFilter;
import sqsaml.org.springframework.security.saml.SAMLProcessingFilter;
import sqsaml.org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;
import sqsaml.org.springframework.security.saml.context.SAMLContextProvider;
import sqsaml.org.springframework.security.saml.context.SAMLContextProviderImpl;
import sqsaml.org.springframework.security.saml.context.SAMLContextProviderLB;
import sqsaml.org.springframework.security.saml.key.JKSKeyManager;
import sqsaml.org.springframework.security.saml.key.KeyManager;
import sqsaml.org.springframework.security.saml.log.SAMLDefaultLogger;
import sqsaml.org.springframework.security.saml.metadata.CachingMetadataManager;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import sqsaml.org.springframework.security.saml.metadata.MetadataDisplayFilter;
import sqsaml.org.springframework.security.saml.metadata.MetadataManager;
import sqsaml.org.springframework.security.saml.parser.ParserPoolHolder;
import sqsaml.org.springframework.security.saml.processor.HTTPArtifactBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPPAOS11Binding;
import sqsaml.org.springframework.security.saml.processor.HTTPPostBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPSOAP11Binding;
import sqsaml.org.springframework.security.saml.processor.SAMLBinding;
import sqsaml.org.springframework.security.saml.processor.SAMLProcessorImpl;
import sqsaml.org.springframework.security.saml.util.VelocityFactory;
import sqsaml.org.springframework.security.saml.websso.ArtifactResolutionProfile;
import sqsaml.org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;
import sqsaml.org.springframework.security.saml.websso.SingleLogoutProfile;
import sqsaml.org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfile;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumer;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileECPImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileHoKImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileOptions;

/**
 * SAMLConfig - spring config class for SAML support.
 */
@Configuration
@Order(1000)
@EnableConfigurationProperties(SAMLProperties.class)
@SAMLActivationSwitch
public class SAMLConfig extends WebSecurityConfigurerAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(SAMLConfig.class);

	public static final String SAML_PROVIDER_NAME = "saml";

	//Http connexion management
	private MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();

	//the metadata providers' refresh timers, cancelled at destroy
	private List<Timer> metadataTimers = new ArrayList<>();

	/**
	 * Bound from the application configuration because of the EnableConfigurationProperties
	 * annotation on the class; most bean methods below read their settings from it.
	 */
	@Inject
	private SAMLProperties samlProperties;

	//will be used to resolve relative paths if any
	@Value("${squash.path.config-path}")
	private String confFolder;


	/* ************************** spring Beans are here ***************************** */


	@PreDestroy
	public void destroy(){
		// Shutting down the shared manager closes the pooled connections of every HttpClient built
		// by baseSamlHttpClient, and cancelling the timers stops the refresh tasks created by
		// createProvider; java.util.Timer threads are not daemons by default, so uncancelled ones
		// would outlive the context.
		multiThreadedHttpConnectionManager.shutdown();
		metadataTimers.forEach(Timer::cancel);
	}

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// The SAML provider is the only provider registered, so the manager exposed through
		// authenticationManagerBean to the SSO filters authenticates purely by SAML assertion
		// checks.
		auth
			.eraseCredentials(true)
			.authenticationProvider(samlAuthenticationProvider());
	}

	/*
	 * http security, needs that i add filters and entry points
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// Swapping the basic-auth entry point for the SAML entry point sends requests that would
		// get a basic-auth challenge to SAML login instead.
		http.httpBasic().authenticationEntryPoint(samlEntryPoint());
		// The SAML chain proxy sits ahead of BasicAuthenticationFilter so /auth/saml requests are
		// matched and handled first; a request matching none of its patterns passes through the
		// proxy unchanged.
		http.addFilterBefore(samlFilter(), BasicAuthenticationFilter.class);
		// the IdP's cross-site messages carry no CSRF token
		http.csrf().ignoringAntMatchers("/auth/saml/**");
	}

	/*
	 * samlEntryPoint bean, probably the most important one here
	 */
	@Bean
	public SAMLEntryPoint samlEntryPoint() throws Exception {

		LOGGER.info("initializing : samlEntryPoint");

		// Each setter receives the container's shared bean, so the entry point uses the same
		// profiles, context provider and metadata manager as the other filters; building the
		// metadata manager can fail, which is why the method declares Exception.
		SAMLEntryPoint samlEntryPoint = new SAMLEntryPoint();
		samlEntryPoint.setDefaultProfileOptions(samlWebSSOProfileOptions());
		samlEntryPoint.setWebSSOprofile(samlWebSSOprofile());
		samlEntryPoint.setWebSSOprofileECP(samlEcpProfile());
		samlEntryPoint.setWebSSOprofileHoK(samlHokWebSSOProfile());
		samlEntryPoint.setSamlLogger(samlLogger());
		samlEntryPoint.setContextProvider(samlContextProvider());
		samlEntryPoint.setMetadata(samlMetadataManager());
		return samlEntryPoint;
	}

	/*
	 * default SSO profile options, taken from the configuration properties
	 */
	@Bean
	public WebSSOProfileOptions samlWebSSOProfileOptions() {
		LOGGER.info("initializing : samlWebSSOProfileOptions");
		// The default options used when the entry point starts a login come straight from the sso
		// section of the bound properties.
		return samlProperties.getSso();
	}

	/*
	 * filter Bean for spring security : initialize in this place, the filter chains directly
	 */
	@Bean
	public FilterChainProxy samlFilter() throws Exception {

		LOGGER.info("initializing : samlFilter");

		// Chains are tried in list order and the first matcher that fits the request wins; each
		// pattern covers its own sub-path and each chain holds exactly one SAML filter, e.g.
		// /auth/saml/metadata/x reaches only the metadata display filter.
		List<SecurityFilterChain> chains = new ArrayList<>();

		//entry points
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/login/**"), samlEntryPoint()));

		//logout processing
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/logout/**"), samlLogoutFilter()));

		//metadata exposure
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/metadata/**"), samlMetadataDisplayFilter()));

		//SSO processing
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SSO/**"), samlWebSSOProcessingFilter()));
		// This path must stay in step with setFilterProcessesUrl in samlWebSSOHoKProcessingFilter,
		// otherwise requests routed to that filter would not be recognised as ones it processes.
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SSOHoK/**"), samlWebSSOHoKProcessingFilter()));

		//Single Logout processing
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SingleLogout/**"), samlLogoutProcessingFilter()));

		return new FilterChainProxy(chains);
	}

	/* ************* just the SAML parts ***************************************/

	/*
	 * handles metadata requests
	 */
	@Bean
	public MetadataDisplayFilter samlMetadataDisplayFilter() {
		LOGGER.info("initializing : samlMetadataDisplayFilter");
		return new MetadataDisplayFilter();
	}

	/*
	 * after sso is OK, what page to redirect to
	 */
	@Bean
	public SavedRequestAwareAuthenticationSuccessHandler samlSuccessRedirectHandler() {
		LOGGER.info("initializing : samlSuccessRedirectHandler");
		SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler = new SavedRequestAwareAuthenticationSuccessHandler();
		// Used when no request was saved before login, e.g. a login started directly at
		// /auth/saml/login ends on the root path.
		successRedirectHandler.setDefaultTargetUrl("/");
		return successRedirectHandler;
	}

	/*
	 * handles SSO failures
	 */
		@Bean
	public SimpleUrlAuthenticationFailureHandler samlAuthenticationFailureHandler() {
		LOGGER.info("initializing : samlAuthenticationFailureHandler");
		SimpleUrlAuthenticationFailureHandler failureHandler = new SimpleUrlAuthenticationFailureHandler();
		// A failed SSO redirects here; this path matches none of the chains in samlFilter, so it
		// passes through to the rest of the application.
		failureHandler.setDefaultFailureUrl("/auth/saml/authentication-failure");
		return failureHandler;
	}

	/*
	 * processes the SSO messages
	 */
	@Bean
	public SAMLProcessingFilter samlWebSSOProcessingFilter() throws Exception {
		LOGGER.info("initializing : samlWebSSOProcessingFilter");
		SAMLProcessingFilter filter = new SAMLProcessingFilter();
		// authenticationManagerBean exposes the manager built in
		// configure(AuthenticationManagerBuilder), so assertions reaching /auth/saml/SSO are
		// checked by the SAML provider alone.
		filter.setAuthenticationManager(authenticationManagerBean());
		filter.setAuthenticationSuccessHandler(samlSuccessRedirectHandler());
		filter.setAuthenticationFailureHandler(samlAuthenticationFailureHandler());
		return filter;
	}

	/*
	 * processes the holder-of-key SSO messages
	 */
	@Bean
	public SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter() throws Exception {
		LOGGER.info("initializing : samlWebSSOHoKProcessingFilter");
		SAMLWebSSOHoKProcessingFilter filter = new SAMLWebSSOHoKProcessingFilter();
		filter.setFilterProcessesUrl("/auth/saml/SSOHoK");
		filter.setAuthenticationManager(authenticationManagerBean());
		filter.setAuthenticationSuccessHandler(samlSuccessRedirectHandler());
		filter.setAuthenticationFailureHandler(samlAuthenticationFailureHandler());
		return filter;
	}

	/**
	 * Not a bean, so every call builds a fresh handler: samlLogoutProcessingFilter gets one
	 * instance and samlLogoutFilter gets two, all configured identically.
	 */
	public SecurityContextLogoutHandler samlLogoutHandler() {
		LOGGER.info("initializing : samlLogoutHandler");
		SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
		// Together these two flags drop both the server-side session and the security context of
		// the user being logged out.
		logoutHandler.setInvalidateHttpSession(true);
		logoutHandler.setClearAuthentication(true);
		return logoutHandler;
	}

	/*
	 * handles SLO requests
	 */
	@Bean
	public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
		LOGGER.info("initializing : samlLogoutProcessingFilter");
		// Once a single logout message is processed, the user is redirected to the root path.
		return new SAMLLogoutProcessingFilter("/", samlLogoutHandler());
	}

	/*
	 * handles local logouts (i.e : withdraw session cookies)
	 */
	@Bean
	public SAMLLogoutFilter samlLogoutFilter() {
		LOGGER.info("initializing : samlLogoutFilter");
		// The two arrays are the local and global logout handler lists, each holding its own
		// handler instance; both paths end with a redirect to the root path.
		return new SAMLLogoutFilter("/", new LogoutHandler[]{samlLogoutHandler()}, new LogoutHandler[]{samlLogoutHandler()});
	}

	/*
	 * velocity engine used by the bindings to generate xml
	 */
	@Bean
	public VelocityEngine samlVelocityEngine() {
		LOGGER.info("initializing : samlVelocityEngine");
		// VelocityFactory supplies the engine that the POST and artifact bindings use to render
		// the HTML forms they send.
		return VelocityFactory.getEngine();
	}
	
	/*
	 * Next few beans are related to xml parsing
	 */
	@Bean(initMethod = "initialize")
	public ParserPool samlParserPool() {
		// initMethod makes Spring call initialize once after creation, so the pool is ready before
		// any binding or metadata provider parses with it; those all receive this single instance
		// through the bean-method calls.
		LOGGER.info("initializing : samlParserPool");
		return new StaticBasicParserPool();
	}
	
	@Bean
	public ParserPoolHolder samlParserPoolHolder() {
        LOGGER.info("initializing : samlParserPoolHolder");
		return new ParserPoolHolder();
	}
	
	/*
	 * ready to use bean that will do the real authentication work
	 */
	@Bean
	public SAMLAuthenticationProvider samlAuthenticationProvider() {
		LOGGER.info("initializing : samlAuthenticationProvider");

		// The project's subclass is used so that it can also take the user-details service and
		// feature flags set below.
		SquashSAMLAuthProvider provider = new SquashSAMLAuthProvider();
		// The SAMLCredential stays in the resulting Authentication: single logout finds the session by it.
		provider.setExcludeCredential(false);
		provider.setConsumer(samlWebSSOprofileConsumer());
		provider.setHokConsumer(samlHokWebSSOprofileConsumer());
		provider.setSamlLogger(samlLogger());
		provider.setUserDetails(samlUserDetailsService());
		provider.setFeatures(samlProviderFeatures());
		return provider;
	}

	@Bean
	public SAMLProviderFeatures samlProviderFeatures(){
		return new SAMLProviderFeatures();
	}

	/*
	 * loads the user details, using the configured user mapping
	 */
	@Bean
	public SquashSAMLUserDetailsService samlUserDetailsService() {
		// The user mapping from the bound properties is handed to the service at construction; the
		// provider receives this bean through setUserDetails.
		return new SquashSAMLUserDetailsService(samlProperties.getUserMapping());
	}
	
	/*
	 * will build a SAML context from a httpRequest
	 */
	@Bean
	public SAMLContextProvider samlContextProvider() {
				
		LOGGER.info("initializing : samlContextProvider");
		ReverseProxyProperties proxy = samlProperties.getProxy();

		SAMLContextProvider contextProvider;

		// Behind a reverse proxy, URLs are built from the configured scheme, host, port and
		// context path instead of the incoming request, so endpoint URLs compared against metadata
		// match those the IdP sees; without a proxy the standard provider reads them from the
		// request.
		if (proxy.isEnabled()){
			LOGGER.trace("using the reverse-proxy friendly implementation");

			SAMLContextProviderLB provider = new SAMLContextProviderLB();
			provider.setScheme(proxy.getScheme());
			provider.setContextPath(proxy.getContextPath());
			provider.setIncludeServerPortInRequestURL(proxy.isIncludePortInUrl());
			provider.setServerName(proxy.getServerName());
			provider.setServerPort(proxy.getServerPort());

			contextProvider = provider;

		}
		else{
			LOGGER.trace("using the standard implementation");
			contextProvider = new SAMLContextProviderImpl();
		}

		return contextProvider;
	}
	
	/*
	 * the bean used to "bootstrap" opensaml
	 */
	@Bean
	public static SAMLBootstrap samlBootstrap() {
		// Declared static so Spring can create it without first building this configuration class,
		// which lets the OpenSAML bootstrap happen early in context startup.
		LOGGER.info("initializing : samlBootstrap");
		return new SAMLBootstrap();
	}
	
	/*
	 * this one monitors saml exchanges and their outcomes
	 */
	@Bean
	public SAMLDefaultLogger samlLogger() {
		LOGGER.info("initializing : samlLogger");
		return new SAMLDefaultLogger();
	}
	
	/*
	 * profiles
	 */

	@Bean("webSSOprofile")
	public WebSSOProfile samlWebSSOprofile() {
		LOGGER.info("initializing : samlWebSSOprofile");
		return new WebSSOProfileImpl();
	}
	
	@Bean("webSSOprofileConsumer")
	public WebSSOProfileConsumer samlWebSSOprofileConsumer() {
		LOGGER.info("initializing : samlWebSSOprofileConsumer");

		SessionProperties session = samlProperties.getSession();

		WebSSOProfileConsumerImpl consumer = new WebSSOProfileConsumerImpl();
		// Both consumers read the same two limits from the session section, so plain and
		// holder-of-key assertions are rejected by identical age rules; changing a property
		// affects both flows.
		consumer.setMaxAuthenticationAge(session.getMaxAuthTime());
		consumer.setMaxAssertionTime(session.getMaxAssertionTime());

		return consumer;
	}
	
	@Bean("hokWebSSOProfile")
	public WebSSOProfile samlHokWebSSOProfile() {
		LOGGER.info("initializing : samlHokWebSSOProfile");
		return new WebSSOProfileHoKImpl();
	}
	
	@Bean("hokWebSSOprofileConsumer")
	public WebSSOProfileConsumerHoKImpl samlHokWebSSOprofileConsumer() {
		LOGGER.info("initializing : samlHokWebSSOprofileConsumer");

		SessionProperties session = samlProperties.getSession();

		WebSSOProfileConsumerHoKImpl consumer = new WebSSOProfileConsumerHoKImpl();
		consumer.setMaxAuthenticationAge(session.getMaxAuthTime());
		consumer.setMaxAssertionTime(session.getMaxAssertionTime());

		return consumer;
	}
	
	@Bean("ecpprofile")
	public WebSSOProfile samlEcpProfile() {
		LOGGER.info("initializing : samlEcpProfile");
		return new WebSSOProfileECPImpl();
	}

	@Bean
	public SingleLogoutProfile samlLogoutProfile() {
		LOGGER.info("initializing : samlLogoutProfile");
		return new SingleLogoutProfileImpl();
	}
	
	/*
	 * http client conf
	 */

	private HttpClient baseSamlHttpClient(HttpClientConf params){
		// Every client shares the one multithreaded connection manager, so connections are pooled
		// across artifact resolution and HTTP metadata downloads and are all closed together by
		// destroy.
		HttpClient client = new HttpClient(multiThreadedHttpConnectionManager);

		//proxy
		if (params.hasProxy()) {
			// The proxy is applied only when the conf declares one; credentials below are decided
			// independently of it.
			HostConfiguration host = client.getHostConfiguration();
			host.setProxy(params.getHost(), params.getPort());
		}

		// auth
		if (params.hasBasicCredentials()) {
			HttpState state = client.getState();
			// The same username and password are offered for any host, realm and scheme, both to
			// target servers and to the proxy.
			state.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(params.getUsername(), params.getPassword()));
			state.setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(params.getUsername(), params.getPassword()));
		}

		return client;
	}
	
	/**
	 * Private and not a bean, so Spring never initializes it; the explicit afterPropertiesSet at
	 * the end does that work, and each call creates a new profile and HTTP client.
	 */
	private ArtifactResolutionProfile samlArtifactResolutionProfile() throws Exception {
		LOGGER.info("initializing : samlArtifactResolutionProfile");

		// add ArtifactResolutionProfile
		IDPProperties props = samlProperties.getIdp();
		// Artifact resolution contacts the IdP, so it uses the IdP's HTTP settings rather than the
		// defaults used for metadata downloads.
		HttpClient httpClient = baseSamlHttpClient(props.getHttpConf());

		ArtifactResolutionProfileImpl artifactResolutionProfile = new ArtifactResolutionProfileImpl(httpClient);

		// A dedicated SOAP binding, wrapped in its own processor and separate from the
		// samlHttpSOAP11Binding bean, carries the artifact resolve exchange.
		HTTPSOAP11Binding soapBinding = new HTTPSOAP11Binding(samlParserPool());
		artifactResolutionProfile.setProcessor(new SAMLProcessorImpl(soapBinding));
		artifactResolutionProfile.setMetadata(samlMetadataManager());
		artifactResolutionProfile.afterPropertiesSet();
		return artifactResolutionProfile;
	}
	
	/*
	 * the implementations of the bindings required by the processor(s)
	 */
	@Bean
	public HTTPArtifactBinding samlArtifactBinding() throws Exception {
		LOGGER.info("initializing : samlArtifactBinding");
		// Only this bean builds an artifact resolution profile; since the binding is a container
		// singleton, the profile and its HTTP client are created once.
		return new HTTPArtifactBinding(samlParserPool(), samlVelocityEngine(), samlArtifactResolutionProfile());
	}
	
	@Bean
	public HTTPPostBinding samlHttpPostBinding() {
		LOGGER.info("initializing : samlHttpPostBinding");
		return new HTTPPostBinding(samlParserPool(), samlVelocityEngine());
	}
	
	@Bean
	public HTTPRedirectDeflateBinding samlHttpRedirectDeflateBinding() {
		LOGGER.info("initializing : samlHttpRedirectDeflateBinding");
		return new HTTPRedirectDeflateBinding(samlParserPool());
	}
	
	@Bean
	public HTTPSOAP11Binding samlHttpSOAP11Binding() {
		LOGGER.info("initializing : samlHttpSOAP11Binding");
		return new HTTPSOAP11Binding(samlParserPool());
	}
	
	@Bean
	public HTTPPAOS11Binding samlHttpPAOS11Binding() {
		LOGGER.info("initializing : samlHttpPAOS11Binding");
		return new HTTPPAOS11Binding(samlParserPool());
	}
	
	/*
	 * the processor itself
	 */
	@Bean
	public SAMLProcessorImpl samlProcessor() throws Exception {
		LOGGER.info("initializing : samlProcessor");
		// The processor receives all five bindings, each being the container's single instance of
		// that binding bean.
		Collection<SAMLBinding> bindings = new ArrayList<>();
		bindings.add(samlHttpRedirectDeflateBinding());
		bindings.add(samlHttpPostBinding());
		bindings.add(samlArtifactBinding());
		bindings.add(samlHttpSOAP11Binding());
		bindings.add(samlHttpPAOS11Binding());
		return new SAMLProcessorImpl(bindings);
	}
	
	/*
	 * X509 stuff
	 */
	@Bean
	public KeyManager samlKeyManager() throws IOException, URISyntaxException {

		LOGGER.info("initializing : samlKeyManager");

		KeystoreProperties properties = samlProperties.getKeystore();

		// Example: url keystore.jks with config path file:/opt/conf resolves to
		// /opt/conf/keystore.jks and is loaded as file:/opt/conf/keystore.jks, while url
		// file:/etc/ks.jks resolves to /etc/ks.jks.
		Resource storeFile = findKeystoreResource(properties.getUrl());
		String storePass = properties.getPassword();
		Map<String, String> credentials = properties.getCredentials();
		String defaultKey = properties.getDefaultKey();

		// The credentials map gives the password for each key alias, and defaultKey names the
		// alias used when no other is requested.
		return new JKSKeyManager(storeFile, storePass, credentials, defaultKey);
	}

	/*
 	 * the metadata management
	 */
	@Bean("metadata")
	public MetadataManager samlMetadataManager() throws ResourceException, MetadataProviderException, IOException {
		LOGGER.info("initializing : samlMetadataManager");

		// SP metadata comes first and IdP second; both are container beans, so their providers and
		// refresh timers are created once even though other beans call this method.
		List<MetadataProvider> providers = Arrays.asList(samlSPMetadataProvider(),samlIDPMetadataProvider());

		CachingMetadataManager manager = new CachingMetadataManager(providers);
		// 1 * 60 * 60 * 1000 = 3,600,000 ms, so the manager checks its providers for a refresh
		// once an hour.
		manager.setRefreshCheckInterval(1 * 60 * 60 * 1000L);
		return manager;
	}

	/*
	 * IdentityProvider
	 */
	@Bean
	public ExtendedMetadata samlIDPExtendedMetadata() {
		LOGGER.info("initializing : samlIDPExtendedMetadata");

		IDPProperties props = samlProperties.getIdp();
		ExtendedMetadata meta = new ExtendedMetadata();
		// The IdP properties apply their own settings to a fresh extended metadata object, keeping
		// it independent of the SP one.
		props.configure(meta);

		return meta;
	}

	@Bean
	public MetadataProvider samlIDPMetadataProvider() throws MetadataProviderException, ResourceException, IOException {
		LOGGER.info("initializing : samlIDPMetadataProvider");

		IDPProperties idp = samlProperties.getIdp();
		MetadataProperties metaprops = idp.getMetadata();

		// The URL picks the source: an http(s) URL is downloaded, anything else is read as a file
		// resolved against the config folder.
		AbstractMetadataProvider provider = createProvider(metaprops.getUrl());
		provider.setParserPool(samlParserPool());

		// Wrapping pairs the raw provider with the IdP extended metadata; idp.configure then
		// applies the remaining IdP options to the delegate itself.
		ExtendedMetadataDelegate metaProvider = new ExtendedMetadataDelegate(provider, samlIDPExtendedMetadata());

		idp.configure(metaProvider);

		return metaProvider;
	}

	/*
	 * Service Provider
	 */
	@Bean
	public ExtendedMetadata samlSPExtendedMetadata() {
		LOGGER.info("initializing : samlSPExtendedMetadata");

		SPProperties sp = samlProperties.getSp();
		ExtendedMetadata meta = new ExtendedMetadata();
		sp.configure(meta);

		return meta;
	}

	@Bean
	public MetadataProvider samlSPMetadataProvider() throws MetadataProviderException, ResourceException, IOException {

		LOGGER.info("initializing : samlSPMetadataProvider");

		SPProperties sp = samlProperties.getSp();
		MetadataProperties metaprops = sp.getMetadata();

		// Same construction as the IdP provider, but with the SP metadata location, SP extended
		// metadata and SP options.
		AbstractMetadataProvider provider = createProvider(metaprops.getUrl());
		provider.setParserPool(samlParserPool());

		ExtendedMetadataDelegate metaProvider = new ExtendedMetadataDelegate(provider, samlSPExtendedMetadata());

		sp.configure(metaProvider);

		return metaProvider;
	}




    /*
	 * internal stuff
     */

	private String resolvePath(String path) throws IOException {
		// Only a file: prefix counts as a URL; any other string, including one starting with a
		// slash, is appended to the config folder. Example: file:/etc/sp.xml gives /etc/sp.xml,
		// while sp.xml with config path /opt/conf gives /opt/conf/sp.xml.
		String finalPath = null;

		if (path.startsWith("file:")){
			LOGGER.trace("path {} use the file protocol ", path);
			finalPath = resolveUrlPath(path);
		}
		else{
			LOGGER.trace("path {} is a relative path", path);
			finalPath = resolveRelativePath(path);
		}

		return finalPath;
	}

	//take a relative path and return the absolute path as a file path
	private String  resolveRelativePath(String relativePath) throws IOException {

		StringBuilder pathBuilder = new StringBuilder();

		// The config folder may itself carry a protocol prefix, which is stripped first; the slash
		// check uses the raw folder string, whose ending is unchanged by that stripping.
		pathBuilder.append(resolveUrlPath(confFolder));

		if (! confFolder.endsWith("/")){
			pathBuilder.append("/");
		}

		pathBuilder.append(relativePath);

		return pathBuilder.toString();
	}

	//take a path chain beginning with a protocol (as in 'file:/etc/resource' or 'file://etc/resource'), and remove the protocol prefix.
	private String resolveUrlPath(String path) throws MalformedURLException {
		return path
			.replaceFirst("^(\\w+):(//)?", "");
	}


	//will resolve a keystore through given path (can be url, and relative to config-path)
	private Resource findKeystoreResource(String keystoreUrl) throws IOException {


		String finalPath = resolvePath(keystoreUrl);
		DefaultResourceLoader loader = new FileSystemResourceLoader();

		// The resolved path is turned back into a file: location so the loader reads it from the
		// file system, whichever form the configured value had.
		return loader.getResource("file:" + finalPath);

	}

	private AbstractMetadataProvider createProvider(String url) throws MetadataProviderException, ResourceException, IOException {

		LOGGER.debug("resolving resource {}", url);
		// startsWith http covers both http and https URLs; every other value, file: URLs included,
		// goes through resolvePath.
		boolean isHttp = url.startsWith("http");
		AbstractMetadataProvider provider = null;
		// A timer is created and recorded for every provider, whichever branch is taken, so
		// destroy can cancel it; the provider uses it to schedule its periodic refresh.
		Timer timer = new Timer();
		metadataTimers.add(timer);

		if(isHttp){

			LOGGER.debug("resource accessible by http(s)");

			// Metadata downloads use the default HTTP conf rather than the IdP's connection
			// settings, but still share the pooled connection manager.
			provider = new HTTPMetadataProvider(timer, baseSamlHttpClient(HttpClientConf.DEFAULT), url);

		}
		else{

			String path = resolvePath(url);

			LOGGER.debug("resource accessible by file path {}", path);

			org.opensaml.util.resource.Resource file = new FilesystemResource(path);
			// The resource-backed provider reads OpenSAML's own FilesystemResource, not a Spring
			// resource, and re-reads it on each refresh.
			provider = new ResourceBackedMetadataProvider(timer, file);

		}


		return provider;
	}
}
