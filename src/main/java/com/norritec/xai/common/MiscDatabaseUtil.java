package com.norritec.xai.common;

import com.norritec.xai.common.jdbc.JDBCConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helpers shared by the server and its adapters.
 */
public class MiscDatabaseUtil {

	/** Connection property read by SQLManipulator: the owner put in front of table names. */
	private static final String TABLE_OWNER_PROPERTY = "TableOwner";

	/**
	 * Returns a connection whose SQL names the tables of the given schema: the connection is
	 * wrapped in JDBCConnectionWrapper with the schema as table owner, so "SELECT * FROM T"
	 * runs as "SELECT * FROM SCHEMA.T". The owner prefix reads the same on Oracle (1), DB2 (2)
	 * and MS SQL Server (3), so the database type changes nothing here.
	 */
	public static Connection getConnectionWithDBSchema(Connection pConn, int pDbType, String pSchema) throws SQLException {
		Map propertyMap = new HashMap();
		propertyMap.put(TABLE_OWNER_PROPERTY, pSchema);
		return new JDBCConnectionWrapper(pConn, propertyMap);
	}
}
