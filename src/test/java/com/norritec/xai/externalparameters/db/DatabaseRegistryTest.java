/*
 * Checks a server whose registry is kept in database tables. The server starts and answers
 * requests, and it reports its registry through the Info command. It takes message texts from a
 * message table, and it reloads one service after that service's row changes. A parameter object
 * is also built from a second parameter info file. Each test starts its own TestXAIServer, while
 * the in-memory database outlives single connections, so rows a test writes stay visible until it
 * removes them. Static state the tests change, the message texts and the xai.db.url system
 * property, is reset after each test.
 */
package com.norritec.xai.externalparameters.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.server.TestXAIServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The server started from a database registry: src/test/resources/db/XAIParameterInfo.xml names
 * an H2 database whose URL loads the DDL and the rows of registry.sql.
 */
public class DatabaseRegistryTest {

	private static final String PARAMETER_INFO = "src/test/resources/db/XAIParameterInfo.xml";
	/**
	 * This names the same in-memory database the registry uses, so rows written through this URL
	 * are seen by the server. DB_CLOSE_DELAY=-1 keeps H2 from dropping the database when its last
	 * connection closes, and INIT runs the DDL script when a connection opens.
	 */
	private static final String DB_URL = "jdbc:h2:mem:xaidb;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";

	@After
	public void restoreDefaults() {
		// Message texts are static, so loading none here restores the default texts after a test
		// has read the database's texts.
		XAI_Message.init(Collections.emptyIterator());
		System.clearProperty("xai.db.url");
	}

	@Test
	public void serverStartsFromTheTablesAndServesARequest() throws Exception {
		TestXAIServer server = new TestXAIServer(PARAMETER_INFO);
		assertEquals("<ServerCommand>\n<Command id=\"1\">Ping</Command></ServerCommand>\n",
			server.serve("<ServerCommand><Command command=\"Ping\"/></ServerCommand>"));

		String registry = server.serve("<ServerCommand><Command command=\"Info\" arg1=\"REGISTRY\"/></ServerCommand>");
		// For a database source, Info REGISTRY lists the registry's items. The HTTP basic password
		// is shown as "*", and the assertion after the loop checks that its stored value is absent
		// from the response.
		for (String item : new String[] {"object=\"com.norritec.xai.server.ServerCommandAdapter\"", "type=\"currency\"",
				"uri=\"urn:schemas-xmlsoap-org:envelope\"", "providerURL=\"ldap://127.0.0.1:10389\"",
				"jdbcURL=\"jdbc:h2:mem:xaidb;MODE=Oracle\"", "value=\"DefaultJDBCConnection\"",
				"<Object Id=\"HTTPBasicAuthPassword\" value=\"*\""}) {
			assertTrue(item, registry.contains(item));
		}
		assertFalse(registry.contains("secret00"));
	}

	/**
	 * Option XSDR names the XSL directory, apart from the schema directory of SCDR.
	 */
	@Test
	public void serviceXSLComesFromTheXSLDirectoryOption() throws Exception {
		TestXAIServer server = new TestXAIServer(PARAMETER_INFO);
		assertEquals("<Copied>\n<Command id=\"1\">Ping</Command></Copied>\n",
			server.serve("<Copied><Command command=\"Ping\"/></Copied>"));
	}

	/**
	 * The texts are read through the connection MSGS: enciphered password, table owner XAIOWN.
	 */
	@Test
	public void messageTextsComeFromTheMessageTableInTheServerLanguage() throws Exception {
		TestXAIServer server = new TestXAIServer(PARAMETER_INFO);
		String request = "<SwitchedOff><Command command=\"Ping\"/></SwitchedOff>";
		// The service is inactive, so the response carries the not-active text, read here from the
		// message table in the server's language. A plain registry refresh keeps that text.
		assertTrue(server.serve(request).contains("<ResponseText>Le service SwitchedOff est inactif</ResponseText>"));
		server.serve("<ServerCommand><Command command=\"Refresh\" arg1=\"REGISTRY\"/></ServerCommand>");
		assertTrue(server.serve(request).contains("<ResponseText>Le service SwitchedOff est inactif</ResponseText>"));
		// A registry without a connection for the texts brings back the default texts.
		server.serve("<ServerCommand><Command command=\"Refresh\" arg1=\"REGISTRY\" arg2=\"src/test/resources/admin/XAIParameterInfo.xml\"/></ServerCommand>");
		assertFalse(new XAI_Message(1010, "X").getMessageText().contains("inactif"));

		// A server started from the shipped registry also leaves the default texts in place.
		new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
		assertFalse(new XAI_Message(1010, "X").getMessageText().contains("inactif"));
	}

	@Test
	public void refreshServiceReloadsTheInboundServices() throws Exception {
		try (Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
			 Statement stmt = conn.createStatement()) {
			// ACTIVE_SW 'N' makes the new service inactive, so the first request answers with code
			// 1010.
			stmt.execute("insert into CI_XAI_IN_SVC (XAI_IN_SVC_ID, XAI_IN_SVC_NAME, XAI_ADAPTER_ID, ACTIVE_SW, SVC_NAME)"
				+ " values ('SVC9', 'Toggled', 'ServerCommand', 'N', '@XAI_SERVER@')");
			TestXAIServer server = new TestXAIServer(PARAMETER_INFO);
			String request = "<Toggled><Command command=\"Ping\"/></Toggled>";
			assertTrue(server.serve(request).contains("<ResponseCode>1010</ResponseCode>"));

			stmt.execute("update CI_XAI_IN_SVC set ACTIVE_SW = 'Y' where XAI_IN_SVC_ID = 'SVC9'");
			// Refresh SERVICE with the service name reloads that one service from its updated row,
			// after which the Ping is echoed.
			server.serve("<ServerCommand><Command command=\"Refresh\" arg1=\"SERVICE\" arg2=\"Toggled\"/></ServerCommand>");
			assertEquals("<Toggled>\n<Command id=\"1\">Ping</Command></Toggled>\n", server.serve(request));
			// The database outlives the test, so the row is removed to keep other tests'
			// registries unchanged.
			stmt.execute("delete from CI_XAI_IN_SVC where XAI_IN_SVC_ID = 'SVC9'");
		}
	}

	/**
	 * Source type CORDAPTIX reads the application database through a framework session.
	 */
	@Test
	public void corDaptixSourceReadsTheApplicationDatabase() throws Exception {
		// This sets up a second database, xaicdx, whose INIT also runs registry.sql. The doubled
		// backslash yields the "\;" that H2 needs between INIT commands in a URL. restoreDefaults
		// clears the property.
		System.setProperty("xai.db.url", DB_URL.replace("xaidb", "xaicdx") + "\\;RUNSCRIPT FROM 'src/test/resources/db/registry.sql'");
		IExternalParameters parms = ExternalParameterFactory.createExternalParameterObject("src/test/resources/db/CorDaptixParameterInfo.xml");
		assertEquals("yes", parms.getListParameterItem("Services", "ServerCommand").getParameterValue("active"));
		assertEquals("com.norritec.xai.server.ServerCommandAdapter",
			parms.getListParameterItem("Adapters", "ServerCommand").getParameterValue("object"));
		// This source gives services and adapters but no DefaultJDBCConnection item.
		assertNull(parms.getListParameterItem("JDBCConnections", "DefaultJDBCConnection"));
	}
}
