/*
 * Stand-in for the host application framework's HibernateHelper: the "hibernate session" of the
 * stand-in FrameworkSession is its JDBC connection, which is handed back here.
 */
package com.norritec.shared.common;

import java.sql.Connection;

/**
 * Gives the JDBC connection of a framework session.
 */
public final class HibernateHelper
{
	private HibernateHelper()
	{
	}

	public static Connection getConnection(Object pHibernateSession)
	{
		return (Connection) pHibernateSession;
	}
}
