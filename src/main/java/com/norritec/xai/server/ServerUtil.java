package com.norritec.xai.server;

import com.norritec.base.api.service.PageHeader;
import com.norritec.base.api.service.RequestContext;
import com.norritec.serviceclient.IServiceDispatcher;
import com.norritec.serviceclient.ServiceDispatcherFactory;
import com.norritec.xai.common.MiscDatabaseUtil;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.externalparameters.db.PasswordCiphering;
import com.norritec.xai.util.xml.IXMLUtil;
import com.norritec.xai.util.xml.XMLFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Server-wide helpers for options, JDBC and JNDI lookups and logging. All of them read from the
 * external parameters held in the ServerContext.
 */
public class ServerUtil
	{
	// OPTION values
	public static final String DEFAULT_JDBC_CONNECTION = null;
	public static final String JNDI_USER_NOT_GIVEN     = null;
	public static final String JNDI_PASSWORD_NOT_GIVEN = null;

	private static final String OPTION_LIST_PARM_NAME = "Options";
	private static final String OPTION_VALUE_PARM_NAME  = "value";
	private ServerContext oServerContext;
	private IXMLUtil oXMLUtilObject;
	private String oLogMsgPrefix;

	public ServerUtil(ServerContext pServerContext, String pLogMsgPrefix)
		{
		oServerContext = pServerContext;
		oLogMsgPrefix = pLogMsgPrefix;
		oXMLUtilObject = XMLFactory.createXMLUtil();
		}

	/**
	 * Refreshes the data from the registry. Does nothing here.
	 */
	protected void refreshDataFromRegistry()
		{
		}
	
	/**
	 * Returns true if invoking the header info service fails.
	 * 
	 * @return true if there is a server error.
	 */
	public boolean isServerError()
		{
		boolean bServerError = false;
		
		// When XAIServer.isRunningInMPL is set, no probe is made and false is returned.
		if ( !XAIServer.isRunningInMPL )
			{
			// Invoke the header info service and see if we get an exception
			PageHeader header = new PageHeader();
			RequestContext context = new RequestContext();
			// The probe runs as the user named by the defaultUser option.
			context.setUserId(getServerOption("defaultUser"));
			context.setLanguageCode("ENG");
			IServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getServiceDispatcher();		
			try
				{
				// Any Throwable, Errors included, counts as a server error.
				serviceDispatcher.read("CILTINSP", header, context);	
				}
			catch (Throwable e)
				{
				bServerError = true;
				}
			}
		return bServerError;
		}
		
	/**
	 * Opens a database connection using the specified JDBC information.
	 * 
	 * @param  pConnectionName ({@link #DEFAULT_JDBC_CONNECTION DEFAULT_JDBC_CONNECTION} to use
	 *     the default connection) Name of connection defined in the external parameters.
	 * 
	 * @return Connection object for the new database connection or null if the 
	 *     connection name information could not be found in the external parameters.
	 * 
	 * @throws SQLException 
	 */
	public Connection getJDBCConnection(String pConnectionName) 
		throws SQLException
		{
		String connName;
		Connection newConn;
		
		// A null or empty name selects the connection named by the defaultJDBCConnection option.
		if (ServerUtil.DEFAULT_JDBC_CONNECTION == pConnectionName ||
		    pConnectionName.length() == 0)
		  {
		  connName = getServerOption("defaultJDBCConnection");
		  }
		else
		  connName = pConnectionName;
		  
	    IExternalParameters connParm = 
	      oServerContext.getExternalParameters().getListParameterItem("JDBCConnections", connName);
	    // An unknown connection name gives null, not an exception.
	    if (connParm == null)
		  return null;

	    String dbPassword = null;
	    
	    String dbUser = connParm.getParameterValue("databaseUser");
	    // The password is read only when a non-empty user is configured. If deciphering yields
	    // null or empty, the raw value is used as-is.
	    if (dbUser != null && dbUser.length() > 0)
	      {
	      String rawPassword = connParm.getParameterValue("databaseUserPassword");
	      dbPassword = PasswordCiphering.decipher(rawPassword);
	      if (dbPassword == null || dbPassword.length() == 0)
	        dbPassword = rawPassword;
	      }
	    
	    String connType = connParm.getParameterValue("type");
	    if (connType == null)
	      return null;

	    // database type: 1 = Oracle, 2 = DB2, 3 = MS SQL Server
	    int dbType;
	    // Matching is case-insensitive. Any type other than ORACLE, DB2 or MSSQL returns null.
	    // dbType is also passed to MiscDatabaseUtil for the schema step.
	    if (connType.toUpperCase().equals("ORACLE"))
	      {
		  dbType = 1;
	      }
	    else if (connType.toUpperCase().equals("DB2"))
	      {
		  dbType = 2;
	      }
	      else if (connType.toUpperCase().equals("MSSQL"))
	      {
		  dbType = 3;
	      }
	    else
	      return null;

        String url = connParm.getParameterValue("jdbcURL");
	    // A non-blank jdbcURL is used as given. Otherwise it is built from the parts, e.g. ORACLE
	    // with host h1, port 1521 and name ORCL gives jdbc:oracle:thin:@//h1:1521/ORCL.
	    if (url == null || url.trim().length() == 0)
	      {
	      String dbName = connParm.getParameterValue("databaseName");
	      // Only databaseName is required. A null host or port ends up as the text "null" in the
	      // URL.
	      if (dbName == null)
	        return null;
		  String host = connParm.getParameterValue("databaseHost");
		  String port = connParm.getParameterValue("databasePort");
		  String service = connParm.getParameterValue("databaseName");
		  if(dbType == 1)
		     {
		     url = "jdbc:oracle:thin:@//" + host + ':' + port + '/' + service;
		     }  
		  else if (dbType == 2)
		     {
			 url = "jdbc:db2:" + dbName;
	         }
	      else if (dbType == 3)
		     {
		     url = "jdbc:jtds:sqlserver://" + host + ':' + port + '/' + service;
		     }
		  else
		     {
		     log("Unable to create URL for database connection type: " + connType);
			 return null;
		     }
			
	      
	      }
		
        // Any non-null user, even an empty one, uses the three-argument form. In that case the
        // password may be null.
        if (dbUser != null)
          newConn = DriverManager.getConnection(url, dbUser, dbPassword);
        else
          newConn = DriverManager.getConnection(url);
        
        // Set auto-commit to false for the new connection.
        try
          {
          // The returned connection never auto-commits, so the caller must commit or roll back. If
          // this step fails, the connection is closed and null is returned.
          newConn.setAutoCommit(false);
          }
        catch(SQLException except)
          {
          log("Error setting autocommit to false for new connection while accessing sequence " + except);
          newConn.close();
          return null;
          }   
         
        // If a schema was specified for this connection, then we set the current schema
        // for this connection.
	    // Do not set a schema when it is the same as the db user.
        String schemaName = connParm.getParameterValue("databaseSchema");
        if (schemaName != null && schemaName.length() > 0)
          {
          try
			{
			// A schema equal to the user name, ignoring case, is not set.
			if (dbUser != null && schemaName.equalsIgnoreCase(dbUser))
			  schemaName = null;
		  
			if (schemaName != null)
	          newConn = MiscDatabaseUtil.getConnectionWithDBSchema(newConn, dbType, schemaName);  
			}
	      catch(SQLException error)
			{
			try
			  {
			  newConn.close();
			  }
		    catch(SQLException closeError)
			  {
			  log("Errror closing database connection: " + closeError);
			  }
			throw error;
			}
          }
      
		return newConn;
		}
	
	/**
	 * Creates a JNDI initial context for the specified server.
	 * 
	 * @param pServerName JNDI server name
	 * 
	 * @throws javax.naming.NamingException
	 */
	public Context getJNDIServerInitialContext(String pServerName)
		throws NamingException
		{
		return getJNDIServerInitialContext(pServerName, JNDI_USER_NOT_GIVEN, JNDI_PASSWORD_NOT_GIVEN);
		}
	
	/**
	 * Creates a JNDI initial context for the specified server with the given
	 * user name and password rather than the values configured in the parameters.
	 * 
	 * @param pServerName JNDI server name
	 * @param pUser User name for the JNDI server
	 * @param pPassword User password for the JNDI server
	 * 
	 * @throws javax.naming.NamingException
	 */
	public Context getJNDIServerInitialContext(String pServerName, String pUser, String pPassword)
		throws NamingException
		{
		boolean isLDAP = false;
		
		// An unknown server name gives null, not an exception.
		IExternalParameters serverParm =
			oServerContext.getExternalParameters().getListParameterItem("JNDIServers", pServerName);
	    if (serverParm == null)
		  return null;
		  
		Map<String, String> serverProp = new Hashtable<String,String>();
		
		String propertyValue = serverParm.getParameterValue("initialContextFactory");
		if (propertyValue != null)
		  serverProp.put(Context.INITIAL_CONTEXT_FACTORY, propertyValue);
		
		propertyValue = serverParm.getParameterValue("providerURL");
		if (propertyValue != null)
		  {
		  serverProp.put(Context.PROVIDER_URL, propertyValue);
		  propertyValue = propertyValue.toUpperCase();
		  }
		
		// Without a providerURL the server is treated as non-LDAP.
		isLDAP = (propertyValue != null && propertyValue.startsWith("LDAP"));
		
		// An explicit user overrides the configured one. The == compares with null.
		if (pUser != JNDI_USER_NOT_GIVEN)
		  propertyValue = pUser;
		else
		  propertyValue = serverParm.getParameterValue("user");
		if (propertyValue != null)
		  {
		  serverProp.put(Context.SECURITY_PRINCIPAL, propertyValue);
		  // Simple authentication is requested only for LDAP, and only when a principal is
		  // present.
		  if (isLDAP)
		    serverProp.put(Context.SECURITY_AUTHENTICATION, "simple");
		  }  
		
		if (pPassword != JNDI_PASSWORD_NOT_GIVEN)
		  propertyValue = pPassword;
		else
		  propertyValue = serverParm.getParameterValue("password");
		if (propertyValue != null)
		  serverProp.put(Context.SECURITY_CREDENTIALS, propertyValue);
		
		if (isLDAP)
		  {
		  // LDAP referrals are followed, and a directory context is returned instead of a plain
		  // one.
		  serverProp.put(Context.REFERRAL, "follow");
		  // The cast is sound because serverProp was created as a Hashtable.
		  return new InitialDirContext((Hashtable)serverProp);
		  }
		else
		  return new InitialContext((Hashtable)serverProp);
		}

	/**
	 * Find the value for the specified server option name.
	 * 
	 * @param pOptionName
	 * @return Returns the option value or null if the option name is not found.
	 */
	public String getServerOption(String pOptionName)
		{
		// Options are items of the Options list. The value comes from each item's value parameter.
		IExternalParameters optionParm =
		      oServerContext.getExternalParameters().getListParameterItem(OPTION_LIST_PARM_NAME, pOptionName);
		if (optionParm == null)
		  return null;
		else
		  return optionParm.getParameterValue(OPTION_VALUE_PARM_NAME);
		}

	/**
	 * Return the ServiceContext object for the given name.
	 *
	 * @param  pServiceName Name of service to return a context for.
	 *
	 * @return ServiceContext object. If there is an error then an exception is thrown.
	 */
	public ServiceContext getServiceContext(String pServiceName) 
		throws ServiceContextInitException
		{
		// Builds a new ServiceContext on every call; nothing is cached here.
		return new ServiceContext(oServerContext.getExternalParameters(),
		                          pServiceName);
		}
   /**
    * Return a XMLUtil object providing XML handling utilities.
    */
   public IXMLUtil getXMLUtil()
   {
	   return oXMLUtilObject;
   } 
	/**
	 * Write a message to the log/trace file.
	 * 
	 * @param pMsg The message to put out to the log
	 */
	public void log(String pMsg)
		{
		IEnvContext envContext = oServerContext.getEnvContext();
		// Without an environment context, messages go to standard output.
		if (null != envContext)
			{
			envContext.log(oLogMsgPrefix + pMsg);
			}
		else
			{
			System.out.println(oLogMsgPrefix + pMsg);			
			}
		}
	
	/**
	 * Write a message and exception dump to the log/trace file.
	 * 
	 * @param pMsg The message to put out to the log
	 * @param pException The exception to dump or null for no exception
	 */
	public void log(String pMsg, Throwable pException)
		{
		IEnvContext envContext = oServerContext.getEnvContext();
		if (null != envContext)
			{
			envContext.log(oLogMsgPrefix + pMsg, pException);
			}
		else
			{
			// On the standard output path the exception itself is not printed.
			System.out.println(oLogMsgPrefix + pMsg);			
			}
		}

	}
