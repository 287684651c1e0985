/*
 * Opens a java.sql.Connection described by an IExternalParameters set. getConnection chooses by
 * the "type" parameter: the exact value "CORDAPTIX" builds a CorDaptixConnection from the user and
 * language parameters, and any other value goes through DriverManager using the URL, user and
 * password parameters named by the constants.
 */
package com.norritec.xai.externalparameters.db;

import com.norritec.xai.externalparameters.IExternalParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class XaiDbConnectionFactory {

	public final static String	DATABASE_URL_PARM_NAME	  					= "jdbcURL";
	public final static String  DATABASE_USER_PARM_NAME                     = "databaseUser";
	public final static String  DATABASE_USER_PASSWORD_PARM_NAME            = "databaseUserPassword";
	public final static String  DATABASE_ENCRYPTED_USER_PASSWORD_PARM_NAME  = "databaseUserPasswordEnc";
	

	public static Connection getConnection (IExternalParameters pParmInfo) throws SQLException
	{
        String DBtype = pParmInfo.getParameterValue("type");
        Connection retVal = null;
        // The "type" parameter must be present, since its value is dereferenced directly; the
        // match is case-sensitive.
        if (DBtype.equals("CORDAPTIX")) {
        	retVal = createCordaptixJDBCConnection(pParmInfo);
        }
        else {
        	retVal = createStandardJDBCConnection(pParmInfo);
        }
		return retVal;
	}
	
	private static Connection createStandardJDBCConnection (
			IExternalParameters     pParmInfo ) throws SQLException
	{
        String jdbcUrl = pParmInfo.getParameterValue(DATABASE_URL_PARM_NAME);
        // The URL is the only required parameter for the DriverManager path; without it no
        // connection is attempted.
        if (jdbcUrl == null) {
        	throw new SQLException ( "Database URL parameter is missing" );
        }

        String user = pParmInfo.getParameterValue(DATABASE_USER_PARM_NAME);
        String password = null;	
        // The password is only looked up when a user is configured.
        if (user != null) {
            password = getDatabasePassword ( pParmInfo );
        }

        // get the connection
        Connection con;
        // Credentials are passed only when both are present; a user with no password of either
        // kind falls back to the URL-only call.
        if(user != null && password != null) {
        	con = DriverManager.getConnection (jdbcUrl, user, password);
        }
        else {
        	con = DriverManager.getConnection (jdbcUrl);
        }
        return con;        
	}
	
	private static Connection createCordaptixJDBCConnection (IExternalParameters pParmInfo) 
	{
		String cdxUser = pParmInfo.getParameterValue("CorDaptixUser");
		String cdxLang = pParmInfo.getParameterValue("CorDaptixLanguage");
		return new CorDaptixConnection(cdxUser, cdxLang);
	}

	private static String getDatabasePassword ( IExternalParameters pParmInfo ) {

		String Value = pParmInfo.getParameterValue(
				DATABASE_ENCRYPTED_USER_PASSWORD_PARM_NAME);

		// A non-empty encrypted password takes precedence and is deciphered; an empty or missing
		// one falls back to the plain password parameter, which may itself be null.
		if ( Value != null && Value.length() > 0 ) {
			Value = PasswordCiphering.decipher(Value);
		} 
		else {

			Value = pParmInfo.getParameterValue (
					DATABASE_USER_PASSWORD_PARM_NAME);
		}

		return Value;
	}

}
