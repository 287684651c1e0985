/*
 * Serves requests through the shipped registry in each envelope it recognises, and checks the
 * faults for requests that no service can take or run. One test uses a registry that sends faults
 * as HTTP 500, where serve throws XAISoapFault instead of returning the fault text. Another test
 * checks that XAI_File_Write keeps one writer per file.
 */
package com.norritec.xai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norritec.xai.common.XAISoapFault;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests served by the shipped registry, as the servlets hand them to the server.
 */
public class ServeRequestTest {

	private static final String PING = "<ServerCommand><Command command=\"Ping\"/></ServerCommand>";
	private static final String SOAP_START = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">";

	private TestXAIServer xai;

	@Before
	public void start() throws Exception {
		xai = new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
	}

	/**
	 * Builds a SOAP request from optional header text and the given body.
	 */
	private static String soap(String pHeader, String pBody) {
		return SOAP_START + pHeader + "<SOAP-ENV:Body>" + pBody + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	@Test
	public void pingInEachEnvelope() throws Exception {
		assertEquals("<ServerCommand>\n<Command id=\"1\">Ping</Command></ServerCommand>\n", xai.serve(PING));

		// The header is copied into the response with &amp; still escaped.
		String response = xai.serve(soap("<SOAP-ENV:Header><CorrelationId>c&amp;1</CorrelationId></SOAP-ENV:Header>", PING));
		assertTrue(response, response.contains("<SOAP-ENV:Header>\n<CorrelationId>c&amp;1</CorrelationId>\n</SOAP-ENV:Header>"));
		assertTrue(response, response.contains("<SOAP-ENV:Body >\n<ServerCommand>\n<Command id=\"1\">Ping</Command>"));

		// In another envelope, a root carrying MessageId wraps the request and is copied into the
		// response.
		response = xai.serve("<SiebelMessage MessageId=\"7\">" + PING + "</SiebelMessage>");
		assertTrue(response, response.contains("<SiebelMessage MessageId=\"7\""));
		assertTrue(response, response.contains("<Command id=\"1\">Ping</Command>"));
	}

	private static void assertFault(String pResponse, int pNumber, String pText) {
		assertTrue(pResponse, pResponse.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
		assertTrue(pResponse, pResponse.contains("<ResponseCode>" + pNumber + "</ResponseCode>"));
		assertTrue(pResponse, pResponse.contains(pText));
	}

	@Test
	public void requestsThatNoServiceTakes() throws Exception {
		// Each failure maps to its own code: 1006 for text that is not XML, 1028 for an unknown
		// bare root, 1001 for an unknown service in a SOAP body, 1007 for a missing Body and 1008
		// for an empty Body.
		assertFault(xai.serve("not xml"), 1006, "The request is not a valid XML document");
		assertFault(xai.serve("<NoSuchService/>"), 1028, "No envelope handler identifies the request");
		assertFault(xai.serve(soap("", "<NoSuchService/>")), 1001, "Service NoSuchService is not defined");
		assertFault(xai.serve(SOAP_START + "</SOAP-ENV:Envelope>"), 1007, "no Body");
		assertFault(xai.serve(soap("", "")), 1008, "Body is empty");
	}

	@Test
	public void servicesThatCannotRun() throws Exception {
		// The Default envelope answers the fault without an envelope.
		String response = xai.serve("<InactiveCommand/>");
		assertTrue(response, response.startsWith("<ResponseStatus>F</ResponseStatus>\n<ResponseCode>1010</ResponseCode>"));
		assertTrue(response, response.contains("Service InactiveCommand is not active"));
		// A service whose adapter the registry does not list gives code 1012.
		assertFault(xai.serve(soap("", "<UnlistedAdapterCommand/>")), 1012, "Adapter NoSuchAdapter is not listed");
	}

	@Test
	public void faultIsThrownWhenSentAsHttp500() throws Exception {
		// This registry sends faults as HTTP 500, so serve throws an XAISoapFault that carries the
		// fault text.
		TestXAIServer xai500 = new TestXAIServer("src/test/resources/server/XAIParameterInfo.xml");
		// PlainInactiveCommand leaves out uploadServiceId and postErrorSw, as a service of an XML registry may.
		for (String service : new String[] { "InactiveCommand", "PlainInactiveCommand" }) {
			try {
				xai500.serve(soap("", "<" + service + "/>"));
				fail("no fault");
			} catch (XAISoapFault e) {
				assertFault(e.getReponseXML(), 1010, "Service " + service + " is not active");
			}
		}
		try {
			// A request that no envelope handler takes is also thrown, with code 1028.
			xai500.serve("<NoSuchService/>");
			fail("no fault");
		} catch (XAISoapFault e) {
			assertFault(e.getReponseXML(), 1028, "No envelope handler");
		}
	}

	@Test
	public void fileWriterIsSharedPerFile() throws Exception {
		java.io.File file = java.io.File.createTempFile("xai", ".txt");
		file.deleteOnExit();
		XAI_File_Write writer = XAI_File_Write.getWriter(file.getPath());
		// Writers are kept per file, so the relative path and the absolute path return the same
		// instance.
		assertTrue(writer == XAI_File_Write.getWriter(file.getAbsolutePath()));
		// write returns null on success, and both writes append to the file, giving "ab".
		assertEquals(null, writer.write("a"));
		assertEquals(null, XAI_File_Write.getWriter(file.getPath()).write("b"));
		assertEquals("ab", new String(java.nio.file.Files.readAllBytes(file.toPath())));
		// A path below a regular file cannot be opened, so that writer reports that it is not ok.
		assertFalse(XAI_File_Write.getWriter(file.getPath() + "/x").isOk());
	}
}
