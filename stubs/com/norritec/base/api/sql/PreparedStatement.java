/*
 * Stand-in for the host application framework's PreparedStatement: SQL with named binds (:name),
 * run over a JDBC connection with each :name replaced by ? in order.
 */
package com.norritec.base.api.sql;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query with named binds; execute() runs it and keeps its first row.
 */
public class PreparedStatement
{
	private static final Logger logger = LoggerFactory.getLogger(PreparedStatement.class);
	private static final Pattern BIND_PATTERN = Pattern.compile(":(\\w+)");

	private final Connection oConnection;
	private final String oJdbcSql;
	private final List<String> oBindNames = new ArrayList<String>();
	private final Map<String, String> oBindValues = new HashMap<String, String>();
	private SQLResultRow oFirstRow;

	public PreparedStatement(Connection pConnection, String pSql)
	{
		oConnection = pConnection;
		Matcher matcher = BIND_PATTERN.matcher(pSql);
		StringBuffer jdbcSql = new StringBuffer();
		while (matcher.find())
		{
			oBindNames.add(matcher.group(1));
			matcher.appendReplacement(jdbcSql, "?");
		}
		matcher.appendTail(jdbcSql);
		oJdbcSql = jdbcSql.toString();
	}

	/** Binds a string to :pName; the property name is not used by the stand-in. */
	public void bindString(String pName, String pValue, String pPropertyName)
	{
		oBindValues.put(pName, pValue);
	}

	/** Runs the statement; true when it gave a result set. */
	public boolean execute()
	{
		try (java.sql.PreparedStatement statement = oConnection.prepareStatement(oJdbcSql))
		{
			for (int i = 0; i < oBindNames.size(); i++)
			{
				statement.setString(i + 1, oBindValues.get(oBindNames.get(i)));
			}
			oFirstRow = null;
			if (!statement.execute())
			{
				return false;
			}
			try (ResultSet resultSet = statement.getResultSet())
			{
				if (resultSet.next())
				{
					ResultSetMetaData metaData = resultSet.getMetaData();
					Map<String, String> values = new HashMap<String, String>();
					for (int i = 1; i <= metaData.getColumnCount(); i++)
					{
						values.put(metaData.getColumnLabel(i).toUpperCase(), resultSet.getString(i));
					}
					oFirstRow = new SQLResultRow(values);
				}
			}
			return true;
		}
		catch (SQLException e)
		{
			throw LoggedException.wrap(logger, "Error executing " + oJdbcSql, e);
		}
	}

	/** The first row of the last execute(), or null when it had none. */
	public SQLResultRow firstRow()
	{
		return oFirstRow;
	}
}
