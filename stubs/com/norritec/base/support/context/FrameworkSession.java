/*
 * Stand-in for the host application framework's FrameworkSession: a Session over one JDBC
 * connection, which also serves as its "hibernate session".
 */
package com.norritec.base.support.context;

import com.norritec.base.api.sql.PreparedStatement;

import java.sql.Connection;

/**
 * Session over a JDBC connection to the application database.
 */
public class FrameworkSession implements Session
{
	private final Connection oConnection;

	FrameworkSession(Connection pConnection)
	{
		oConnection = pConnection;
	}

	public PreparedStatement createPreparedStatement(String pSql)
	{
		return new PreparedStatement(oConnection, pSql);
	}

	/** The JDBC connection; HibernateHelper.getConnection hands it back. */
	public Object getHibernateSession()
	{
		return oConnection;
	}
}
