/*
 * Stand-in for the host application framework's SessionExecutable: runs execute() in a new
 * session on the application database (FrameworkSession.open tells how the database is set).
 */
package com.norritec.base.support.context;

import com.norritec.base.api.service.RequestContext;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.sql.Connection;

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
		FrameworkSession session = FrameworkSession.open(pRequestContext);
		try (Connection connection = (Connection) session.getHibernateSession())
		{
			SessionHolder.setSession(session);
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
