/*
 * Stand-in for the host application framework's SessionExecutable: runs execute() in a new
 * session on the application database. The database is set by the system properties
 * xai.db.url (default jdbc:h2:mem:xai;MODE=Oracle;DB_CLOSE_DELAY=-1), xai.db.user (default sa)
 * and xai.db.password (default empty).
 */
package com.norritec.base.support.context;

import com.norritec.base.api.service.RequestContext;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Work to run in a session of its own: the connection is opened, made current, committed after
 * execute() and closed.
 */
public abstract class SessionExecutable
{
	private static final Logger logger = LoggerFactory.getLogger(SessionExecutable.class);

	public abstract Object execute() throws Exception;

	/** Runs execute() in a new session; its exception comes back as an unchecked LoggedException. */
	public Object doInNewSession(RequestContext pRequestContext)
	{
		try (Connection connection = DriverManager.getConnection(
				System.getProperty("xai.db.url", "jdbc:h2:mem:xai;MODE=Oracle;DB_CLOSE_DELAY=-1"),
				System.getProperty("xai.db.user", "sa"),
				System.getProperty("xai.db.password", "")))
		{
			connection.setAutoCommit(false);
			SessionHolder.setSession(new FrameworkSession(connection));
			try
			{
				Object result = execute();
				connection.commit();
				return result;
			}
			finally
			{
				SessionHolder.setSession(null);
			}
		}
		catch (Exception e)
		{
			throw LoggedException.wrap(logger, "Error executing in a new session", e);
		}
	}
}
