package com.norritec.xai.adapters.LDAPImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norritec.xai.server.TestXAIServer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP import service (LDAPImportAdapter) of the registry src/test/resources/ldap/registry.xml
 * against the directory src/main/webapp/WEB-INF/xai/samples/directory.ldif, served by the UnboundID in-memory
 * directory on 127.0.0.1 (its JNDI server binds as the configured user), with the rows it needs
 * put into its own H2 database.
 */
public class LDAPImportTest {

	private static final String DB_URL =
			"jdbc:h2:mem:ldapimport;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";
	private static final String FOREVER = "2100-10-03";

	private static InMemoryDirectoryServer directory;
	private static TestXAIServer xai;
	private static Connection db;
	/** Connections open at the directory, as its access log tells. */
	private static final AtomicInteger connections = new AtomicInteger();
	/** The same directory (JNDI server LIMITED), answering a search with one entry at most. */
	private static InMemoryDirectoryServer limited;

	/** The value class of the Name mapping: the values of the attributes its idParm names, blank-separated. */
	public static class FullName implements ICDXValueObtainer {
		public String getValue(String pParm, Attributes pAttributes) {
			StringBuilder name = new StringBuilder();
			try {
				for (String attr : pParm.split(" ")) {
					name.append(name.length() == 0 ? "" : " ").append(pAttributes.get(attr).get());
				}
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}
			return name.toString();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setSchema(null); // as the command-line directory: no schema checks
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServerConfig limitedConfig = new InMemoryDirectoryServerConfig(config);
		limitedConfig.setMaxSizeLimit(1);
		limited = new InMemoryDirectoryServer(limitedConfig);
		limited.importFromLDIF(true, "src/main/webapp/WEB-INF/xai/samples/directory.ldif");
		limited.startListening();
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord pRecord) {
				connections.addAndGet(pRecord.getMessage().contains("] CONNECT ") ? 1 : pRecord.getMessage().contains("] DISCONNECT ") ? -1 : 0);
			}
			public void flush() {}
			public void close() {}
		});
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "src/main/webapp/WEB-INF/xai/samples/directory.ldif");
		// A group of 150 users beside the others, for the 100-row split.
		directory.add("dn: ou=Crowd,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Crowd");
		Entry crowd = new Entry("cn=Crowd,ou=Crowd,dc=example,dc=com");
		crowd.addAttribute("cn", "Crowd");
		for (int i = 1; i <= 150; i++) {
			String dn = "uid=c" + i + ",ou=Crowd,dc=example,dc=com";
			directory.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: c" + i);
			crowd.addAttribute("member", dn);
		}
		directory.add(crowd);
		directory.startListening();

		Path dir = Files.createTempDirectory("ldapimport");
		Path registry = dir.resolve("registry.xml");
		Files.write(registry, new String(Files.readAllBytes(Paths.get("src/test/resources/ldap/registry.xml")), StandardCharsets.UTF_8)
				.replace("@PORT@", String.valueOf(directory.getListenPort()))
				.replace("@LIMITED_PORT@", String.valueOf(limited.getListenPort())).getBytes(StandardCharsets.UTF_8));
		Path parmInfo = dir.resolve("XAIParameterInfo.xml");
		Files.write(parmInfo, ("<XAIParameterInfo><Source type=\"XML\" uri=\"" + registry + "\"/></XAIParameterInfo>")
				.getBytes(StandardCharsets.UTF_8));
		xai = new TestXAIServer(parmInfo.toString());
		db = DriverManager.getConnection(DB_URL, "sa", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		db.close();
		directory.shutDown(true);
		limited.shutDown(true);
	}

	@Before
	public void clearTables() throws Exception {
		Statement stmt = db.createStatement();
		for (String table : new String[] {"SC_USER", "SC_USER_GROUP", "SC_USR_GRP_USR", "CI_XML_STG_CTL", "CI_XML_STGUP",
				"CI_MSG_LOG", "CI_MSG_LOGPARM"}) {
			stmt.execute("delete from " + table);
		}
		stmt.close();
		// Run 7 of the import, its messages under scheduler 70.
		insert("insert into CI_XML_STG_CTL (XML_STG_CTL_ID, XML_STG_FILE_NAME, SCHEDULER_ID, XML_STG_STATUS_FLG) values (?,?,?,?)",
				7, "LDAP", 70, "P ");
	}

	@Test
	public void searchFindsEntriesBySearchParameterAndRawFilterUpToTheMaximum() throws Exception {
		int open = connections.get();
		assertEquals("<LDAPImport>\n"
				+ "<User name=\"JSMITH\" searchId=\"1\" >\n</User>"
				+ "<Group name=\"ADMINS\" searchId=\"2\" description=\"System administrators\" >\n</Group>"
				+ "<Group name=\"CLERKS\" searchId=\"2\" description=\"Billing &amp; collection clerks\" >\n</Group>"
				// four users, three returned
				+ "<User name=\"ABROWN\" searchId=\"3\" >\n</User>"
				+ "<User name=\"CHRISTOPHER\" searchId=\"3\" >\n</User>"
				+ "<User name=\"JSMITH\" searchId=\"3\" >\n</User>"
				+ "</LDAPImport>\n",
				xai.serve("<LDAPImport transactionType=\"search\" JNDIServer=\"LDAP\"><User searchParm=\"jsmith\" searchId=\"1\"/>"
						+ "<Group searchFilter=\"(cn=*)\" searchId=\"2\"/><User searchFilter=\"(uid=*)\" searchId=\"3\"/></LDAPImport>"));
		// A search left at the maximum closes its directory connection too.
		assertEquals(open, connectionsBackTo(open));
	}

	@Test
	public void searchLinkedAddsTheLinkedEntriesByFilterAndByDNAttribute() throws Exception {
		assertEquals("<LDAPImport>\n"
				+ "<User name=\"MJONES\" searchId=\"u\" >\n"
				+ "<Group name=\"ADMINS\" searchId=\"u\" description=\"System administrators\" />\n"
				+ "<Group name=\"CLERKS\" searchId=\"u\" description=\"Billing &amp; collection clerks\" />\n"
				+ "</User><Group name=\"CLERKS\" searchId=\"g\" description=\"Billing &amp; collection clerks\" >\n"
				+ "<User name=\"MJONES\" searchId=\"g\" />\n"
				+ "<User name=\"ABROWN\" searchId=\"g\" />\n"
				+ "<User name=\"CHRISTOPHER\" searchId=\"g\" />\n"
				+ "</Group></LDAPImport>\n",
				xai.serve("<LDAPImport transactionType=\"searchLinked\" JNDIServer=\"LDAP\"><User searchParm=\"mjones\" searchId=\"u\"/>"
						+ "<Group searchParm=\"Clerks\" searchId=\"g\"/></LDAPImport>"));
	}

	@Test
	public void importStagesUsersAndGroupsAndLogsTooLongIds() throws Exception {
		insert("insert into SC_USER (USER_ID) values (?)", "MJONES");
		insert("insert into SC_USER_GROUP (USR_GRP_ID) values (?)", "ADMINS");
		assertEquals("<LDAPImport>\n<User added=\"2\" updated=\"1\" />\n<Group added=\"1\" updated=\"1\" />\n</LDAPImport>\n",
				xai.serve("<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"7\"><Group searchFilter=\"(cn=*)\"/></LDAPImport>"));
		// Users first: JSMITH and ABROWN added, MJONES updated; then ADMINS updated and CLERKS added.
		List<String> staged = staged();
		assertEquals(5, staged.size());
		assertEquals("[ADD, ADD, UPDATE, UPDATE, ADD]", actions(staged).toString());
		assertTrue(staged.get(2), staged.get(2).contains("<CDxUserMaintenanceHeader User=\"MJONES\">"));
		assertTrue(staged.get(3), staged.get(3).contains("<CDxUserGroupMaintenanceHeader UserGroup=\"ADMINS\">"));
		assertEquals("[ABROWN 2100-10-03, MJONES 2100-10-03]", memberships(staged.get(4)).toString());
		assertEquals("[P , LDAPImport, 5]", rows("select XML_STG_STATUS_FLG, APP_SVC_ID, count(*) from CI_XML_STGUP"
				+ " where XML_STG_CTL_ID = 7 group by XML_STG_STATUS_FLG, APP_SVC_ID").toString());
		assertEquals("[C , 5]", rows("select XML_STG_STATUS_FLG, NBR_RECORD_UPLD from CI_XML_STG_CTL where XML_STG_CTL_ID = 7").toString());
		// CHRISTOPHER is longer than a user id may be: left out, and logged.
		assertFalse(staged.toString().contains("CHRISTOPHER"));
		assertEquals("[11011, 2807, CHRISTOPHER]", messages().toString());
	}

	@Test
	public void errorsOfTheRequest() throws Exception {
		assertTrue(xai.serve("<LDAPImport transactionType=\"search\"><User searchParm=\"jsmith\"/></LDAPImport>")
				.contains("<ResponseCode>2801</ResponseCode>\n<ResponseText>No JNDI server is given</ResponseText>"));
		assertTrue(xai.serve("<LDAPImport transactionType=\"search\" JNDIServer=\"X500\"><User searchParm=\"jsmith\"/></LDAPImport>")
				.contains("<ResponseCode>2802</ResponseCode>\n<ResponseText>JNDI server X500 is not defined</ResponseText>"));
		assertTrue(xai.serve("<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"seven\"/>")
				.contains("<ResponseCode>2803</ResponseCode>\n<ResponseText>Invalid run number: seven</ResponseText>"));
		assertTrue(xai.serve("<LDAPImport transactionType=\"export\" JNDIServer=\"LDAP\"/>")
				.contains("<ResponseCode>2805</ResponseCode>\n<ResponseText>Invalid transaction type: export</ResponseText>"));
		// An import that cannot reach the directory ends the run in error, its message logged.
		assertTrue(xai.serve("<LDAPImport transactionType=\"import\" runNumber=\"7\"><User searchParm=\"jsmith\"/></LDAPImport>")
				.contains("<ResponseCode>1001</ResponseCode>\n<ResponseText>XAI error: could not initialize LDAP connection</ResponseText>"));
		assertEquals("[E , 0]", rows("select XML_STG_STATUS_FLG, NBR_RECORD_UPLD from CI_XML_STG_CTL where XML_STG_CTL_ID = 7").toString());
		assertEquals("[11011, 2801, null]", messages().toString());
	}

	@Test
	public void importThatFailsLeavesTheNextImportFree() throws Exception {
		// A failing search rolls back and closes the connection, whose removal of the run's earlier
		// rows would lock out the next import; no import leaves its directory connection open.
		int open = connections.get();
		String jsmith = "<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"7\"><User searchParm=\"jsmith\"/></LDAPImport>";
		String added = "<LDAPImport>\n<User added=\"1\" updated=\"0\" />\n<Group added=\"1\" updated=\"0\" />\n</LDAPImport>\n";
		assertEquals(added, xai.serve(jsmith));
		assertTrue(xai.serve(jsmith.replace("<User searchParm=\"jsmith\"/>", "<Group searchFilter=\"(cn=*\"/>"))
				.contains("<ResponseCode>2804</ResponseCode>"));
		assertEquals(added, xai.serve(jsmith));
		assertEquals(open, connectionsBackTo(open));
		// An upload that cannot write its control row (run 8), which another session holds, fails
		// too, and closes its database connection.
		insert("insert into CI_XML_STG_CTL (XML_STG_CTL_ID, XML_STG_FILE_NAME, SCHEDULER_ID, XML_STG_STATUS_FLG) values (?,?,?,?)",
				8, "LDAP", 80, "P ");
		List<String> sessions = rows("select count(*) from INFORMATION_SCHEMA.SESSIONS");
		db.setAutoCommit(false);
		insert("update CI_XML_STG_CTL set COMMENTS = ? where XML_STG_CTL_ID = ?", "held", 8);
		assertTrue(xai.serve(jsmith.replace("\"7\"", "\"8\"")).contains("<ResponseCode>1001</ResponseCode>"));
		db.rollback();
		db.setAutoCommit(true);
		assertEquals(sessions, rows("select count(*) from INFORMATION_SCHEMA.SESSIONS"));
	}

	@Test
	public void aLinkedSearchThatFailsUnlinksNothing() throws Exception {
		// MJONES is in ADMINS and CLERKS; the search for his groups answers ADMINS, then fails.
		insert("insert into SC_USER (USER_ID) values (?)", "MJONES");
		for (String group : new String[] {"ADMINS", "CLERKS"}) {
			insert("insert into SC_USER_GROUP (USR_GRP_ID) values (?)", group);
			insert("insert into SC_USR_GRP_USR (USR_GRP_ID, USER_ID, EXPIRATION_DT) values (?,?,?)", group, "MJONES", java.sql.Date.valueOf(FOREVER));
		}
		String mjones = "<LDAPImport transactionType=\"import\" JNDIServer=\"LIMITED\" runNumber=\"7\"><User searchParm=\"mjones\"/></LDAPImport>";
		xai.serve(mjones);
		assertEquals(null, request("UserGroup=\"CLERKS\""));
		assertEquals("2804", messages().get(1));
		assertTrue(xai.serve(mjones.replace("\"import\"", "\"searchLinked\"")).contains("<ResponseCode>2804</ResponseCode>"));
	}

	@Test
	public void addsTakeDefaultsUpdatesDoNotAndValuesAreFormatted() throws Exception {
		insert("insert into SC_USER (USER_ID) values (?)", "MJONES");
		xai.serve("<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"7\"><User searchParm=\"*\"/></LDAPImport>");
		String jsmith = request("User=\"JSMITH\"");
		String abrown = request("User=\"ABROWN\"");
		String mjones = request("User=\"MJONES\"");
		// Value class, date and phone formats; a default where the directory has no value.
		for (String field : new String[] {"Name=\"John Smith\"", "StartDate=\"15/01/2024\"", "PhoneNumber=\"(555) 123-4567\"",
				"Email=\"none@example.com\"", "LanguageCode=\"ENG\""}) {
			assertTrue(jsmith, jsmith.contains(field));
		}
		// A date of another form is read as well; a phone number short of digits fits no format: blank.
		assertTrue(abrown, abrown.contains("StartDate=\"01/07/2025\"") && abrown.contains("PhoneNumber=\"\""));
		// An update takes no default.
		assertTrue(mjones, mjones.contains("transactionType=\"UPDATE\"") && mjones.contains("PhoneNumber=\"(555) 987-6543\""));
		assertFalse(mjones, mjones.contains("Email=") || mjones.contains("LanguageCode="));
	}

	@Test
	public void membershipsLinkWhatTheDirectoryAddsAndUnlinkWhatItLacks() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		insert("insert into SC_USER (USER_ID) values (?)", "MJONES");
		insert("insert into SC_USER_GROUP (USR_GRP_ID) values (?)", "ADMINS");
		insert("insert into SC_USER_GROUP (USR_GRP_ID) values (?)", "RETIRED");
		for (String[] row : new String[][] {{"ADMINS", "MJONES", FOREVER}, {"ADMINS", "OLDUSER", FOREVER}, {"ADMINS", "GONE", "2020-01-01"},
				{"ADMINS", "ENDS", today}, {"RETIRED", "MJONES", FOREVER}}) {
			insert("insert into SC_USR_GRP_USR (USR_GRP_ID, USER_ID, EXPIRATION_DT) values (?,?,?)", row[0], row[1], java.sql.Date.valueOf(row[2]));
		}
		assertEquals("<LDAPImport>\n<User added=\"1\" updated=\"1\" />\n<Group added=\"1\" updated=\"2\" />\n</LDAPImport>\n",
				xai.serve("<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"7\">"
						+ "<Group searchParm=\"Admins\"/><User searchParm=\"mjones\"/></LDAPImport>"));
		// ADMINS gains JSMITH, keeps MJONES, loses OLDUSER today; expired memberships are not current.
		assertEquals("[JSMITH " + FOREVER + ", OLDUSER " + today + "]", memberships(request("UserGroup=\"ADMINS\"")).toString());
		// MJONES joins CLERKS (a new group) and leaves RETIRED.
		assertEquals("[MJONES " + FOREVER + "]", memberships(request("UserGroup=\"CLERKS\"")).toString());
		assertEquals("[MJONES " + today + "]", memberships(request("UserGroup=\"RETIRED\"")).toString());
	}

	@Test
	public void aGroupSendsAtMostHundredMembershipsARequest() throws Exception {
		assertEquals("<LDAPImport>\n<User added=\"150\" updated=\"0\" />\n<Group added=\"1\" updated=\"0\" />\n</LDAPImport>\n",
				xai.serve("<LDAPImport transactionType=\"import\" JNDIServer=\"LDAP\" runNumber=\"7\"><Crowd searchFilter=\"(cn=Crowd)\"/></LDAPImport>"));
		List<String> staged = staged();
		assertEquals(152, staged.size());
		String first = staged.get(150);
		String second = staged.get(151);
		assertEquals("[ADD, UPDATE]", actions(staged.subList(150, 152)).toString());
		assertTrue(second, second.contains("<CDxUserGroupMaintenanceHeader UserGroup=\"CROWD\">"));
		assertEquals(100, count(first, "UserGroup=\"CROWD\" />"));
		assertEquals(50, count(second, "UserGroup=\"CROWD\" />"));
		List<String> members = memberships(first);
		members.addAll(memberships(second));
		assertEquals(150, new java.util.HashSet<String>(members).size());
	}

	/** The directory's open connections once they are back to the number, or after a second. */
	private static int connectionsBackTo(int pOpen) throws InterruptedException {
		for (int i = 0; i < 100 && connections.get() != pOpen; i++) {
			Thread.sleep(10);
		}
		return connections.get();
	}

	private static void insert(String pSql, Object... pValues) throws Exception {
		PreparedStatement stmt = db.prepareStatement(pSql);
		for (int i = 0; i < pValues.length; i++) {
			stmt.setObject(i + 1, pValues[i]);
		}
		stmt.execute();
		stmt.close();
	}

	/** The values of the rows the query gives, row after row. */
	private static List<String> rows(String pSql) throws Exception {
		List<String> values = new ArrayList<String>();
		Statement stmt = db.createStatement();
		ResultSet rs = stmt.executeQuery(pSql);
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				values.add(rs.getString(i));
			}
		}
		stmt.close();
		return values;
	}

	/** The staged requests of run 7, in their order. */
	private static List<String> staged() throws Exception {
		return rows("select XML_REQUEST from CI_XML_STGUP where XML_STG_CTL_ID = 7 order by XML_STGUP_ID");
	}

	/** The one staged request that contains the text outside its membership rows. */
	private static String request(String pText) throws Exception {
		String found = null;
		for (String request : staged()) {
			if (request.replaceAll("<Ugu>.*</Ugu>", "").contains(pText)) {
				assertEquals(null, found);
				found = request;
			}
		}
		return found;
	}

	private static List<String> actions(List<String> pRequests) {
		List<String> actions = new ArrayList<String>();
		for (String request : pRequests) {
			actions.add(attribute(request, "transactionType"));
		}
		return actions;
	}

	/** The value of the first attribute of that name in the text. */
	private static String attribute(String pText, String pName) {
		Matcher m = Pattern.compile(" " + pName + "=\"([^\"]*)\"").matcher(pText);
		return m.find() ? m.group(1) : null;
	}

	/** "user expirationDate" of each membership row of a group request, sorted. */
	private static List<String> memberships(String pRequest) {
		List<String> rows = new ArrayList<String>();
		Matcher m = Pattern.compile("<UguRow [^>]*>").matcher(pRequest);
		while (m.find()) {
			rows.add(attribute(m.group(), "User") + " " + attribute(m.group(), "ExpirationDate"));
		}
		java.util.Collections.sort(rows);
		return rows;
	}

	private static int count(String pText, String pPart) {
		return pText.split(Pattern.quote(pPart), -1).length - 1;
	}

	/** Category, number and parameters of the messages logged under scheduler 70. */
	private static List<String> messages() throws Exception {
		return rows("select MESSAGE_CAT_NBR, MESSAGE_NBR, MESSAGE_PARM from CI_MSG_LOG l left join CI_MSG_LOGPARM p"
				+ " on p.SCHEDULER_ID = l.SCHEDULER_ID and p.MESSAGE_SEQ = l.MESSAGE_SEQ where l.SCHEDULER_ID = 70 order by l.MESSAGE_SEQ");
	}
}
