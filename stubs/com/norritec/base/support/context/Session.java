/*
 * Stand-in for the host application framework's Session: a session on the application database
 * that makes named-bind prepared statements.
 */
package com.norritec.base.support.context;

import com.norritec.base.api.sql.PreparedStatement;

/**
 * A session on the application database.
 */
public interface Session
{
	PreparedStatement createPreparedStatement(String pSql);
}
