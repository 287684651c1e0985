/*
 * Checks services of the shipped registry that transform the request and the response with XSL
 * around the adapter. It also checks the 1026 answer when a stylesheet fails, and the schemas that
 * RequestServerUtil loads for a service.
 */
package com.norritec.xai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norritec.xai.schema.ISchemaNode;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The services of the shipped registry with schemas and XSL (src/main/webapp/WEB-INF/xai/schemas):
 * the request and response XSL around the adapter, a failing stylesheet, and the schemas a service
 * loads through RequestServerUtil.
 */
public class ServiceXSLTest {

	private TestXAIServer oServer;

	@Before
	public void startServer() throws Exception {
		oServer = new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
	}

	/**
	 * Builds a RequestServerUtil for the named service on the server's context, with a new request
	 * context.
	 */
	private RequestServerUtil requestUtil(String pServiceName) throws Exception {
		ServerContext context = (ServerContext) oServer.context;
		return new RequestServerUtil(context, context.getServerUtil(),
			context.getServerUtil().getServiceContext(pServiceName), new ServerRequestContext(), null);
	}

	@Test
	public void transformedRequestReachesTheAdapterAndTransformedResponseComesBack() throws Exception {
		// The request XSL turns XSLPing into a Ping command, and the log shows the adapter
		// accepted it. The response XSL then produces the XSLPingResponse form.
		assertEquals("<XSLPingResponse><Pinged id=\"1\" command=\"Ping\"/></XSLPingResponse>", oServer.serve("<XSLPing/>"));
		assertTrue(oServer.logText(), oServer.logText().contains("Command Ping accepted."));
	}

	@Test
	public void failingStylesheetAnswers1026() throws Exception {
		// A failing request stylesheet or response stylesheet answers 1026, and the text names
		// which side failed.
		String response = oServer.serve("<XSLFail/>");
		assertTrue(response, response.contains("<ResponseCode>1026</ResponseCode>"));
		assertTrue(response, response.contains("The request XSL transformation failed: "));
		response = oServer.serve("<XSLFailResponse/>");
		assertTrue(response, response.contains("<ResponseCode>1026</ResponseCode>"));
		assertTrue(response, response.contains("The response XSL transformation failed: "));
	}

	@Test
	public void serviceSchemasLoadThroughRequestServerUtilOnceFromTheCache() throws Exception {
		RequestServerUtil util = requestUtil("XSLPing");
		ISchemaNode request = util.getRequestSchema().getRootElement();
		assertEquals("XSLPing", request.getName());
		assertEquals("empty", request.getAttributeValue("@contentType"));
		assertEquals(Node.ATTRIBUTE_NODE, request.getFirstChild().getNodeType());
		assertEquals("1", request.getChild("version").getAttributeValue("@defaultValue"));

		ISchemaNode pinged = util.getResponseSchema().getRootElement().getFirstChild();
		// Full names join the ancestors' names with ".". Size "0" marks an unbounded element, as
		// in the schema tests.
		assertEquals("XSLPingResponse.Pinged", pinged.getFullName());
		assertEquals("0", pinged.getAttributeValue("size"));
		assertEquals("yes", pinged.getChild("command").getAttributeValue("@required"));
		// A second call returns the same schema object, from the cache.
		assertSame(util.getResponseSchema(), util.getResponseSchema());
	}

	@Test
	public void schemaNotGivenOrNotReadGivesNullAndTheError() throws Exception {
		RequestServerUtil util = requestUtil("ServerCommand");
		// ServerCommand names no schemas, so each getter returns null and leaves its own error in
		// getError: 1018 for the request and 1019 for the response.
		assertNull(util.getRequestSchema());
		assertEquals(1018, util.getError().getMessageNumber());
		assertNull(util.getResponseSchema());
		assertEquals(1019, util.getError().getMessageNumber());

		((ServerContext) oServer.context).setSchemaDir("target/no-schemas");
		util = requestUtil("XSLPing");
		assertNull(util.getRequestSchema());
		assertEquals(1018, util.getError().getMessageNumber());
	}
}
