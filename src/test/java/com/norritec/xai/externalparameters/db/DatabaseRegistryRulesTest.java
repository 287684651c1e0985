/*
 * Builds the registry from rows inserted into an in-memory H2 database whose CI_XAI_ tables a DDL
 * script creates on connect. Checks how row values are mapped, dropped or filled with variables on
 * their way into registry parameters. Each test passes its rows to build, which inserts them and
 * hands the open connection, with a parameter info made by parmInfo, to the database registry
 * factory. The connection is opened before and closed after each test; an H2 in-memory database
 * lasts only while a connection to it is open.
 */
package com.norritec.xai.externalparameters.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.externalparameters.IUpdatableExternalParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules by which CorDaptixDBExtParmsFactory turns the rows of the CI_XAI_ tables into the
 * registry: flag and switch mapping, parameter variables, the default JDBC connection.
 */
public class DatabaseRegistryRulesTest {

	/**
	 * INIT runs the DDL script from the classpath on each new connection, so the tables exist
	 * before any insert; parmInfo gives the registry this same URL as jdbcURL.
	 */
	private static final String URL = "jdbc:h2:mem:xairules;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";

	private Connection oConn;

	@Before
	public void openDatabase() throws Exception {
		oConn = DriverManager.getConnection(URL, "sa", "");
	}

	@After
	public void dropDatabase() throws Exception {
		oConn.close();
	}

	/**
	 * Each string is the rest of an insert after "insert into": table, optional column list and
	 * values.
	 */
	private IExternalParameters build(IExternalParameters pParmInfo, String... pInserts) throws Exception {
		try (Statement stmt = oConn.createStatement()) {
			for (String insert : pInserts) {
				stmt.execute("insert into " + insert);
			}
		}
		// The registry is read from the same connection the rows were just inserted into.
		return new CorDaptixDBExtParmsFactory().buildExternalParametersObject(oConn, pParmInfo);
	}

	/**
	 * pVariables come in pairs of name and value; each pair becomes a ParameterVariables item,
	 * keyed by its name, with one value parameter.
	 */
	private static IUpdatableExternalParameters parmInfo(String pType, String... pVariables) {
		IUpdatableExternalParameters parmInfo = ExternalParameterFactory.createUpdatableExternalParameterObject();
		parmInfo.setParameter("type", pType);
		parmInfo.setParameter("jdbcURL", URL);
		parmInfo.setParameter("databaseUser", "sa");
		// The password is given in plain text; the default-connection test reads it back through
		// PasswordCiphering.decipher.
		parmInfo.setParameter("databaseUserPassword", "pw");
		for (int i = 0; i < pVariables.length; i += 2) {
			IUpdatableExternalParameters variable = ExternalParameterFactory.createUpdatableExternalParameterObject();
			variable.setId(pVariables[i]);
			variable.setParameter("value", pVariables[i + 1]);
			parmInfo.setListItem("ParameterVariables", pVariables[i], variable);
		}
		return parmInfo;
	}

	@Test
	public void flagsAndSwitchesAreTranslated() throws Exception {
		// DBTYPE is given as DB2, which is the type the J1 connection with flag PRMF reports
		// below.
		IExternalParameters parms = build(parmInfo("ORACLE", "DBTYPE", "DB2"),
			"CI_XAI_IN_SVC (XAI_IN_SVC_ID, XAI_IN_SVC_NAME, ACTIVE_SW, TRACE_SW, DEBUG_SW, TRANS_TYPE_FLG, SEARCH_TYPE_FLG, STGUP_TYPE_FLG)"
				+ " values ('S1', 'Svc', 'y', 'N', 'X', 'UPDT', 'ALT2', 'ZZZ')",
			"CI_XAI_OPTION values ('ZZZZ', 'dropped')",
			"CI_XAI_OPTION values ('LANG', 'FRA')",
			"CI_XAI_SENDER (XAI_SENDER_ID, SENDER_INVOC_TYPE_FLG, MSG_ENCODING_FLG) values ('SND1', 'HTTP', 'UTF8')",
			"CI_XAI_SENDER (XAI_SENDER_ID, SENDER_INVOC_TYPE_FLG) values ('SND2', 'F1RT')",
			"CI_XAI_SNDR_CTX values ('SND1', 'HTHD', 'h')",
			"CI_XAI_SNDR_CTX values ('SND1', 'HTHD', 'h')",
			"CI_XAI_SNDR_CTX values ('SND1', 'HTU1', 'http://localhost/in')",
			"CI_XAI_RCVR (XAI_RCVR_ID) values ('R1')",
			"CI_XAI_RCVR_RSP values ('R1', 'SND1', 'APPE')",
			"CI_XAI_RCVR_RSP values ('R1', 'SND1', NULL)",
			"CI_XAI_JMS_Q values ('Q1', NULL, 'queue1', 'MQ')",
			"CI_XAI_JDBC_CON (XAI_JDBC_CON_ID, JDBC_CON_TYPE_FLG) values ('J1', 'PRMF')",
			"CI_XAI_JDBC_CON (XAI_JDBC_CON_ID, JDBC_CON_TYPE_FLG) values ('J2', 'orcl')");

		// Services are keyed by name, and the id S1 comes back as uploadServiceId. Lower-case y
		// still gives yes, while the unknown debug value X and staging type ZZZ give no parameter
		// at all.
		IExternalParameters service = parms.getListParameterItem("Services", "Svc");
		assertEquals("yes", service.getParameterValue("active"));
		assertEquals("no", service.getParameterValue("trace"));
		assertNull(service.getParameterValue("debug"));
		assertEquals("Update", service.getParameterValue("transactionType"));
		assertEquals("alt2", service.getParameterValue("searchType"));
		assertNull(service.getParameterValue("uploadFileType"));
		assertEquals("S1", service.getParameterValue("uploadServiceId"));

		assertEquals("FRA", parms.getListParameterItem("Options", "language").getParameterValue("value"));
		// The option with the unknown code ZZZZ is missing from the whole registry, not only from
		// Options.
		assertFalse(parms.toXML().contains("dropped"));

		IExternalParameters sender = parms.getListParameterItem("Senders", "SND1");
		// The encoding flag UTF8 becomes the charset name UTF-8.
		assertEquals("UTF-8", sender.getParameterValue("messageEncoding"));
		// The two identical HTHD rows are not merged; they become two numbered headers, header1
		// and header2.
		assertEquals("h", sender.getParameterValue("header1"));
		assertEquals("h", sender.getParameterValue("header2"));
		assertEquals("http://localhost/in", sender.getParameterValue("url1"));
		// SND2, with invocation type F1RT, is left out of Senders.
		assertNull(parms.getListParameterItem("Senders", "SND2"));

		IExternalParameters receiver = parms.getListParameterItem("Receivers", "R1");
		// Response items are keyed by sender id, a backslash and the mapped response type; a null
		// type leaves nothing after the backslash.
		assertNotNull(receiver.getListParameterItem("Responses", "SND1\\applicationError"));
		assertNotNull(receiver.getListParameterItem("Responses", "SND1\\"));

		// A JMS queue row gives type JNDI, and its fourth column becomes targetClient.
		assertEquals("JNDI", parms.getListParameterItem("JMSQueues", "Q1").getParameterValue("type"));
		assertEquals("MQ", parms.getListParameterItem("JMSQueues", "Q1").getParameterValue("targetClient"));
		assertEquals("DB2", parms.getListParameterItem("JDBCConnections", "J1").getParameterValue("type"));
		// The connection type flag orcl maps to no type.
		assertNull(parms.getListParameterItem("JDBCConnections", "J2").getParameterValue("type"));
	}

	@Test
	public void variablesAreReplacedInEveryValue() throws Exception {
		// Variable PKG has a leading space and the class text is padded, yet the object below is
		// com.example.Adapter, so the spaces around the result are gone.
		IExternalParameters parms = build(parmInfo("ORACLE", "PKG", " com.example"),
			"CI_XAI_CLASS values ('C1', ' @PKG@.Adapter ')",
			"CI_XAI_ADAPTER values ('A1', 'C1', NULL, 'yyyy@@MM', '@NONE@', 'a@b')",
			"CI_XAI_ADAPTER (XAI_ADAPTER_ID, XAI_CLASS_ID) values ('A2', 'MISSING')");

		IExternalParameters adapter = parms.getListParameterItem("Adapters", "A1");
		assertEquals("com.example.Adapter", adapter.getParameterValue("object"));
		// Worked cases: @@ gives a single @, the unknown name @NONE@ is kept as written, and a
		// lone @ in a@b stays.
		assertEquals("yyyy@MM", adapter.getParameterValue("defaultDateFormat"));
		assertEquals("@NONE@", adapter.getParameterValue("defaultTimeFormat"));
		assertEquals("a@b", adapter.getParameterValue("defaultDateTimeFormat"));
		// An adapter whose class id has no CI_XAI_CLASS row gets no object value.
		assertNull(parms.getListParameterItem("Adapters", "A2").getParameterValue("object"));
	}

	@Test
	public void theSourceBecomesTheDefaultJDBCConnection() throws Exception {
		IUpdatableExternalParameters parmInfo = parmInfo("ORACLE");
		parmInfo.setParameter("databaseSchema", " SA ");
		// The HBAP option holds a ciphered password, which the registry gives back deciphered as
		// HTTPBasicAuthPassword.
		IExternalParameters parms = build(parmInfo, "CI_XAI_OPTION values ('HBAP', '" + PasswordCiphering.cipher("secret") + "')");
		// The parameter info's type, URL and password become a connection named
		// DefaultJDBCConnection, which the defaultJDBCConnection option then names.
		IExternalParameters conn = parms.getListParameterItem("JDBCConnections", "DefaultJDBCConnection");
		assertEquals("ORACLE", conn.getParameterValue("type"));
		assertEquals(URL, conn.getParameterValue("jdbcURL"));
		// The stored password is ciphered; deciphering it gives back the plain pw.
		assertEquals("pw", PasswordCiphering.decipher(conn.getParameterValue("databaseUserPassword")));
		// The padded schema " SA " gives no databaseSchema, while OWNER below is kept.
		assertNull(conn.getParameterValue("databaseSchema"));
		assertEquals("DefaultJDBCConnection", parms.getListParameterItem("Options", "defaultJDBCConnection").getParameterValue("value"));
		// No LANG row was inserted, so language is ENG.
		assertEquals("ENG", parms.getListParameterItem("Options", "language").getParameterValue("value"));
		assertEquals("secret", parms.getListParameterItem("Options", "HTTPBasicAuthPassword").getParameterValue("value"));

		// Once databaseUserPasswordEnc is set, its value is passed on unchanged as
		// databaseUserPassword.
		parmInfo.setParameter("databaseUserPasswordEnc", "ENCIPHERED");
		parmInfo.setParameter("databaseSchema", "OWNER");
		// This build inserts no rows and reads the rows already in the database.
		conn = build(parmInfo).getListParameterItem("JDBCConnections", "DefaultJDBCConnection");
		assertEquals("ENCIPHERED", conn.getParameterValue("databaseUserPassword"));
		assertEquals("OWNER", conn.getParameterValue("databaseSchema"));

		// setDefJDBCCon no, and on its own a parameter info of the other source type, each leave
		// out the default connection.
		parmInfo.setParameter("setDefJDBCCon", "no");
		assertNull(build(parmInfo).getListParameterItem("JDBCConnections", "DefaultJDBCConnection"));
		assertNull(build(parmInfo("CORDAPTIX")).getListParameterItem("JDBCConnections", "DefaultJDBCConnection"));
	}
}
