/*
 * Serves requests through a test server built on the shipped registry and checks how the business
 * adaptor answers: the default action of a business object service, business services and service
 * scripts, a namespace kept on the response, and failures. A logging handler is added to the
 * service dispatcher factory's logger before each test and removed after it. This lets a test
 * count the upload-exception messages the dispatcher writes. One test replaces the per-test server
 * with a server built on another registry.
 */
package com.norritec.xai.adapters.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.serviceclient.ServiceDispatcherFactory;
import com.norritec.xai.server.TestXAIServer;
import com.norritec.xai.servlet.ServletEnvRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Services of the shipped registry run by the CorDaptix adapter (BusinessAdaptor): Account
 * (F1BO, service transactionType "read", postErrorSw Y), AccountFinder (F1BS), AccountScript (F1SC).
 */
public class BusinessAdaptorTest {

	/**
	 * Start of every failed response, status F with response code 1001; tests use startsWith
	 * because the text after it varies.
	 */
	private static final String FAILED = "<ResponseStatus>F</ResponseStatus>\n<ResponseCode>1001</ResponseCode>";

	private TestXAIServer xai;
	/**
	 * JUnit 4 builds a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> dispatcherLog = new ArrayList<String>();
	private final Logger dispatcherLogger = Logger.getLogger(ServiceDispatcherFactory.class.getName());
	/**
	 * Keeps only the message of each log record; flush and close have nothing to release.
	 */
	private final Handler dispatcherHandler = new Handler() {
		public void publish(LogRecord pRecord) {
			dispatcherLog.add(pRecord.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void start() throws Exception {
		xai = new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
		dispatcherLogger.addHandler(dispatcherHandler);
	}

	@After
	public void stop() {
		// Logger.getLogger returns one shared logger per name, so without this removal the
		// handlers of earlier test instances would stay attached and keep filling their lists.
		dispatcherLogger.removeHandler(dispatcherHandler);
	}

	@Test
	public void businessObjectTakesTheRequestActionElseTheServiceDefault() throws Exception {
		// The service's "read" is upper-cased; the request's is passed as written and maps to no action.
		assertEquals("\n<Account>\n  <accountId>1</accountId>\n</Account>\n",
				xai.serve("<Account><accountId>1</accountId></Account>"));
		assertTrue(xai.serve("<Account transactionType=\"read\"/>").startsWith(FAILED));
		// The log text is also the assertion message, so a failure shows what was logged.
		assertTrue(xai.logText(), xai.logText().contains("Invalid business object action: 'read'"));
	}

	@Test
	public void unsupportedSchemaTypeAnswersItsTextOnce() throws Exception {
		// Swaps in a server on the admin registry, which has a schema type the adaptor cannot
		// handle; the response text must follow the failure status directly.
		xai = new TestXAIServer("src/test/resources/admin/XAIParameterInfo.xml");
		assertTrue(xai.serve("<UnknownSchemaType/>").startsWith(FAILED
				+ "\n<ResponseText>XAI error: Schema Type is not supported by the Business Adaptor.</ResponseText>"));
	}

	@Test
	public void businessServiceAndServiceScript() throws Exception {
		assertEquals("\n<AccountFinder>\n  <name>Smith</name>\n</AccountFinder>\n",
				xai.serve("<AccountFinder><name>Smith</name></AccountFinder>"));
		assertEquals("\n<AccountScript>\n  <input>x</input>\n</AccountScript>\n",
				xai.serve("<AccountScript><input>x</input></AccountScript>"));
	}

	@Test
	public void targetNamespaceComesBackOnTheResponse() throws Exception {
		// The request's default namespace and its transactionType attribute both come back on the
		// response element inside the SOAP body.
		String response = xai.serve("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\"><SOAP-ENV:Body>"
				+ "<Account xmlns=\"urn:account\" transactionType=\"READ\"><accountId>1</accountId></Account></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		assertTrue(response, response.contains("<SOAP-ENV:Body >\n\n<Account xmlns=\"urn:account\" transactionType=\"READ\">\n  <accountId>1</accountId>\n</Account>"));
	}

	@Test
	public void failureIsPostedAsUploadExceptionUnlessFromUploadStaging() throws Exception {
		// MOVE is no business object action, so the request fails and the dispatcher logs exactly
		// one upload exception naming the inbound service Account.
		xai.serve("<Account transactionType=\"MOVE\"/>");
		assertEquals(1, dispatcherLog.size());
		assertTrue(dispatcherLog.get(0), dispatcherLog.get(0).startsWith("XAI upload exception recorded: "));
		assertTrue(dispatcherLog.get(0), dispatcherLog.get(0).contains("xaiInServiceId=Account"));

		// The same failing request, sent through a context that carries an upload staging id, is
		// answered as a failure, but the count stays at one: no upload exception is logged.
		String response = xai.server.serveRequest(xai.context, new ServletEnvRequestContext() {
			public String getRequestInfoString() {
				return "test";
			}

			public String getUser() {
				return "SYSUSER";
			}

			public String getRequestXML() {
				return "<Account transactionType=\"MOVE\"/>";
			}

			public String getUploadStagingId() {
				return "1";
			}

			public String getReplyToMessageId() {
				return null;
			}
		}).getResponseString();
		assertTrue(response, response.startsWith(FAILED));
		assertEquals(1, dispatcherLog.size());

		// Running in the MPL, the server posts no upload exception.
		xai.server.setRunningMode(true);
		// The finally puts the mode back even if the assertion throws, so the server is left as it
		// was.
		try {
			assertTrue(xai.serve("<Account transactionType=\"MOVE\"/>").startsWith(FAILED));
		} finally {
			xai.server.setRunningMode(false);
		}
		assertEquals(1, dispatcherLog.size());
	}
}
