/*
 * Wraps a driver PreparedStatement so that the Statement methods taking a bare SQL string have
 * that string rewritten with the connection's settings. execute, executeQuery and executeUpdate
 * with a single SQL argument pass it, with the stored property map, through
 * SQLManipulator.getManipulatedSQL before forwarding; every other member forwards its arguments
 * unchanged. The parameterless executes run the text the connection wrapper rewrote when it
 * prepared this statement, so prepared SQL is rewritten once, at creation, and string SQL on every
 * call. JDBCConnectionWrapper creates instances and passes its own property map, which this class
 * never changes.
 */
package com.norritec.xai.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Package-private with a protected constructor, so code outside this package cannot construct it
 * and receives it typed only as PreparedStatement.
 */
class JDBCPreparedStatementWrapper implements PreparedStatement {

	/**
	 * The same map reference the connection wrapper holds; it is passed to SQLManipulator on each
	 * string execute, so changes to that map object between calls reach the next rewrite.
	 */
	private Map oConPropertyMap;
	/**
	 * Prepared from already rewritten SQL; it owns the parameter values, batch and results, and
	 * this wrapper keeps no copy of any of them.
	 */
	private PreparedStatement oOriginalStatement;
	
	/**
	 * Neither argument is checked; a null statement fails only on the first forwarded call.
	 */
	protected JDBCPreparedStatementWrapper(Map pConPropertyMap, PreparedStatement pOriginalStatement) {
		oConPropertyMap = pConPropertyMap;
		oOriginalStatement = pOriginalStatement;
	}
	
	public void addBatch() throws SQLException { oOriginalStatement.addBatch(); }

	/**
	 * The SQL is added to the batch as given, without the rewrite that execute(String) applies.
	 */
	public void addBatch(String sql) throws SQLException { oOriginalStatement.addBatch(sql); }

	public void cancel() throws SQLException { oOriginalStatement.cancel(); }

	public void clearBatch() throws SQLException { oOriginalStatement.clearBatch(); }

	public void clearParameters() throws SQLException { oOriginalStatement.clearParameters(); }

	public void clearWarnings() throws SQLException { oOriginalStatement.clearWarnings(); }

	/**
	 * Closing releases only the driver statement, as the wrapper holds nothing else to free.
	 */
	public void close() throws SQLException { oOriginalStatement.close(); }

	/**
	 * Runs the SQL prepared at creation, already rewritten then; no further rewrite happens at
	 * execution time.
	 */
	public boolean execute() throws SQLException	{ return oOriginalStatement.execute(); }

	/**
	 * Rewrites on every call, so the same string sent twice goes through SQLManipulator twice,
	 * each time with the map as it stands then.
	 */
	public boolean execute(String sql) throws SQLException	{ return oOriginalStatement.execute( SQLManipulator.getManipulatedSQL(sql, oConPropertyMap)); }

	/**
	 * Runs whatever the driver holds from addBatch calls; entries added with addBatch(String) were
	 * never rewritten.
	 */
	public int[] executeBatch() throws SQLException	{ return oOriginalStatement.executeBatch();	}

	public ResultSet executeQuery() throws SQLException	{ return oOriginalStatement.executeQuery();	}

	/**
	 * Same rewrite as execute(String); the returned ResultSet is the driver's own, not wrapped.
	 */
	public ResultSet executeQuery(String sql) throws SQLException { return oOriginalStatement.executeQuery( SQLManipulator.getManipulatedSQL(sql, oConPropertyMap)); }

	public int executeUpdate() throws SQLException { return oOriginalStatement.executeUpdate();	}

	/**
	 * The count returned is the driver's for the rewritten SQL, not for the caller's original
	 * text.
	 */
	public int executeUpdate(String sql) throws SQLException { return oOriginalStatement.executeUpdate( SQLManipulator.getManipulatedSQL(sql, oConPropertyMap) ); }

	/**
	 * Returns the driver connection rather than JDBCConnectionWrapper, so statements made from it
	 * skip both the rewrite and the wrappers.
	 */
	public Connection getConnection() throws SQLException { return oOriginalStatement.getConnection(); }

	public int getFetchDirection() throws SQLException { return oOriginalStatement.getFetchDirection(); }

	public int getFetchSize() throws SQLException { return oOriginalStatement.getFetchSize(); }

	public int getMaxFieldSize() throws SQLException { return oOriginalStatement.getMaxFieldSize(); }

	public int getMaxRows() throws SQLException { return oOriginalStatement.getMaxRows(); }

	public ResultSetMetaData getMetaData() throws SQLException { return oOriginalStatement.getMetaData(); }

	public boolean getMoreResults() throws SQLException {
		return oOriginalStatement.getMoreResults();
	}

	public int getQueryTimeout() throws SQLException {
		return oOriginalStatement.getQueryTimeout();
	}

	/**
	 * Results come straight from the driver; no wrapper is placed around result sets here.
	 */
	public ResultSet getResultSet() throws SQLException {
		return oOriginalStatement.getResultSet();
	}

	public int getResultSetConcurrency() throws SQLException {
		return oOriginalStatement.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return oOriginalStatement.getResultSetType();
	}

	public int getUpdateCount() throws SQLException {
		return oOriginalStatement.getUpdateCount();
	}

	public SQLWarning getWarnings() throws SQLException {
		return oOriginalStatement.getWarnings();
	}

	/**
	 * The parameter setters all forward index and value unchanged, so indexes count the ? markers
	 * of the rewritten SQL the driver parsed, not of the text the caller first passed to
	 * prepareStatement.
	 */
	public void setArray(int i, Array x) throws SQLException {
		oOriginalStatement.setArray(i, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length)
		throws SQLException {
	 	oOriginalStatement.setAsciiStream(parameterIndex, x, length);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
	  oOriginalStatement.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
		throws SQLException {
		oOriginalStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		oOriginalStatement.setBlob(i, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		oOriginalStatement.setBoolean(parameterIndex, x);

	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		oOriginalStatement.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		oOriginalStatement.setBytes(parameterIndex, x);

	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
		throws SQLException {
		oOriginalStatement.setCharacterStream(parameterIndex, reader, length);

	}

	public void setClob(int i, Clob x) throws SQLException {
		oOriginalStatement.setClob(i, x);

	}

	public void setCursorName(String name) throws SQLException {
		oOriginalStatement.setCursorName(name);

	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		oOriginalStatement.setDate(parameterIndex, x);

	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
		throws SQLException {
		oOriginalStatement.setDate(parameterIndex, x, cal);

	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		oOriginalStatement.setDouble(parameterIndex, x);

	}

	/**
	 * The prepared text was rewritten and parsed before this setting can be changed; only the flag
	 * itself is passed to the driver.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
		oOriginalStatement.setEscapeProcessing(enable);

	}

	public void setFetchDirection(int direction) throws SQLException {
		oOriginalStatement.setFetchDirection(direction);

	}

	public void setFetchSize(int rows) throws SQLException {
		oOriginalStatement.setFetchSize(rows);

	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		oOriginalStatement.setFloat(parameterIndex, x);

	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		oOriginalStatement.setInt(parameterIndex, x);

	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		oOriginalStatement.setLong(parameterIndex, x);

	}

	public void setMaxFieldSize(int max) throws SQLException {
		oOriginalStatement.setMaxFieldSize(max);

	}

	public void setMaxRows(int max) throws SQLException {
		oOriginalStatement.setMaxRows(max);

	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		oOriginalStatement.setNull(parameterIndex, sqlType);

	}

	public void setNull(int paramIndex, int sqlType, String typeName)
		throws SQLException {
		oOriginalStatement.setNull(paramIndex, sqlType, typeName);

	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		oOriginalStatement.setObject(parameterIndex, x);

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
		throws SQLException {
		oOriginalStatement.setObject(parameterIndex, x, targetSqlType);

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
		throws SQLException {
		oOriginalStatement.setObject(parameterIndex, x, targetSqlType, scale);

	}

	public void setQueryTimeout(int seconds) throws SQLException {
		oOriginalStatement.setQueryTimeout(seconds);

	}

	public void setRef(int i, Ref x) throws SQLException {
		oOriginalStatement.setRef(i,x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		oOriginalStatement.setShort(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		oOriginalStatement.setString(parameterIndex, x);

	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		oOriginalStatement.setTime(parameterIndex, x);

	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
		throws SQLException {
		oOriginalStatement.setTime(parameterIndex, x, cal);

	}

	public void setTimestamp(int parameterIndex, Timestamp x)
		throws SQLException {
		oOriginalStatement.setTimestamp(parameterIndex, x);

	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
		throws SQLException {
		oOriginalStatement.setTimestamp(parameterIndex, x, cal);

	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
		throws SQLException {
		oOriginalStatement.setUnicodeStream(parameterIndex, x, length);

	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		oOriginalStatement.setURL(parameterIndex, x);

	}

	/**
	 * Describes the parameters of the rewritten SQL that the driver prepared.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return oOriginalStatement.getParameterMetaData();
	}

	public int getResultSetHoldability() throws SQLException {
		return oOriginalStatement.getResultSetHoldability();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return oOriginalStatement.getMoreResults(current);
	}

	/**
	 * This and the other execute and executeUpdate overloads with generated-key flags or column
	 * lists forward the SQL without rewriting, unlike the single-argument forms.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys)
		throws SQLException {
		return oOriginalStatement.executeUpdate(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return oOriginalStatement.execute(sql, autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return oOriginalStatement.executeUpdate(sql, columnIndexes);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return oOriginalStatement.execute(sql, columnIndexes);
	}

	/**
	 * Keys come from whatever execution the driver ran last, whether its SQL was rewritten or not.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		return oOriginalStatement.getGeneratedKeys();
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException { return oOriginalStatement.executeUpdate(sql, columnNames); }

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return oOriginalStatement.execute(sql, columnNames);
	}

	/*
	 * The members below are those that later JDBC versions added to Statement and
	 * PreparedStatement. Each passes straight to the driver statement.
	 */
	public boolean isClosed() throws SQLException { return oOriginalStatement.isClosed(); }

	/**
	 * Pooling hints and close-on-completion are held by the driver statement; the wrapper keeps no
	 * state for them.
	 */
	public void setPoolable(boolean poolable) throws SQLException { oOriginalStatement.setPoolable(poolable); }

	public boolean isPoolable() throws SQLException { return oOriginalStatement.isPoolable(); }

	public void closeOnCompletion() throws SQLException { oOriginalStatement.closeOnCompletion(); }

	public boolean isCloseOnCompletion() throws SQLException { return oOriginalStatement.isCloseOnCompletion(); }

	/**
	 * Only the driver statement is asked, so the wrapper class itself is not considered by unwrap
	 * or isWrapperFor.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return oOriginalStatement.unwrap(iface); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException { return oOriginalStatement.isWrapperFor(iface); }

	public void setRowId(int parameterIndex, RowId x) throws SQLException { oOriginalStatement.setRowId(parameterIndex, x); }

	public void setNString(int parameterIndex, String value) throws SQLException { oOriginalStatement.setNString(parameterIndex, value); }

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { oOriginalStatement.setNCharacterStream(parameterIndex, value, length); }

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { oOriginalStatement.setNCharacterStream(parameterIndex, value); }

	public void setNClob(int parameterIndex, NClob value) throws SQLException { oOriginalStatement.setNClob(parameterIndex, value); }

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { oOriginalStatement.setNClob(parameterIndex, reader, length); }

	public void setNClob(int parameterIndex, Reader reader) throws SQLException { oOriginalStatement.setNClob(parameterIndex, reader); }

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { oOriginalStatement.setClob(parameterIndex, reader, length); }

	public void setClob(int parameterIndex, Reader reader) throws SQLException { oOriginalStatement.setClob(parameterIndex, reader); }

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { oOriginalStatement.setBlob(parameterIndex, inputStream, length); }

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { oOriginalStatement.setBlob(parameterIndex, inputStream); }

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { oOriginalStatement.setSQLXML(parameterIndex, xmlObject); }

	/**
	 * The long length here and the int length in the older overload both reach the driver as
	 * given; the wrapper adds no check on length or stream.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { oOriginalStatement.setAsciiStream(parameterIndex, x, length); }

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { oOriginalStatement.setAsciiStream(parameterIndex, x); }

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { oOriginalStatement.setBinaryStream(parameterIndex, x, length); }

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { oOriginalStatement.setBinaryStream(parameterIndex, x); }

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { oOriginalStatement.setCharacterStream(parameterIndex, reader, length); }

	/**
	 * Without a length the driver reads the reader until its end, and the wrapper does not read or
	 * buffer it first.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { oOriginalStatement.setCharacterStream(parameterIndex, reader); }

}
