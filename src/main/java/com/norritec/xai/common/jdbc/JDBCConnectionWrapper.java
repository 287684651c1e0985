/*
 * Presents a JDBC Connection that forwards each call to a driver connection fixed at construction,
 * and adds behaviour in only four statement factories. createStatement with no arguments, or with
 * type and concurrency, wraps the driver statement in JDBCStatementWrapper. prepareStatement with
 * only SQL, or with SQL, type and concurrency, first passes the SQL and the property map through
 * SQLManipulator.getManipulatedSQL and wraps the result in JDBCPreparedStatementWrapper. The same
 * map reference goes to every wrapper made here. The other overloads, including those with
 * holdability, generated keys or column lists, and prepareCall, return driver objects untouched,
 * so SQL sent through them is not rewritten.
 */
package com.norritec.xai.common.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Holds no state beyond the two references set in the constructor and does not track the
 * statements it hands out, so isClosed and close reflect only the driver connection.
 */
public class JDBCConnectionWrapper implements Connection {

	/**
	 * Kept by reference, not copied, so changes made to that map object after construction are
	 * seen by later calls that pass it to SQLManipulator or to new statement wrappers.
	 */
	private Map oPropertyMap;
	/**
	 * Receives every call; commit, rollback, savepoints and close act on it directly with no extra
	 * bookkeeping here.
	 */
	private Connection oOriginalConn;
	
	/**
	 * Neither argument is checked: a null connection shows up as a NullPointerException on the
	 * first forwarded call, and a null map is passed on as it is.
	 */
	public JDBCConnectionWrapper(Connection pOriginalCon, Map pConPropertyMap) {		
		oOriginalConn = pOriginalCon;
		oPropertyMap = pConPropertyMap;
	}
	
	public void clearWarnings() throws SQLException { oOriginalConn.clearWarnings(); }
	
	public void close() throws SQLException { oOriginalConn.close(); }
	
	public void commit() throws SQLException { oOriginalConn.commit(); }

	/**
	 * The driver statement is created first, so a driver failure throws before any wrapper is
	 * built; the caller gets a JDBCStatementWrapper holding this connection's property map.
	 */
	public Statement createStatement() throws SQLException {
		Statement NewStmt = oOriginalConn.createStatement();
		return (new JDBCStatementWrapper(oPropertyMap, NewStmt)); 
	}

	/**
	 * Same wrapping as the no-argument form, with scroll type and concurrency handed to the driver
	 * unchanged.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		Statement NewStmt = oOriginalConn.createStatement(resultSetType, resultSetConcurrency);
		return (new JDBCStatementWrapper(oPropertyMap, NewStmt)); 
	}

	public boolean getAutoCommit() throws SQLException { return oOriginalConn.getAutoCommit(); }

	public String getCatalog() throws SQLException { return oOriginalConn.getCatalog();	}

	public DatabaseMetaData getMetaData() throws SQLException { return oOriginalConn.getMetaData();	}

	public int getTransactionIsolation() throws SQLException { return oOriginalConn.getTransactionIsolation(); }

	public Map getTypeMap() throws SQLException { return oOriginalConn.getTypeMap(); }

	public SQLWarning getWarnings() throws SQLException { return oOriginalConn.getWarnings(); }

	public boolean isClosed() throws SQLException { return oOriginalConn.isClosed(); }

	public boolean isReadOnly() throws SQLException { return oOriginalConn.isReadOnly(); }

	public String nativeSQL(String sql) throws SQLException { return oOriginalConn.nativeSQL(sql); }

	/**
	 * Callable statements are neither wrapped nor passed through SQLManipulator, so their SQL
	 * reaches the driver as the caller wrote it.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		return oOriginalConn.prepareCall(sql);
          }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return oOriginalConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	 }

	/**
	 * The rewrite happens once, here, before the driver parses the text; the driver object comes
	 * from prepareCall, whose CallableStatement is also a PreparedStatement and so fits the
	 * wrapper. For example, prepareStatement(q) prepares getManipulatedSQL(q, map), and a later
	 * execute() on the result runs that rewritten text.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatement NewStmt = oOriginalConn.prepareCall( SQLManipulator.getManipulatedSQL(sql, oPropertyMap) );
		return (new JDBCPreparedStatementWrapper(oPropertyMap, NewStmt));
	 }
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
					throws SQLException {
		// Same rewrite as the single-argument form, with the scroll type and concurrency passed on
		// to prepareCall.
		PreparedStatement NewStmt = oOriginalConn.prepareCall( SQLManipulator.getManipulatedSQL(sql, oPropertyMap), resultSetType, resultSetConcurrency );
		return (new JDBCPreparedStatementWrapper(oPropertyMap, NewStmt));
	}

	public void rollback() throws SQLException { oOriginalConn.rollback(); }

	public void setAutoCommit(boolean autoCommit) throws SQLException { oOriginalConn.setAutoCommit(autoCommit); }

	public void setCatalog(String catalog) throws SQLException { oOriginalConn.setCatalog(catalog); }

	public void setReadOnly(boolean readOnly) throws SQLException { oOriginalConn.setReadOnly(readOnly); }

	public void setTransactionIsolation(int level) throws SQLException { oOriginalConn.setTransactionIsolation(level); }
		
	

	public void setTypeMap(Map map) throws SQLException { oOriginalConn.setTypeMap(map); }

	public int getHoldability() throws SQLException { return oOriginalConn.getHoldability(); }

	public void setHoldability(int holdability) throws SQLException { oOriginalConn.setHoldability(holdability); }

	public Savepoint setSavepoint() throws SQLException { return oOriginalConn.setSavepoint();	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException { oOriginalConn.releaseSavepoint(savepoint); }

	public void rollback(Savepoint savepoint) throws SQLException { oOriginalConn.rollback(savepoint); }

	/**
	 * Unlike the two shorter createStatement overloads, returns the driver statement itself, with
	 * no wrapper.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException { return oOriginalConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException { return oOriginalConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }

	/**
	 * This and the later prepareStatement overloads prepare the caller's SQL as given and return
	 * the driver statement, unwrapped and not rewritten.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException 
            { return oOriginalConn.prepareStatement(sql, autoGeneratedKeys); }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException { 
		
	  return oOriginalConn.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	  }

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return oOriginalConn.prepareStatement(sql, columnIndexes); }

	public Savepoint setSavepoint(String name) throws SQLException { return oOriginalConn.setSavepoint(name);	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return oOriginalConn.prepareStatement(sql, columnNames); }

	
	/*
	 * The members below are those that later JDBC versions added to Connection. Each passes
	 * straight to the underlying connection; none of them rewrites SQL.
	 */
	public Clob createClob() throws SQLException { return oOriginalConn.createClob(); }

	public Blob createBlob() throws SQLException { return oOriginalConn.createBlob(); }

	public NClob createNClob() throws SQLException { return oOriginalConn.createNClob(); }

	public SQLXML createSQLXML() throws SQLException { return oOriginalConn.createSQLXML(); }

	public boolean isValid(int timeout) throws SQLException { return oOriginalConn.isValid(timeout); }

	public void setClientInfo(String name, String value) throws SQLClientInfoException { oOriginalConn.setClientInfo(name, value); }

	public void setClientInfo(Properties properties) throws SQLClientInfoException { oOriginalConn.setClientInfo(properties); }

	public String getClientInfo(String name) throws SQLException { return oOriginalConn.getClientInfo(name); }

	public Properties getClientInfo() throws SQLException { return oOriginalConn.getClientInfo(); }

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return oOriginalConn.createArrayOf(typeName, elements); }

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return oOriginalConn.createStruct(typeName, attributes); }

	public void setSchema(String schema) throws SQLException { oOriginalConn.setSchema(schema); }

	public String getSchema() throws SQLException { return oOriginalConn.getSchema(); }

	public void abort(Executor executor) throws SQLException { oOriginalConn.abort(executor); }

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { oOriginalConn.setNetworkTimeout(executor, milliseconds); }

	public int getNetworkTimeout() throws SQLException { return oOriginalConn.getNetworkTimeout(); }

	/**
	 * Only the driver connection is asked, so the wrapper class itself is not considered by unwrap
	 * or isWrapperFor.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return oOriginalConn.unwrap(iface); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { return oOriginalConn.isWrapperFor(iface); }

}
