/*
 * Stand-in for the host application framework's SessionHolder: the session current in this
 * thread, set by SessionExecutable.doInNewSession.
 */
package com.norritec.base.support.context;

/**
 * Current session of the thread.
 */
public final class SessionHolder
{
	private static final ThreadLocal<Session> oCurrentSession = new ThreadLocal<Session>();

	private SessionHolder()
	{
	}

	/** The current session, or null outside doInNewSession. */
	public static Session getSession()
	{
		return oCurrentSession.get();
	}

	static void setSession(Session pSession)
	{
		if (pSession == null)
		{
			oCurrentSession.remove();
		}
		else
		{
			oCurrentSession.set(pSession);
		}
	}
}
