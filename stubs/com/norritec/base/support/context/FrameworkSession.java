/*
 * Stand-in for the host application framework's FrameworkSession: a Session over one JDBC
 * connection to the application database, which also serves as its "hibernate session". The
 * database is set by the system properties xai.db.url (default
 * jdbc:h2:mem:xai;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql',
 * which loads the tables of the XAI server), xai.db.user (default sa) and xai.db.password
 * (default empty).
 */
package com.norritec.base.support.context;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.api.sql.PreparedStatement;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Session over a JDBC connection to the application database.
 */
public class FrameworkSession implements Session
{
	private static final Logger logger = LoggerFactory.getLogger(FrameworkSession.class);

	private final Connection oConnection;

	FrameworkSession(Connection pConnection)
	{
		oConnection = pConnection;
	}

	/**
	 * Opens a session on a new connection, auto-commit off; the caller commits and closes the
	 * connection. The stand-in does not check the request context's user. A failure comes back
	 * as an unchecked LoggedException.
	 */
	public static FrameworkSession open(RequestContext pRequestContext)
	{
		try
		{
			Connection connection = DriverManager.getConnection(
					System.getProperty("xai.db.url",
							"jdbc:h2:mem:xai;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'"),
					System.getProperty("xai.db.user", "sa"),
					System.getProperty("xai.db.password", ""));
			connection.setAutoCommit(false);
			return new FrameworkSession(connection);
		}
		catch (SQLException e)
		{
			throw LoggedException.wrap(logger, "Error opening a session", e);
		}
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
