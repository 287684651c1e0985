/*
 * Checks the SQL rewriting that puts a table owner in front of table names. SQLManipulator gets
 * the owner as the TableOwner property. A connection from
 * MiscDatabaseUtil.getConnectionWithDBSchema then runs against an in-memory H2 database that has a
 * table T1 both in schema OWN and in the default schema.
 */
package com.norritec.xai.common.jdbc;

import static org.junit.Assert.assertEquals;

import com.norritec.xai.common.MiscDatabaseUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A connection given a table owner (MiscDatabaseUtil.getConnectionWithDBSchema) runs its SQL with
 * the owner put in front of the table names.
 */
public class TableOwnerTest {

	/**
	 * Rewrites pSql as it would be run by a connection whose table owner is OWN.
	 */
	private static String rewrite(String pSql) {
		Map properties = new HashMap();
		properties.put("TableOwner", "OWN");
		return SQLManipulator.getManipulatedSQL(pSql, properties);
	}

	@Test
	public void ownerPrefixesTheTablesOfEachStatement() {
		// Worked case: "from T1 t,T2" becomes "from OWN.T1 t, OWN.T2", with a space put after the
		// comma; the alias t and the qualifier in T2.X stay as written.
		assertEquals("select A from OWN.T1 t, OWN.T2 where t.X = T2.X order by A",
			rewrite("select A from T1 t,T2 where t.X = T2.X order by A"));
		assertEquals("SELECT A FROM OWN.T1 WHERE X IN (SELECT Y FROM OWN.T2 WHERE Z = 1)",
			rewrite("SELECT A FROM T1 WHERE X IN (SELECT Y FROM T2 WHERE Z = 1)"));
		assertEquals("insert into OWN.T1 (A) values (?)", rewrite("insert into T1 (A) values (?)"));
		assertEquals("insert into OWN.T1 (A) select B from OWN.T2", rewrite("insert into T1 (A) select B from T2"));
		assertEquals("update OWN.T1 set A = (select B from OWN.T2) where C = 1",
			rewrite("update T1 set A = (select B from T2) where C = 1"));
		assertEquals("delete from OWN.T1 where A in (select B from OWN.T2 where C = 1 )",
			rewrite("delete from T1 where A in (select B from T2 where C = 1 )"));
		// Only statements that start with an upper- or lower-case keyword are rewritten.
		assertEquals("Select A from T1", rewrite("Select A from T1"));
		// With no TableOwner in the map, the SQL comes back unchanged.
		assertEquals("select A from T1", SQLManipulator.getManipulatedSQL("select A from T1", new HashMap()));
	}

	@Test
	public void onlyTheTableListIsPrefixed() {
		// Column names in the select list and after group by are not tables, so they get no
		// prefix.
		assertEquals("select A, B from OWN.T1 group by A, B", rewrite("select A, B from T1 group by A, B"));
		assertEquals("select A, count(*) from OWN.T1 where C = ? group by A, D",
			rewrite("select A, count(*) from T1 where C = ? group by A, D"));
		assertEquals("update OWN.T1 set A = (select B from OWN.T2), C = 1", rewrite("update T1 set A = (select B from T2), C = 1"));
		// A select without a from clause has no table to prefix.
		assertEquals("select SYSDATE", rewrite("select SYSDATE"));
	}

	@Test
	public void statementsOfTheConnectionRunOnTheOwnersTables() throws Exception {
		Connection driverConn = DriverManager.getConnection("jdbc:h2:mem:xaiowner;MODE=Oracle", "sa", "");
		// Two tables share the name T1, so the test can tell which one the connection's statements
		// reach.
		driverConn.createStatement().execute("create schema OWN; create table OWN.T1 (A varchar2(10)); create table T1 (A varchar2(10))");
		try (Connection conn = MiscDatabaseUtil.getConnectionWithDBSchema(driverConn, 1, "OWN");
			 Statement stmt = conn.createStatement();
			 PreparedStatement ps = conn.prepareStatement("select A from T1 where A = ?")) {
			stmt.executeUpdate("insert into T1 (A) values ('own')");
			ps.setString(1, "own");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals("own", rs.getString(1));
			// The driver connection's PUBLIC.T1 stays empty, which shows that both the plain
			// insert and the prepared query went to OWN.T1.
			rs = driverConn.createStatement().executeQuery("select count(*) from PUBLIC.T1");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
