/*
 * Sends the server's admin commands as ServerCommand requests and checks their echo, their result
 * and the lines they write to the server log. Each test gets a fresh server from the admin
 * registry. Some tests build a RequestServerUtil on the server's ServerContext to put a schema
 * into the cache, so the logged cache counts are known in advance. TraceTest also uses the static
 * command helper and both registry paths.
 */
package com.norritec.xai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The admin commands of XAIServer.executeAdminCommand, each sent as a ServerCommand request, against
 * the registry of src/test/resources/admin.
 */
public class AdminCommandTest {

	static final String PARAMETER_INFO = "src/test/resources/admin/XAIParameterInfo.xml";
	static final String FULL_PARAMETER_INFO = "src/test/resources/admin/FullParameterInfo.xml";

	private TestXAIServer oServer;

	@Before
	public void startServer() throws Exception {
		oServer = new TestXAIServer(PARAMETER_INFO);
	}

	/**
	 * Wraps the given attributes in one Command element of a ServerCommand request and returns the
	 * response text.
	 */
	static String command(TestXAIServer pServer, String pAttributes) throws Exception {
		return pServer.serve("<ServerCommand><Command " + pAttributes + "/></ServerCommand>");
	}

	private String command(String pAttributes) throws Exception {
		return command(oServer, pAttributes);
	}

	private ServerContext context() {
		// The test server holds its context as an Object, and these tests need the ServerContext
		// behind it for the schema cache and the service contexts.
		return (ServerContext) oServer.context;
	}

	@Test
	public void schemaDirectoryGivesTheSchemaDirOption() throws Exception {
		String response = command("command=\"SchemaDirectory\"");
		assertTrue(response, response.contains("<Command id=\"1\">SchemaDirectory</Command>"));
		assertTrue(response, response.contains("<SchemaDirectory location=\"src/test/resources/admin\" />"));
	}

	@Test
	public void refreshRegistryReloadsFromTheGivenParameterInfoAndThenFromTheServers() throws Exception {
		// arg2 names another parameter info whose schema directory is "target", which shows that
		// the new registry is in use.
		command("command=\"Refresh\" arg1=\"REGISTRY\" arg2=\"" + FULL_PARAMETER_INFO + "\"");
		assertTrue(command("command=\"SchemaDirectory\"").contains("location=\"target\""));
		assertTrue(oServer.logText(), oServer.logText().contains("Registry refresh completed successfully."));

		// Without arg2, the refresh reads the parameter info the server was started from.
		command("command=\"Refresh\" arg1=\"REGISTRY\"");
		assertTrue(command("command=\"SchemaDirectory\"").contains("location=\"src/test/resources/admin\""));

		// A missing file makes the refresh fail, and the failure is logged. The response still
		// echoes the command, and the previous registry stays in use.
		String response = command("command=\"Refresh\" arg1=\"REGISTRY\" arg2=\"target/NoSuchInfo.xml\"");
		assertTrue(response, response.contains("<Command id=\"1\">Refresh REGISTRY target/NoSuchInfo.xml</Command>"));
		assertTrue(oServer.logText(), oServer.logText().contains("Registry refresh failed: "));
		assertTrue(command("command=\"SchemaDirectory\"").contains("location=\"src/test/resources/admin\""));
	}

	@Test
	public void refreshSchemaDropsOneCachedSchemaOrAll() throws Exception {
		ServiceContext service = context().getServerUtil().getServiceContext("SchemaCommand");
		RequestServerUtil requestUtil =
			new RequestServerUtil(context(), context().getServerUtil(), service, new ServerRequestContext(), null);
		// Loading the request schema puts Command.xsd into the cache, so the full refresh counts
		// 1.
		assertNotNull(requestUtil.getRequestSchema(service));
		command("command=\"Refresh\" arg1=\"SCHEMA\"");
		assertTrue(oServer.logText(), oServer.logText().contains("Schema cache refreshed. 1 schemas were in cache"));

		requestUtil.getRequestSchema(service);
		// arg2 gives only the file name, while the cache key is the path under the schema
		// directory. That entry is gone afterwards, so the next full refresh counts 0.
		command("command=\"Refresh\" arg1=\"SCHEMA\" arg2=\"Command.xsd\"");
		assertNull(context().getSchemaCacheManager().getObject("src/test/resources/admin/Command.xsd"));
		command("command=\"Refresh\" arg1=\"SCHEMA\"");
		assertTrue(oServer.logText(), oServer.logText().contains("Schema cache refreshed. 0 schemas were in cache"));
	}

	@Test
	public void refreshXslDropsOneCachedXslOrAll() throws Exception {
		String request = "<SchemaCommand><Command command=\"Ping\"/></SchemaCommand>";
		// Serving SchemaCommand runs its XSL, which leaves one file in the XSL cache.
		assertTrue(oServer.serve(request).contains("<Command id=\"1\">Ping</Command>"));
		command("command=\"Refresh\" arg1=\"XSL\"");
		assertTrue(oServer.logText(), oServer.logText().contains("XSL cache refreshed. 1 files were in cache."));

		oServer.serve(request);
		// Dropping Copy.xsl by name empties the cache, so the following full refresh counts 0.
		command("command=\"Refresh\" arg1=\"XSL\" arg2=\"Copy.xsl\"");
		command("command=\"Refresh\" arg1=\"XSL\"");
		assertTrue(oServer.logText(), oServer.logText().contains("XSL cache refreshed. 0 files were in cache."));
	}

	@Test
	public void refreshCodeTableDescGoesToTheCorDaptixAdapter() throws Exception {
		// CODETABLEDESC is passed to the adapter named in the log line, whose code table
		// description cache holds nothing here.
		String response = command("command=\"Refresh\" arg1=\"CODETABLEDESC\"");
		assertTrue(response, response.contains("<Command id=\"1\">Refresh CODETABLEDESC</Command></ServerCommand>"));
		assertTrue(oServer.logText(),
			oServer.logText().contains("BusinessAdaptor CodeTableDescription cache refreshed.0 code tables were in cache."));
	}

	@Test
	public void refreshCodeTableDescWithoutCorDaptixAdapterIsLogged() throws Exception {
		// The full registry does not list that adapter, so the refresh only logs the problem.
		TestXAIServer server = new TestXAIServer(FULL_PARAMETER_INFO);
		command(server, "command=\"Refresh\" arg1=\"CODETABLEDESC\"");
		assertTrue(server.logText(), server.logText().contains(
			"Problems refreshing code table descriptions: Adapter CorDaptix is not listed in the registry"));
	}

	@Test
	public void infoServiceGivesTheRequestSchemaFileOrExistNo() throws Exception {
		// ServiceInfo gives the request schema path under the schema directory, "null" for a
		// service with no request schema, and exist="no" for an unknown name. Its attribute list
		// contains a line break, which the expected texts copy.
		String response = command("command=\"Info\" arg1=\"SERVICE\" arg2=\"SchemaCommand\"");
		assertTrue(response, response.contains(
			"<ServiceInfo name=\"SchemaCommand\" \n requestSchema=\"src/test/resources/admin/Command.xsd\" />"));
		response = command("command=\"Info\" arg1=\"SERVICE\" arg2=\"ServerCommand\"");
		assertTrue(response, response.contains("<ServiceInfo name=\"ServerCommand\" \n requestSchema=\"null\" />"));

		response = command("command=\"Info\" arg1=\"SERVICE\" arg2=\"NoSuchService\"");
		assertTrue(response, response.contains("<ServiceInfo name=\"NoSuchService\" \n exist=\"no\" />"));
	}

	@Test
	public void infoFormatsListsTheRegistryFormats() throws Exception {
		String response = command("command=\"Info\" arg1=\"FORMATS\"");
		assertTrue(response, response.contains("<Format name=\"ShortDate\" type=\"date\" format=\"dd/MM/yyyy\" />"));
		assertTrue(response, response.contains("<Format name=\"Amount\" type=\"currency\" format=\"#,##0.00\" />"));
	}

	@Test
	public void infoRegistryFromTheXmlSourceIsEmpty() throws Exception {
		// A registry read from an XML file gives an empty CommandResult, whereas a database
		// registry lists its items.
		String response = command("command=\"Info\" arg1=\"REGISTRY\"");
		assertTrue(response, response.contains("<Command id=\"1\">Info REGISTRY</Command><CommandResult>\n</CommandResult>"));
	}

	@Test
	public void unknownArgumentsGiveTheEchoAlone() throws Exception {
		// An unknown argument is echoed with no result, and it is still logged as accepted.
		String response = command("command=\"Refresh\" arg1=\"EVERYTHING\"");
		assertEquals("<ServerCommand>\n<Command id=\"1\">Refresh EVERYTHING</Command></ServerCommand>\n", response);
		response = command("command=\"Info\" arg1=\"EVERYTHING\"");
		assertTrue(response, response.contains("<Command id=\"1\">Info EVERYTHING</Command><CommandResult>\n</CommandResult>"));
		assertTrue(oServer.logText(), oServer.logText().contains("Command Refresh EVERYTHING accepted."));
	}
}
