/*
 * Starts the web application from src/main/webapp once per class in an embedded Jetty on a free
 * port, after loading the sample users into the application database, and then posts SOAP Ping
 * envelopes to the servlet over HTTP. Each test first constructs a TestXAIServer with a registry
 * profile. It then checks the status, challenge header or content type that post() leaves in
 * instance fields, along with the body it returns. Every test shares the one server and web app.
 * Two tests skip HTTP: one resolves the user of a proxy request, and one initialises XAI_Servlet
 * again from the running servlet's config.
 */
package com.norritec.xai.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.support.context.FrameworkSession;
import com.norritec.shared.common.Base64Encoder;
import com.norritec.xai.server.AuthenticationUtil;
import com.norritec.xai.server.TestXAIServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-service servlet's own authentication, with the web application (web.xml, jetty-env.xml,
 * realm) in an embedded Jetty. Each test switches the static registry to the profile it needs.
 */
public class XAIWSServletTest {

	/**
	 * Registry profiles handed to TestXAIServer. Under NO_CLASS, an unauthenticated request fails
	 * with a ClassNotFoundException naming NoSuchAuthentication.
	 */
	private static final String USER_PROFILE = "src/test/resources/auth/XAIParameterInfo-user.xml";
	private static final String NO_CLASS = "src/test/resources/auth/XAIParameterInfo-noclass.xml";
	/**
	 * Shared by PING and token(), which splices a security header in right after this opening tag.
	 */
	private static final String SOAP_START = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">";
	private static final String PING = SOAP_START
			+ "<SOAP-ENV:Body><ServerCommand><Command command=\"Ping\"/></ServerCommand></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	/**
	 * Fault code that the servlet answers, with status 400, when a UsernameToken is rejected.
	 */
	private static final String FAILED = "<faultcode>wsse:FailedAuthentication</faultcode>";

	/**
	 * Set once in startWebApp and used by every test; oUrl is swapped for the duration of
	 * secondInstanceAnswersXml.
	 */
	private static Server oServer;
	private static WebAppContext oWebApp;
	private static String oUrl;

	/**
	 * Filled by each post() call, so a test can check response metadata after the body has been
	 * read.
	 */
	private int oStatus;
	private String oChallenge;
	private String oContentType;

	@BeforeClass
	public static void startWebApp() throws Exception {
		Connection connection = (Connection) FrameworkSession.open(new RequestContext()).getHibernateSession();
		connection.createStatement().execute("RUNSCRIPT FROM 'src/main/webapp/WEB-INF/xai/samples/users.sql'");
		connection.commit();
		connection.close();

		int port;
		// Port 0 lets the OS pick a free port; the socket is closed again so that Jetty can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// jetty-env.xml sets the classic server URL on this port.
		System.setProperty("jetty.http.port", String.valueOf(port));
		oServer = new Server(port);
		// Gives the container a user realm, so that Basic credentials can yield a request
		// principal.
		oServer.addBean(new HashLoginService("XAI", "src/main/jetty/realm.properties"));
		oWebApp = new WebAppContext("src/main/webapp", "/xai");
		// Loads classes from the test classpath first, so the servlet sees the same static
		// registry that each test's TestXAIServer sets.
		oWebApp.setParentLoaderPriority(true);
		// EnvConfiguration and PlusConfiguration are what make Jetty read jetty-env.xml.
		oWebApp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		oServer.setHandler(oWebApp);
		oServer.start();
		oUrl = "http://localhost:" + port + "/xai/XAIWSServlet";
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		// Clears the port property so that it does not carry over into later test classes.
		oServer.stop();
		System.clearProperty("jetty.http.port");
	}

	/**
	 * Turns PING into an envelope with a WS-Security UsernameToken header; user and password are
	 * inserted as given, without XML escaping.
	 */
	private static String token(String pUser, String pPassword) {
		return SOAP_START + "<SOAP-ENV:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>" + pUser + "</wsse:Username><wsse:Password>" + pPassword
				+ "</wsse:Password></wsse:UsernameToken></wsse:Security></SOAP-ENV:Header>" + PING.substring(SOAP_START.length());
	}

	/** Posts the body as text/xml, with Basic credentials "user:password" if given. */
	private String post(String pBody, String pCredentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(oUrl).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml");
		if (pCredentials != null) {
			// For example, "SYSUSER:sysuser00" becomes "Basic " plus its Base64 form.
			connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(pCredentials));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(pBody.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request and waits for the reply.
		oStatus = connection.getResponseCode();
		oChallenge = connection.getHeaderField("WWW-Authenticate");
		oContentType = connection.getContentType();
		// For statuses of 400 and above, getInputStream throws, so the body is read from the error
		// stream instead.
		try (InputStream in = oStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A served Ping comes back with status 200 and the command echoed with id 1.
	 */
	private void assertServed(String pResponse) {
		assertEquals(pResponse, 200, oStatus);
		assertTrue(pResponse, pResponse.contains("<Command id=\"1\">Ping</Command>"));
	}

	@Test
	public void tokenUnderUserProfile() throws Exception {
		// Under the user profile, a known user passes with an empty password, and an unknown user
		// gets a 400 authentication fault.
		new TestXAIServer(USER_PROFILE);
		assertServed(post(token("SYSUSER", ""), null));

		String response = post(token("NOBODY", "x"), null);
		assertEquals(400, oStatus);
		assertTrue(response, response.contains(FAILED));
	}

	@Test
	public void tokenUnderFullProfilePingsTheClassicServer() throws Exception {
		// Under the shipped profile the password is checked: sysuser00 is served and a wrong one
		// is rejected.
		new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
		assertServed(post(token("SYSUSER", "sysuser00"), null));

		String response = post(token("SYSUSER", "wrong"), null);
		assertEquals(400, oStatus);
		assertTrue(response, response.contains(FAILED));
	}

	@Test
	public void noTokenTakesBasicCredentials() throws Exception {
		new TestXAIServer(USER_PROFILE);
		assertServed(post(PING, "SYSUSER:sysuser00"));

		String response = post(PING, "SYSUSER:wrong");
		// Without a token, a wrong Basic password gets 401 with a Basic challenge rather than a
		// SOAP fault.
		assertEquals(401, oStatus);
		assertEquals("Basic realm=\"SokEvo\"", oChallenge);
		assertTrue(response, response.contains("Invalid user name or password"));
	}

	@Test
	public void secondInstanceAnswersXml() throws Exception {
		new TestXAIServer(USER_PROFILE);
		// Maps a second servlet instance on its own path. The finally block restores oUrl so that
		// later tests reach the original mapping.
		oWebApp.addServlet(XAIWSServlet.class, "/SecondWSServlet");
		String url = oUrl;
		oUrl = url.replace("XAIWSServlet", "SecondWSServlet");
		try {
			assertServed(post(PING, "SYSUSER:sysuser00"));
			assertEquals("text/xml;charset=utf-8", oContentType);
		} finally {
			oUrl = url;
		}
	}

	@Test
	public void bodyThatIsNotXml() throws Exception {
		new TestXAIServer(USER_PROFILE);
		// Sent with no credentials; the unparseable body alone yields a client fault.
		String response = post("not xml", null);
		assertEquals(400, oStatus);
		assertTrue(response, response.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
	}

	@Test
	public void authenticationClassOfTheRegistry() throws Exception {
		new TestXAIServer(NO_CLASS);
		// With no credentials, the registry's authentication class has to be loaded, and the
		// failure comes back as a 500 server fault.
		String response = post(PING, null);
		assertEquals(500, oStatus);
		assertTrue(response, response.contains("<faultcode>SOAP-ENV:Server</faultcode>"));
		assertTrue(response, response.contains("ClassNotFoundException: com.norritec.xai.server.NoSuchAuthentication"));

		// Not enforced: the container's principal is taken without a check.
		assertServed(post(PING, "SYSUSER:sysuser00"));
	}

	/** The request's user: a validated XAIUser header, else the token's user, else the Basic header's. */
	@Test
	public void userOfTheRequest() throws Exception {
		// The header user wins only when the validation string matches it; "OTHER" paired with
		// CLERK's string falls back to the token's user; with neither, the Basic user is taken.
		String validation = UserValidation.getValidationString("CLERK", "CLERK".hashCode() + 1);
		assertEquals("CLERK", user("CLERK", validation, token("SYSUSER", ""), null));
		assertEquals("SYSUSER", user("OTHER", validation, token("SYSUSER", ""), null));
		assertEquals("BASIC", user(null, null, PING, "BASIC:pw"));
	}

	/**
	 * The proxy answers getHeader from the map, returns the body for any getAttribute, and returns
	 * null for everything else, so the request context reads the body from a request attribute.
	 */
	private static String user(String pUser, String pValidation, String pBody, String pCredentials) {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put(UserValidation.USER_HEADER, pUser);
		headers.put(UserValidation.VALIDATION_HEADER, pValidation);
		headers.put("Authorization", pCredentials == null ? null : "Basic " + Base64Encoder.encode(pCredentials));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(XAIWSServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getHeader")
						? headers.get(args[0]) : method.getName().equals("getAttribute") ? pBody : null);
		ServletEnvRequestContext context = new ServletEnvRequestContext();
		context.setRequest(request);
		return context.getUser();
	}

	@Test
	public void resetServerContextStartsTheServerAgain() throws Exception {
		// Taking the running servlet's config gives init() the init parameters from web.xml.
		ServletConfig config = oWebApp.getServletHandler().getServlet("XAI_Servlet").getServlet().getServletConfig();
		new TestXAIServer(USER_PROFILE);
		new XAI_Servlet().init(config);
		assertTrue(AuthenticationUtil.enforceSOAPAuthentication());

		// After the reset, the next init builds the server context again instead of keeping the
		// one set up under USER_PROFILE, and SOAP authentication is then no longer enforced.
		XAI_Servlet.resetServerContext();
		new XAI_Servlet().init(config);
		assertFalse(AuthenticationUtil.enforceSOAPAuthentication());
	}
}
