/*
 * Stand-in for the host application framework's SQLResultRow: one result row read from JDBC,
 * its values kept as strings by upper-case column name.
 */
package com.norritec.base.api.sql;

import java.util.Map;

/**
 * One row of a query result.
 */
public class SQLResultRow
{
	private final Map<String, String> oValues;

	SQLResultRow(Map<String, String> pValues)
	{
		oValues = pValues;
	}

	public String getString(String pColumn)
	{
		return oValues.get(pColumn.toUpperCase());
	}
}
