/*
 * Static helper that reads authentication-related server options and finds which authentication
 * class to use. setServerContext must run first, because the three option-reading methods use the
 * cached static serverUtil and throw NullPointerException while it is null. The two flag checks
 * treat only Y, ignoring case and surrounding spaces, as true. The class lookup runs a database
 * query in a new session and falls back to a fixed class name when there is no connection, no
 * matching row or an SQL error.
 */
package com.norritec.xai.server;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.support.context.FrameworkSession;
import com.norritec.base.support.context.SessionExecutable;
import com.norritec.base.support.context.SessionHolder;
import com.norritec.shared.common.HibernateHelper;
import com.norritec.shared.common.StringUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class AuthenticationUtil {

	private static ServerContext serverContext;
	private static ServerUtil serverUtil = null;
	
	private AuthenticationUtil(){
		
	}
	
	/**
	 * Casts to ServerContext, so any other object type throws ClassCastException; each call
	 * overwrites the shared static state.
	 */
	public static void setServerContext(Object pServerContext){
		serverContext = (ServerContext)pServerContext;
		serverUtil = serverContext.getServerUtil();
	}
	
	public static ServerUtil getServerUtil(){
		return serverUtil;
	}
	
	public static boolean enforceSOAPAuthentication(){
		
	    String enforceSOAPAuthentication = serverUtil.getServerOption(
	    			"enforceSOAPAuthentication");
		if (StringUtilities.isBlankOrNull(enforceSOAPAuthentication)) {
			return false;
		}
		// Example: " y " trims to "y" and matches, while "Yes" or "1" yields false.
		if (enforceSOAPAuthentication.trim().equalsIgnoreCase("Y")){
			return true;
		}
		return false;

	}

	public static boolean attemptClassicAuthentication(){
	  String attemptClassicAuthentication = serverUtil.getServerOption(
	   			"attemptClassicAuthentication");  			
		if (StringUtilities.isBlankOrNull(attemptClassicAuthentication)) {
			return false;
		}
		if (attemptClassicAuthentication.trim().equalsIgnoreCase("Y")){
			return true;
		}
	  return false;
	}
	
	public static String getAuthenticationClass(){
		
		final String authenticationClass = "com.norritec.xai.server.WSAuthenticationImpl";

		// Read before the session starts, so the anonymous executable uses this captured final
		// value as the query key.
		final String authenticationXAIClass = serverUtil.getServerOption("systemAuthenticationClass");
		
		SessionExecutable executable = new SessionExecutable() {

			public Object execute() throws Exception {
			
			    FrameworkSession frameworkSession = (FrameworkSession)SessionHolder.getSession();
			    Connection conn = HibernateHelper.getConnection(frameworkSession.getHibernateSession());
			    PreparedStatement preparedStatement = null;
			    
			    try {
			    	if (conn == null){
			    		return authenticationClass;
			    	}
			    	String sql = "SELECT CLASS_DEF FROM CI_XAI_CLASS WHERE XAI_CLASS_ID= ?";
					preparedStatement = conn.prepareStatement(sql);
                    preparedStatement.setString(1, authenticationXAIClass);
                    ResultSet resultSet = preparedStatement.executeQuery();
                    // When no row has the configured id, the default class is used; only the first
                    // row's CLASS_DEF is returned.
                    if(!resultSet.next()){
                    	return authenticationClass;
                    }	
                    return resultSet.getString("CLASS_DEF");
                } catch (SQLException e) {
                	return authenticationClass;
                } finally {
                	// Closing the statement closes its result set.
                	if (preparedStatement != null) preparedStatement.close();
                }
            }
		};
		RequestContext requestContext = new RequestContext();
        // The new session runs as the configured default user and language, with warnings ignored.
        requestContext.setUserId(serverUtil.getServerOption("defaultUser")); //$NON-NLS-1$
        requestContext.setLanguageCode(serverUtil.getServerOption("language")); //$NON-NLS-1$
        requestContext.ignoreWarnings(true);
        return (String) executable.doInNewSession(requestContext);
	}

	
}
