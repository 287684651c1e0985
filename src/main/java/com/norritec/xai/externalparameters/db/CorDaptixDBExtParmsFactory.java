package com.norritec.xai.externalparameters.db;

import com.norritec.shared.common.StringUtilities;
import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.ExternalParametersException;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.externalparameters.IUpdatableExternalParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class creates objects reflecting CorDaptix database settings.
 */
public class CorDaptixDBExtParmsFactory {
    private static final char PARAMETER_VARIABLE_NAME_SEPARATOR_CHAR  = '@';
	
	/**
	 * These are indices into sFieldToParmNameMaps, one per table read. They only need to be
	 * distinct and lower than NUMBER_OF_OBJECTS.
	 */
	private static final int IN_SERVICE_INDEX          = 0;
	private static final int ADAPTER_INDEX             = 1;
	private static final int ENVELOPE_HANLDER_INDEX    = 2;
	private static final int EXECUTER_INDEX            = 3;
	private static final int FORMAT_INDEX              = 4;
	private static final int JNDI_SERVER_INDEX         = 5;
	private static final int JDBC_CONNECTION_INDEX     = 6;
	private static final int JMS_CONNECTION_INDEX      = 7;
	private static final int JMS_QUEUE_INDEX           = 8;
	private static final int JMS_TOPIC_INDEX           = 9;
	private static final int RECEIVER_INDEX            = 10;
	private static final int RECEIVER_RESPONSE_INDEX   = 11;
	private static final int SENDER_INDEX              = 12;
	private static final int OPTION_INDEX              = 13;
	private static final int NUMBER_OF_OBJECTS         = 14;
    /**
     * This is only an initial capacity; longer variable names still fit.
     */
    private static final int VARIABLE_NAME_LEN         = 42;
	
	/**
	 * Each map relates a table column name, read with ResultSet.getString, to the output parameter
	 * it fills. NUMBER_OF_OBJECTS must stay one above the highest index.
	 */
	private static Map<String, String>[] sFieldToParmNameMaps = new HashMap[NUMBER_OF_OBJECTS];

	private static final Map<String, String> ENV_TYPE_FLAG;
	private static Map<String, String> sFormatTypeFlg;
	private static Map<String, String> sTransTypeFlg;
	private static Map<String, String> sSearchTypeFlg;
	private static Map<String, String> sStgupTypeFlg;
	private static Map<String, String> sJDBCConTypeFlg;
	private static Map<String, String> sJMSQueueTargetClientFlg;
	private static Map<String, String> sOptionTypeFlg;
	private static Map<String, String> sMsgEncodingFlg;
	private static Map<String, String> sOnEventFlg;
	private static Map<String, String> sSenderCtxtFlg;
	private static Map<String, String> sReceiverCtxtFlg;

	
	/**
	 * Both maps are rebuilt by each buildExternalParametersObject call and read by the row
	 * setters. reloadXaiInboundService rebuilds the variable map only.
	 */
	private Map<String, String> oClassNameMap;
	private Map<String, String> oParmVarValueMap;


	/**
	 * Prepare all static data required for creating the external parameters data structure.
	 * External parameters names and CorDaptix parameter names mappings (SQL keys/fields).
	 */
	static {
    	sFieldToParmNameMaps[IN_SERVICE_INDEX] = new HashMap();
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("REQUEST_SCHEMA","requestSchema");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("RESPONSE_SCHEMA","responseSchema");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("XAI_VERSION_ID","version");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("XAI_ADAPTER_ID","adapter");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("INPUT_XSL","requestXSL");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("RESPONSE_XSL","responseXSL");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("XAI_JDBC_CON_ID","JDBCConnection");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("RECORD_XSL","recordXSL");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("SVC_NAME","applServiceName");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("POST_ERROR_SW","postErrorSw");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("SCHEMA_NAME","schemaName");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("SCHEMA_TYPE_FLG","schemaType");
		sFieldToParmNameMaps[IN_SERVICE_INDEX].put("XAI_IN_SVC_ID","uploadServiceId");
		
		sFieldToParmNameMaps[ADAPTER_INDEX] = new HashMap();
		sFieldToParmNameMaps[ADAPTER_INDEX].put("XAI_JNDI_SVR_ID","JNDIServer");
		sFieldToParmNameMaps[ADAPTER_INDEX].put("DFLT_DATE_FORMAT","defaultDateFormat");
		sFieldToParmNameMaps[ADAPTER_INDEX].put("DFLT_TIME_FORMAT","defaultTimeFormat");
		sFieldToParmNameMaps[ADAPTER_INDEX].put("DFLT_DTTM_FORMAT","defaultDateTimeFormat");
		
		sFieldToParmNameMaps[ENVELOPE_HANLDER_INDEX] = new HashMap();
		sFieldToParmNameMaps[ENVELOPE_HANLDER_INDEX].put("ENV_URI","uri");
		
		sFieldToParmNameMaps[EXECUTER_INDEX] = new HashMap();
		sFieldToParmNameMaps[EXECUTER_INDEX].put("EXECUTER_URL","url");
		
		sFieldToParmNameMaps[FORMAT_INDEX] = new HashMap();
		sFieldToParmNameMaps[FORMAT_INDEX].put("FORMAT_EXPR","format");
		
		sFieldToParmNameMaps[JNDI_SERVER_INDEX] = new HashMap();
		sFieldToParmNameMaps[JNDI_SERVER_INDEX].put("INIT_CTXT_FACTORY","initialContextFactory");
		sFieldToParmNameMaps[JNDI_SERVER_INDEX].put("PROVIDER_URL","providerURL");
		
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX] = new HashMap();
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("XAI_JNDI_SVR_ID","JNDIServer");
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("DATABASE_NAME","databaseName");
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("DATABASE_USER","databaseUser");
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("DATABASE_PASSWORD","databaseUserPassword");
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("JDBC_URL","jdbcURL");
		sFieldToParmNameMaps[JDBC_CONNECTION_INDEX].put("JNDI_DATASOURCE","dataSource");
		
		sFieldToParmNameMaps[JMS_CONNECTION_INDEX] = new HashMap();
		sFieldToParmNameMaps[JMS_CONNECTION_INDEX].put("XAI_JNDI_SVR_ID","JNDIServer");
		sFieldToParmNameMaps[JMS_CONNECTION_INDEX].put("JNDI_CON_FACTORY","connectionFactory");
		
		sFieldToParmNameMaps[JMS_QUEUE_INDEX] = new HashMap();
		sFieldToParmNameMaps[JMS_QUEUE_INDEX].put("XAI_JNDI_SVR_ID","JNDIServer");
		sFieldToParmNameMaps[JMS_QUEUE_INDEX].put("QUEUE_NAME","queue");
		
		sFieldToParmNameMaps[JMS_TOPIC_INDEX] = new HashMap();
		sFieldToParmNameMaps[JMS_TOPIC_INDEX].put("XAI_JNDI_SVR_ID","JNDIServer");
		sFieldToParmNameMaps[JMS_TOPIC_INDEX].put("TOPIC_NAME","topic");
		
		sFieldToParmNameMaps[RECEIVER_INDEX] = new HashMap();
		sFieldToParmNameMaps[RECEIVER_INDEX].put("READ_INTERVAL","readInterval");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_EXECUTER_ID","executer");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_JMS_CON_ID","connectionFactory");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_JMS_QUEUE_ID","requestQueue");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_JMS_TOPIC_ID","requestTopic");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_JDBC_CON_ID","jdbcConnection");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("SCAN_DIRECTORY","scanDir");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("SCAN_FILE","scanFilePattern");
		sFieldToParmNameMaps[RECEIVER_INDEX].put("XAI_IN_SVC_ID","uploadServiceId");
		
		sFieldToParmNameMaps[RECEIVER_RESPONSE_INDEX] = new HashMap();
		sFieldToParmNameMaps[RECEIVER_RESPONSE_INDEX].put("XAI_SENDER_ID","sender");

		sFieldToParmNameMaps[SENDER_INDEX] = new HashMap();
		sFieldToParmNameMaps[SENDER_INDEX].put( "XAI_JMS_CON_ID","connectionFactory");
		sFieldToParmNameMaps[SENDER_INDEX].put( "XAI_JMS_QUEUE_ID","responseQueue");
		sFieldToParmNameMaps[SENDER_INDEX].put( "XAI_JMS_TOPIC_ID","responseTopic");
		sFieldToParmNameMaps[SENDER_INDEX].put( "XAI_JDBC_CON_ID","jdbcConnection");
		
		sFieldToParmNameMaps[OPTION_INDEX] = new HashMap();
		sFieldToParmNameMaps[OPTION_INDEX].put( "OPTION_VALUE","value");
		
		// Flag maps translate a stored code into the value written to the output. Codes missing
		// from a map leave the parameter unset.
		ENV_TYPE_FLAG = new HashMap();
		ENV_TYPE_FLAG.put( "DFLT","Default");
		ENV_TYPE_FLAG.put( "SOAP","SOAP");
		ENV_TYPE_FLAG.put( "SVBC","SiebelVBC");
		ENV_TYPE_FLAG.put( "SMSG","SiebelMessage");
		
		sFormatTypeFlg = new HashMap();
		sFormatTypeFlg.put( "TEXT","text");
		sFormatTypeFlg.put( "DATE","date");
		sFormatTypeFlg.put( "PHON","phone");
		sFormatTypeFlg.put( "CURR","currency");
		
		sTransTypeFlg = new HashMap();
		sTransTypeFlg.put( "READ","Read");
		sTransTypeFlg.put( "CHNG","Change");
		sTransTypeFlg.put( "ADD","Add");
		sTransTypeFlg.put( "LIST","List");
		sTransTypeFlg.put( "UPDT","Update");
		sTransTypeFlg.put( "SRCH","Search");
		sTransTypeFlg.put( "DFLT","Default");
		sTransTypeFlg.put( "DELT","Delete");
		
		sSearchTypeFlg = new HashMap();
		sSearchTypeFlg.put( "MAIN","main");
		sSearchTypeFlg.put( "ALT","alternate");
		sSearchTypeFlg.put( "ALT2","alt2");
		sSearchTypeFlg.put( "ALT3","alt3");
		sSearchTypeFlg.put( "ALT4","alt4");
		sSearchTypeFlg.put( "ALT5","alt5");
		sSearchTypeFlg.put( "ALT6","alt6");
		
		sStgupTypeFlg = new HashMap();
		sStgupTypeFlg.put( "CSV","CSV");
		sStgupTypeFlg.put( "DB","DB");
		sStgupTypeFlg.put( "SEQ","SEQ");
		
		sJDBCConTypeFlg = new HashMap();
		sJDBCConTypeFlg.put( "ORCL","ORACLE");
		sJDBCConTypeFlg.put( "DB2","DB2");
		sJDBCConTypeFlg.put( "JNDI","JNDI");
		// This value is a parameter variable reference. It is resolved against ParameterVariables
		// in setJDBCCon, not here.
		sJDBCConTypeFlg.put( "PRMF","@DBTYPE@");

		sJMSQueueTargetClientFlg = new HashMap();
		sJMSQueueTargetClientFlg.put( "JMS","JMS");
		sJMSQueueTargetClientFlg.put( "MQ","MQ");
		
		sMsgEncodingFlg = new HashMap();
		sMsgEncodingFlg.put( "ANSI","ANSI");
		sMsgEncodingFlg.put( "UTF8","UTF-8");
		
		sOnEventFlg = new HashMap();
		sOnEventFlg.put( "OK","ok");
		sOnEventFlg.put( "ALL","all");
		sOnEventFlg.put( "APPE","applicationError");
		sOnEventFlg.put( "SYSE","executionSystemError");
		
		sOptionTypeFlg = new HashMap();
		sOptionTypeFlg.put( "SCDR","schemaDir");
		sOptionTypeFlg.put( "XSDR","xslDir");
		sOptionTypeFlg.put( "XTRT","traceType");
		sOptionTypeFlg.put( "XTRF","traceFile");
		sOptionTypeFlg.put( "DFUS","defaultUser");
		sOptionTypeFlg.put( "LANG","language");
		sOptionTypeFlg.put( "MSJC","messagesJDBCConnection");
		sOptionTypeFlg.put( "ADPO","adminPort");
		sOptionTypeFlg.put( "MTRT","MPLTraceType");
		sOptionTypeFlg.put( "MTRF","MPLTraceFile");
		sOptionTypeFlg.put( "MLOG","MPLLogFile");
		
		sOptionTypeFlg.put( "SEJC","systemErrorTableJDBCConnection");
		sOptionTypeFlg.put( "SERI","systemErrorRetryInterval");
		sOptionTypeFlg.put( "SEMR","systemErrorMaxRetries");
		sOptionTypeFlg.put( "TPIS","threadPoolInitialSize");
		sOptionTypeFlg.put( "TPMS","threadPoolMaxSize");
		sOptionTypeFlg.put( "JPMS","JDBCConnPoolMaxSize");
		sOptionTypeFlg.put( "TPNA","poolNoneActivityTime");
		sOptionTypeFlg.put( "HBAU","HTTPBasicAuthUser");
		sOptionTypeFlg.put( "HBAP","HTTPBasicAuthPassword");
		sOptionTypeFlg.put( "MHAM","MPLHTTPAuthMethod");
		sOptionTypeFlg.put( "MHAU","MPLHTTPAuthUser");
		sOptionTypeFlg.put( "MHAP","MPLHTTPAuthPassword");
		sOptionTypeFlg.put( "DRSE","defaultResponseEncoding");
		sOptionTypeFlg.put( "MSER","maxSendingErrors");
		sOptionTypeFlg.put( "SNWT","senderWaitTime");
		sOptionTypeFlg.put( "ARSD","shouldAutoResend");
		sOptionTypeFlg.put( "XLOC","xaiOuboundSchemaLoc");
		sOptionTypeFlg.put( "XCHK","xaiSchemaValidationCheck");
		sOptionTypeFlg.put( "SEH5","sendErrorAsHttp500");
		sOptionTypeFlg.put( "TODO","outboundErrorTodo");

		sOptionTypeFlg.put( "SDAP", "systemAuthenticationProfile" );
		sOptionTypeFlg.put( "SDAC", "systemAuthenticationClass" );
		sOptionTypeFlg.put( "SDSA", "enforceSOAPAuthentication" );
		sOptionTypeFlg.put( "SDCA", "attemptClassicAuthentication" );

		sOptionTypeFlg.put( "EXFL", "emailXSLFileLocation" );
		sOptionTypeFlg.put( "EAFL", "emailAttachmentFileLocation" );
		sOptionTypeFlg.put( "EDES", "defaultEmailSender" );
		
		sOptionTypeFlg.put( "MREC", "numberRecordsMPLprocess" );
		
		sSenderCtxtFlg = new HashMap();
		sSenderCtxtFlg.put( "HTMT","HTTPMethod");
		sSenderCtxtFlg.put( "HTLU","HTTPLoginUser");
		sSenderCtxtFlg.put( "HTLP","HTTPLoginPassword");
		sSenderCtxtFlg.put( "HTTM","transportMethod");
		// A leading % marks a parameter that may occur on several rows.
		// setAdditionalSenderParameters strips the % and numbers the copies, so three HTHD rows
		// give header1, header2 and header3.
		sSenderCtxtFlg.put( "HTHD","%header");
		sSenderCtxtFlg.put( "HTFR","%formData");
		sSenderCtxtFlg.put( "HTU1","url1");
		sSenderCtxtFlg.put( "HTU2","url2");
		sSenderCtxtFlg.put( "HTU3","url3");
		sSenderCtxtFlg.put( "HTU4","url4");
		sSenderCtxtFlg.put( "HTU5","url5");
		sSenderCtxtFlg.put( "HTU6","url6");
		sSenderCtxtFlg.put( "HTU7","url7");
		sSenderCtxtFlg.put( "HTU8","url8");
		sSenderCtxtFlg.put( "HTU9","url9");
		sSenderCtxtFlg.put( "JMPR","JMSProvider");
		sSenderCtxtFlg.put( "TRCL","MQTargetClient");
		sSenderCtxtFlg.put( "SMHO","SMTPHOST");
		sSenderCtxtFlg.put( "SMUS","SMTPUser");
		sSenderCtxtFlg.put( "SMPW","SMTPPassword");
		sSenderCtxtFlg.put( "ODIR","outDir");
		sSenderCtxtFlg.put( "FLNM","outFileName");
		sSenderCtxtFlg.put( "APND","appendFlag");
		sSenderCtxtFlg.put( "ENCO","encoding");
		sSenderCtxtFlg.put( "APTF","appendTimeStampFormat");
		sSenderCtxtFlg.put( "FPNM","fileNameProcessorClassName");
		sSenderCtxtFlg.put( "BMSG","bytesMessage");
		sSenderCtxtFlg.put( "JMSU", "JMSUser" );
		sSenderCtxtFlg.put( "JMSP", "JMSPassword" );
		
		sReceiverCtxtFlg = new HashMap();
		sReceiverCtxtFlg.put( "JMPR","JMSProvider");
		sReceiverCtxtFlg.put( "ENCO","encoding");
		sReceiverCtxtFlg.put( "PRNM","filePreprocessorClassName");
		sReceiverCtxtFlg.put( "APTF","appendTimeStampFormat");
		sReceiverCtxtFlg.put( "MNPR","numberOfRecordsProcessed");
	}
	
	
	/**
	 * External Parameters object builder.
	 * 
	 * @param  parameterInfo    full external parameters object containing in Parameters and in ParameterLists the parameters 
	 *                          required to access the XAI DB. Each of these objects can be built using the 
	 *                          ExternalParameterFactory.getParametersInfo() method. 
	 * @return                  the corDaptix DB IExternalParameters object.
	 * @throws ExternalParametersException 
	 */
	public IExternalParameters buildExternalParametersObject( IExternalParameters parameterInfo ) throws ExternalParametersException {
		Connection con = null;
		try {
			// The connection is opened and owned here, and it is closed on every path. An
			// ExternalParametersException from the inner builder passes through unwrapped.
			con = XaiDbConnectionFactory.getConnection( parameterInfo );
			return buildExternalParametersObject( con, parameterInfo );
		} catch ( SQLException e ) {
			throw new ExternalParametersException("Error while reading parameters: " + e.toString(), e );
		} finally {
			// Close errors are ignored so they cannot replace the returned object or the wrapped
			// read error.
			try{ 
				if (con != null) {
					con.close();
					}
				}catch( SQLException exception ) {
			
				}
		}
	}
	

	/**
	 * External Parameters object builder.
	 * 
	 * @param con          an online JDBC connection to the XAI DB
	 * @param pParameterInfo   full external parameters object containing in Parameters and in ParameterLists the parameters 
	 *                          required to access the XAI DB. Each of these objects can be built using the 
	 *                          ExternalParameterFactory.getParametersInfo() method. 
	 * @return                  the corDaptix DB IExternalParameters object.
	 * @throws ExternalParametersException 
	 */
	public IExternalParameters buildExternalParametersObject( Connection con, IExternalParameters pParameterInfo ) throws ExternalParametersException {
		// When CISPLUS is YES in any letter case, VIEWNAME and STUB are also read for every
		// in-service. The map is static, so both entries stay for all later builds in this class
		// loader. CI_XAI_IN_SVC must then contain both columns, since each mapped column is read
		// by name.
		String sG2ParmValue =  pParameterInfo.getParameterValue ("CISPLUS");
		if ( ( sG2ParmValue != null) && (sG2ParmValue.toUpperCase().equals("YES"))) {
			synchronized( sFieldToParmNameMaps[IN_SERVICE_INDEX] ) {
				sFieldToParmNameMaps[IN_SERVICE_INDEX].put("VIEWNAME","viewName");
				sFieldToParmNameMaps[IN_SERVICE_INDEX].put("STUB","stub");
			}
		}
		
		// The type is required here even though it is only compared later, against "CORDAPTIX", to
		// decide on the default connection.
		String dbType = pParameterInfo.getParameterValue( "type" );
		if( dbType == null ) {
			throw new ExternalParametersException( "Database type is missing" );
		}
		try {
			// This map must be filled before any row is read, because every getFieldValue call
			// resolves @name@ references through it. Both instance maps are replaced on each
			// build, so one instance should run one build at a time.
			oParmVarValueMap = new HashMap();
			buildParameterVariableValuerMap(pParameterInfo, oParmVarValueMap);
			
			oClassNameMap = new HashMap();
			// This must run before the setters that turn XAI_CLASS_ID into an "object" class name:
			// receivers, adapters, executers and senders.
			fillClassNameMap( con, oClassNameMap );
			IUpdatableExternalParameters newExternalParmRootObject = ExternalParameterFactory.createUpdatableExternalParameterObject();
			newExternalParmRootObject.setId( "RegistryRoot" );
			setReceiver( con, newExternalParmRootObject );
			synchronized( sFieldToParmNameMaps[IN_SERVICE_INDEX] ) {
				setInService( con, newExternalParmRootObject );
			}
			setOption( con, newExternalParmRootObject );
			setAdapter( con, newExternalParmRootObject );
			setEnvelopeHandler( con, newExternalParmRootObject );
			setExecuter( con, newExternalParmRootObject );
			setFormat( con, newExternalParmRootObject );
			setJNDIServer( con, newExternalParmRootObject );
			setJDBCCon( con, newExternalParmRootObject );
			setJMSCon( con, newExternalParmRootObject );
			setJMSQueue( con, newExternalParmRootObject );
			setJMSTopic( con, newExternalParmRootObject );
			setSender( con, newExternalParmRootObject );
			// The ad-hoc input is applied after every table load, so it lands on the items already
			// read from the database. The steps below in turn depend on the ad-hoc entries being
			// present.
			setAdhocParameters( pParameterInfo, newExternalParmRootObject );
			// We must make sure that the relevant Options related parameters exist
			if ( newExternalParmRootObject.getListParameterItem("Options", "language") == null ) {
				IUpdatableExternalParameters langOptionParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
				langOptionParm.setId("language");
				langOptionParm.setParameter("value", "ENG");
				newExternalParmRootObject.setListItem("Options", "language", langOptionParm);
			}
			// Both HTTP password options are expected in ciphered form and are deciphered in
			// place. Because this runs after the ad-hoc Options, passwords given in the input
			// Options are deciphered too and must be supplied ciphered.
			IExternalParameters passParm=newExternalParmRootObject.getListParameterItem("Options", "HTTPBasicAuthPassword");
			if (passParm != null) {
				String pass=passParm.getParameterValue("value");
				pass=PasswordCiphering.decipher(pass);
				((IUpdatableExternalParameters)passParm).setParameter("value",pass);
			}
			passParm=newExternalParmRootObject.getListParameterItem("Options", "MPLHTTPAuthPassword");
			if (passParm != null) {
				String pass=passParm.getParameterValue("value");
				pass=PasswordCiphering.decipher(pass);
				((IUpdatableExternalParameters)passParm).setParameter("value",pass);
			}
			
			// The comparison is case-sensitive. Only exactly "CORDAPTIX" skips adding the default
			// connection.
			if(!dbType.equals("CORDAPTIX")){
				// Only the exact string "no" disables the default connection. "No", "NO" or any
				// other value keeps it.
				String value = pParameterInfo.getParameterValue( "setDefJDBCCon" );
				if( value == null || !value.equals( "no" ) ) {  // by default, or explicitly by user, the user's connection becomes the default
					IUpdatableExternalParameters defaultJDBCConnection = ExternalParameterFactory.createUpdatableExternalParameterObject();
					defaultJDBCConnection.setId( "DefaultJDBCConnection" );
					defaultJDBCConnection.setParameter("type",pParameterInfo.getParameterValue("type"));
					defaultJDBCConnection.setParameter("jdbcURL", pParameterInfo.getParameterValue("jdbcURL"));
					defaultJDBCConnection.setParameter("databaseUser", pParameterInfo.getParameterValue("databaseUser"));
					// An already ciphered databaseUserPasswordEnc is preferred. Otherwise the
					// plain databaseUserPassword is ciphered, so the stored entry always holds the
					// ciphered form.
					String password = pParameterInfo.getParameterValue( "databaseUserPasswordEnc" );
					if( password == null || password.length() == 0 ) {
						password = PasswordCiphering.cipher( pParameterInfo.getParameterValue("databaseUserPassword") );
					}
					defaultJDBCConnection.setParameter("databaseUserPassword", password );
					defaultJDBCConnection.setParameter("databaseSchema", pParameterInfo.getParameterValue("databaseSchema"));
					newExternalParmRootObject.setListItem( "JDBCConnections", "DefaultJDBCConnection", defaultJDBCConnection );
				
					// This option names the entry just added. It is written after the ad-hoc
					// Options, so it is the last value set for that name.
					IUpdatableExternalParameters newOption = ExternalParameterFactory.createUpdatableExternalParameterObject();
					newOption.setId("defaultJDBCConnection");
					newOption.setParameter( "value", "DefaultJDBCConnection" );
					newExternalParmRootObject.setListItem( "Options", "defaultJDBCConnection", newOption );
				}
			}
			
			// This runs last so that it also covers the default connection and the ad-hoc JDBC
			// connections.
			Iterator jdbcConnIterator = newExternalParmRootObject.getListParameterIterator( "JDBCConnections");
			while( jdbcConnIterator != null && jdbcConnIterator.hasNext() ) {
				IUpdatableExternalParameters jdbcConnParms = (IUpdatableExternalParameters)jdbcConnIterator.next();
				// If a default schema equal to either the jdbcConnParma user name or the empty string was set, we clear
				// this "default schema" as it is useless.
				String userId = jdbcConnParms.getParameterValue( "databaseUser" );
				if( userId != null ) {
					userId = userId.trim().toUpperCase();
					String schemaName = jdbcConnParms.getParameterValue( "databaseSchema" );
					// Both sides are trimmed and upper-cased. User " scott " with schema "Scott"
					// clears the schema, and so does an empty schema. A connection with no
					// databaseUser is left alone.
					if (schemaName != null && (schemaName.length() == 0 || userId.equals( schemaName.trim().toUpperCase() ) ) ) {
						jdbcConnParms.setParameter( "databaseSchema", null );
					}
				}
			}
	
			return newExternalParmRootObject;
		} catch ( SQLException e ) {
			throw new ExternalParametersException("Error while reading parameters: " + e.toString(), e );
		}
	}
	
	
	/**
	 * Copy each parameter variable found in parameter IExternalParameters object into its new related map rawName=>value.
	 * 
	 * @param pParameterInfo   the external parameters input object.
	 * @param pMap             the map in which to store the parameter variables.
	 */
	private static void buildParameterVariableValuerMap(IExternalParameters pParameterInfo, Map<String, String> pMap ) {
		Iterator parmVarIterator = pParameterInfo.getListParameterIterator( "ParameterVariables");
		if( parmVarIterator == null  ) {
			// No parameter variables defined.
			return;
		}
		while( parmVarIterator.hasNext() ) {
			IExternalParameters currVar = (IExternalParameters)parmVarIterator.next();
			String varName  = currVar.getId();
			String varValue = currVar.getParameterValue( "value" );
			// Duplicate ids keep the last value. A null value is stored as well, and such a
			// variable is then left unreplaced in field values.
			pMap.put( varName, varValue );
		}
	}
	

	/**
	 * Fill a Map containing key value pairs CI_XAI_CLASS.XAI_CLASS_ID => CI_XAI_CLASS.CLASS_DEF
	 * 
	 * @param con               the DB connection object
	 * @param pClassNameMap     the Map to fill in 
	 * @throws SQLException
	 */
	private void fillClassNameMap( Connection con, Map<String, String> pClassNameMap ) throws SQLException {
		Statement stmt = con.createStatement();
		ResultSet resultSet = stmt.executeQuery( "select XAI_CLASS_ID,CLASS_DEF from CI_XAI_CLASS" );
		while( resultSet.next() ) {
			String classId   = CorDaptixDBExtParmsFactory.this.getFieldValue( resultSet, "XAI_CLASS_ID" );
			String className = CorDaptixDBExtParmsFactory.this.getFieldValue( resultSet, "CLASS_DEF" );
			// Class ids and names also go through variable replacement. Rows with either column
			// blank are skipped, and an XAI_CLASS_ID missing from this map produces no "object"
			// parameter.
			if( classId != null && className != null ) {
				pClassNameMap.put( classId, className );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Extract the field values from the SQL object ResultSet. 
	 * 
	 * @param pRs           the ResultSet object
	 * @param pFieldName    the name of the field
	 * @return              String  the field value
	 * @throws SQLException
	 */
	private String getFieldValue( java.sql.ResultSet pRs, String pFieldName ) throws SQLException {
		return getFieldValue( pRs, pFieldName, oParmVarValueMap );
	}

	
	/**
	 * Extract the field values from the SQL object ResultSet. 
	 * 
	 * @param pRs               the ResultSet object
	 * @param pFieldName        the name of the field
	 * @param pParmVarMap		map containing parameter variables definitions
	 * @return                  the field value
	 * @throws SQLException     if a SQL access error occurs
	 */
	private static String getFieldValue( java.sql.ResultSet pRs, String pFieldName, Map pParmVarMap ) throws SQLException {
		String value = pRs.getString( pFieldName );
		// Blank or null columns become null so callers can skip unset fields. Other values have
		// variables replaced first and are trimmed afterwards, so spaces at the ends of a
		// substituted value are removed too. For example, "  @HOST@ " with HOST=" db1" gives
		// "db1".
		if( StringUtilities.isBlankOrNull( value ) ) {
			value = null;
		} else {
			value = getValueAfterReplacingVariables(value, pParmVarMap).trim();
		}

		return value;
	}
	
	
	/**
	 * Translate the value read from the DB to the new translated external parameters value.  
	 * 
	 * @param pOriginalValue    the original value read from the db
	 * @param pFlagToValueMap   the translation map 
	 * @return                  the new value or null if the translation was not successful
	 */
	private static String getTranslatedFLGValue( String pOriginalValue, Map pFlagToValueMap ) {
		// The lookup is exact and case-sensitive on the trimmed code, so "orcl" does not match
		// "ORCL". An unknown code gives null, and callers then leave the parameter unset.
		if( pOriginalValue != null ) {
			return (String)pFlagToValueMap.get( pOriginalValue );
		}
		return null;
	}
	


	/**
	 * Search for "@parmVar@" occurrences in the pRawValue parameter and if found, replace them by their corresponding value in pParmVarValueMap.
	 * The algorithm recognizes the @@ expression as an @ character. Any variable name that does not have a corresponding value is accepted as is.
	 * Note that parameter variables may appear more than once in pRawValue.
	 * 
	 * @param pRawValue         the parameter/string to scan for variables
	 * @param pParmVarValueMap  the Map where parameter variables are mapped to their values.
	 * @return                  the new string 
	 */
	private static String getValueAfterReplacingVariables(String pRawValue, Map pParmVarValueMap ) {
		// A complete reference needs at least three characters, as in "@x@", so shorter values are
		// returned without scanning.
		if( pRawValue == null || pRawValue.length() < 3 ) {
			return pRawValue;
		}
		if( pRawValue.indexOf( PARAMETER_VARIABLE_NAME_SEPARATOR_CHAR ) < 0 ) {
			// There is no variable to replace in this value. So we return it as is.
			return pRawValue;
		}

		// With ParameterVariables HOST=db1, "jdbc:@HOST@:1521" becomes "jdbc:db1:1521". An unknown
		// "@X@" is kept as "@X@", and an unclosed "a@b" comes back as "a@b". Both initial
		// capacities are only sizing hints; the buffers grow as needed.
		StringBuffer newValue = new StringBuffer( pRawValue.length() * 2 );
		StringBuffer currVarName = new StringBuffer( VARIABLE_NAME_LEN );
		boolean inParmName = false;
		for( int iLoop = 0; iLoop < pRawValue.length(); iLoop++ ) {
			char charVal = pRawValue.charAt( iLoop );
			if( charVal == PARAMETER_VARIABLE_NAME_SEPARATOR_CHAR ) {
				if ( ( iLoop + 1 < pRawValue.length() ) && ( pRawValue.charAt( iLoop + 1 ) == PARAMETER_VARIABLE_NAME_SEPARATOR_CHAR )) {
					// So we access the @@ expression as one @ character and we skip the next one. 
					charVal = pRawValue.charAt( iLoop++ );
					if( inParmName ) {
						// We allow a variable name to include a @@ expression within it. But a @@ in a variable name is used as one @.
						currVarName.append( charVal );
					} else {
						newValue.append( charVal );
					}
				} else if( inParmName ) {
					// An ending @ and char stands for a parameter value.
					String varValue = (String)pParmVarValueMap.get( currVarName.toString() );
					// A variable whose value is null in the map is treated like an unknown one, so
					// its reference stays in the text.
					if( varValue != null ) {
						// The variable was found: its raw value is added. 
						newValue.append( varValue );
					} else {
						// The variable was not found in the ParameterVariable list: keep it as is.
						newValue.append( '@' ).append( currVarName ).append( '@' );
					}
					currVarName.setLength( 0 );
					inParmName = false;
				} else {
					// A starting @ stands for a start of ParameterVariable parameter variable.
					inParmName = true;
				}
			} else {
				if( inParmName ) {
					currVarName.append( charVal );
				} else {
					newValue.append( charVal );
				}
			}
		}
		if( inParmName ) {
			// If a @ is still opened, then this @ is not the start of ParameterVariable parameter variable because it was not closed.
			newValue.append( '@' ).append( currVarName.toString() );
		}

		return newValue.toString();
	}
	

	/**
	 * Fill pParmToSet with the set of Adapters objects.
	 * 
	 * @param con           the DB connection object
	 * @param pParmToSet    the output parameter to set contains all found Adapters set
	 * @throws SQLException
	 */
	private void setAdapter( Connection con, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = con.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_ADAPTER" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currAdapterParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_ADAPTER_ID" );
			if( itemId != null ) {
				currAdapterParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[ADAPTER_INDEX], currAdapterParm );
				setFLGFieldValue( getFieldValue( resultSet, "XAI_CLASS_ID" ), "object", oClassNameMap, currAdapterParm );
				pParmToSet.setListItem( "Adapters", itemId,  currAdapterParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * This method scans an input external parameters and copies the ad-hoc parameters that it contains into pParmToSet. 
	 * An ad-hoc parameter is a parameter that corresponds to a section in the executed service and which does not come
	 * from the XAI tables. It is the reason why we copy it to the output external parameters object.
	 * 
	 * @param  pParmInfo    the input Parameters and ParameterLists of the executed service.
	 * @param  pParmToSet   the corDaptix object to complete.
	 */
	private void setAdhocParameters( IExternalParameters pParmInfo, IUpdatableExternalParameters pParmToSet ) {
		// Each input option becomes a fresh item that holds only its value, set under the option's
		// id. Options without an id or a value are skipped.
		Iterator parmIterator = pParmInfo.getListParameterIterator( "Options");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				String value = currAdhocParm.getParameterValue( "value" );
				if( name != null && value != null ) {
					IUpdatableExternalParameters newParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
					newParm.setId( name );
					newParm.setParameter("value", value);
					pParmToSet.setListItem("Options", name, newParm );
				}
			}
		}
		
		// For JNDI servers only providerURL, initialContextFactory, user and password are taken,
		// and only when non-null. Values read from the database stay for anything the input leaves
		// out.
		parmIterator = pParmInfo.getListParameterIterator( "JNDIServers");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				if( name != null ) {
					IUpdatableExternalParameters currParm = (IUpdatableExternalParameters)pParmToSet.getListParameterItem( "JNDIServers", name );
					if( currParm == null ) {
						currParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
						currParm.setId( name );
						pParmToSet.setListItem("JNDIServers", name, currParm );
					}
					String value = currAdhocParm.getParameterValue("providerURL");
					if( value != null ) {
						currParm.setParameter("providerURL", value);
					}
					value = currAdhocParm.getParameterValue("initialContextFactory");
					if( value != null ) {
						currParm.setParameter("initialContextFactory", value);
					}
					value = currAdhocParm.getParameterValue("user");
					if( value != null ) {
						currParm.setParameter("user", value);
					}
					value = currAdhocParm.getParameterValue("password");
					if( value != null ) {
						currParm.setParameter("password", value);
					}
				}
			}
		}
		
		parmIterator = pParmInfo.getListParameterIterator( "Senders");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				if( name != null ) {
					IUpdatableExternalParameters currParm = (IUpdatableExternalParameters)pParmToSet.getListParameterItem( "Senders", name );
					if( currParm == null ) {
						currParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
						currParm.setId( name );
						pParmToSet.setListItem("Senders", name, currParm );
					}
					// For Senders, Receivers, JDBCConnections and Adapters, every listed parameter
					// is copied, null values included, into an existing or new item with the same
					// id.
					String[] parmList = currAdhocParm.getParametersList();
					for ( int i=0; i < parmList.length; i++ ) {
						String value = currAdhocParm.getParameterValue( parmList[i] );
						currParm.setParameter( parmList[i], value );
					}
				}
			}
		}
		
		parmIterator = pParmInfo.getListParameterIterator( "Receivers");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				if( name != null ) {
					IUpdatableExternalParameters currParm = (IUpdatableExternalParameters)pParmToSet.getListParameterItem( "Receivers", name );
					if( currParm == null ) {
						currParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
						currParm.setId( name );
						pParmToSet.setListItem("Receivers", name, currParm );
					}
					String[] parmList = currAdhocParm.getParametersList();
					for ( int i=0; i < parmList.length; i++ ) {
						String value = currAdhocParm.getParameterValue( parmList[i] );
						currParm.setParameter( parmList[i], value );
					}
				}
			}
		}
		
		parmIterator = pParmInfo.getListParameterIterator( "JDBCConnections");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				if( name != null ) {
					IUpdatableExternalParameters currParm = (IUpdatableExternalParameters)pParmToSet.getListParameterItem( "JDBCConnections", name );
					if( currParm == null ) {
						currParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
						currParm.setId( name );
						pParmToSet.setListItem("JDBCConnections", name, currParm );
					}
					String[] parmList = currAdhocParm.getParametersList();
					for ( int i=0; i < parmList.length; i++ ) {
						String value = currAdhocParm.getParameterValue( parmList[i] );
						currParm.setParameter( parmList[i], value );
					}
				}
			}
		}
		
		parmIterator = pParmInfo.getListParameterIterator( "Adapters");
		if( parmIterator != null  ) {
			while( parmIterator.hasNext() ) {
				IExternalParameters currAdhocParm = (IExternalParameters)parmIterator.next();
				String name = currAdhocParm.getId();
				if( name != null ) {
					IUpdatableExternalParameters currParm = (IUpdatableExternalParameters)pParmToSet.getListParameterItem( "Adapters", name );
					if( currParm == null ) {
						currParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
						currParm.setId( name );
						pParmToSet.setListItem("Adapters", name, currParm );
					}
					String[] parmList = currAdhocParm.getParametersList();
					for ( int i=0; i < parmList.length; i++ ) {
						String value = currAdhocParm.getParameterValue( parmList[i] );
						currParm.setParameter( parmList[i], value );
					}
				
					// LDAPEntries are carried over only for Adapters, each under its own id.
					Iterator oLDAPEntriesIterator = currAdhocParm.getListParameterIterator("LDAPEntries");
					IExternalParameters currLDAPEntryParm;
					if( oLDAPEntriesIterator != null ) {
						while ( oLDAPEntriesIterator.hasNext() ) {
							currLDAPEntryParm = (IExternalParameters)oLDAPEntriesIterator.next();
							currParm.setListItem("LDAPEntries", currLDAPEntryParm.getId(), currLDAPEntryParm );
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Fill pParmToSet with the additional receiver parameters set that are associated with receiver pReceiverId.
	 * 
	 * @param pReceiverId   the DB receiver id needed to retrieve the related rows.
	 * @param con           the DB connection object 
	 * @param pParmToSet    the output parameter
	 * @throws SQLException
	 */
	private void setAdditionalReceiverParameters(String pReceiverId, Connection con, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		// lastParmName starts empty, so the first repeated name always begins its count at 1.
		String parmName;
		String parmValue;
		String lastParmName = "";
		int parmCount = 0;
		Statement stmt = con.createStatement();
		// Quotes in the id are doubled so that it stays a single SQL literal
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_RCVR_CTX where XAI_RCVR_ID='" + pReceiverId.replace( "'", "''" ) + "' order by RCVR_CTXT_FLG" );
		while( resultSet.next() ) {
			parmName = getTranslatedFLGValue( getFieldValue( resultSet, "RCVR_CTXT_FLG" ), sReceiverCtxtFlg );
			if( parmName != null ) {
				parmValue = getFieldValue( resultSet, "CTXT_VAL" );
				if( parmValue != null ) {

					// The numbering relies on the ORDER BY on RCVR_CTXT_FLG keeping rows of one
					// flag together, and it restarts whenever the name changes. No entry in
					// sReceiverCtxtFlg starts with %, so with this map every receiver name takes
					// the else branch.
					if ( parmName.charAt( 0 ) == '%' ) {  // support repeated parm names
						parmName = parmName.substring( 1 );
						if( ! lastParmName.equals( parmName ) ) {
							lastParmName = parmName;
							parmCount = 0;
						}
						parmCount++;
						parmName += parmCount;
					} else {
						lastParmName = parmName;
					}

					pParmToSet.setParameter( parmName, parmValue );
				}
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Fill pParmToSet with the additional sender parameters set that are associated with sender pSenderId.
	 * 
	 * @param pSenderId     the DB sender id needed to retrieve the related rows.
	 * @param con           the DB connection object 
	 * @param pParmToSet    the output parameter 
	 * @throws SQLException
	 */
	private void setAdditionalSenderParameters(String pSenderId, Connection con, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		String parmName;
		String parmValue;
		// lastParmName starts empty, so the first repeated name always begins its count at 1.
		String lastParmName = "";
		int parmCount = 0;
		Statement stmt = con.createStatement();
		// Quotes in the id are doubled so that it stays a single SQL literal
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_SNDR_CTX where XAI_SENDER_ID='" + pSenderId.replace( "'", "''" ) + "' order by SENDER_CTXT_FLG" );
		while( resultSet.next() ) {
			parmName = getTranslatedFLGValue( getFieldValue( resultSet, "SENDER_CTXT_FLG" ), sSenderCtxtFlg );
			if( parmName != null ) {
				parmValue = getFieldValue( resultSet, "CTXT_VAL" );
				if( parmValue != null ) {

					// Rows arrive ordered by SENDER_CTXT_FLG, so all rows of one flag are
					// consecutive and get numbered 1..n. The count restarts whenever a different
					// name appears: HTFR, HTFR, HTHD gives formData1, formData2, header1. Without
					// that ordering, interleaved rows would restart the numbering and reuse
					// suffixes.
					if ( parmName.charAt( 0 ) == '%' ) {  // support repeated parm names
						parmName = parmName.substring( 1 );
						if( ! lastParmName.equals( parmName ) ) {
							lastParmName = parmName;
							parmCount = 0;
						}
						parmCount++;
						parmName += parmCount;
					} else {
						lastParmName = parmName;
					}

					pParmToSet.setParameter( parmName, parmValue );
				}
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Set all found EnvelopeHandler object descriptions into pParmToSet.
	 * 
	 * @param pCon          the connection to the XAI DB 
	 * @param pParmToSet    the object to complete with the all Envelope Handler parameters found.
	 * @throws SQLException
	 */
	private void setEnvelopeHandler( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_ENV_HNDL" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currEnvHandlerParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_ENV_HNDL_ID" );
			if( itemId != null ) {
				currEnvHandlerParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[ENVELOPE_HANLDER_INDEX], currEnvHandlerParm );
				setFLGFieldValue( getFieldValue( resultSet, "ENV_TYPE_FLG" ), "type", ENV_TYPE_FLAG, currEnvHandlerParm );
				pParmToSet.setListItem( "EnvelopeHandlers", itemId,  currEnvHandlerParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	

	/**
	 * Set ALL XAI Executers object descriptions into pParmToSet.
	 * 
	 * @param pCon          the connection to the XAI DB 
	 * @param pParmToSet    the object to complete with the all Executer parameters found.
	 * @throws SQLException
	 */
	private void setExecuter( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_EXECUTER" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currExecuterParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_EXECUTER_ID" );
			if( itemId != null ) {
				currExecuterParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[EXECUTER_INDEX], currExecuterParm );
				setFLGFieldValue( getFieldValue( resultSet, "XAI_CLASS_ID" ), "object", oClassNameMap, currExecuterParm );
				pParmToSet.setListItem( "Executers", itemId,  currExecuterParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Set the translated DB field value into the corDaptix Parameter. The translation maps a DB code to a readable value.
	 * 
	 * @param pFieldValue     the DB field value
	 * @param pParmName       the name of the Parameter to fill
	 * @param pFlagToValueMap the translation map
	 * @param pParmToSet      the object to complete with the parameter field coded value
	 */
	private static void setFLGFieldValue( String pFieldValue, String pParmName, Map pFlagToValueMap, IUpdatableExternalParameters pParmToSet ) {
		if( pFieldValue != null ) {
			String value = getTranslatedFLGValue( pFieldValue, pFlagToValueMap );
			if( value != null ) {
				pParmToSet.setParameter( pParmName, value );
			}
		}
	}
	
	
	/**
	 * Fill pParmToSet with the set of Format objects.
	 * 
	 * @param con           the DB connection object
	 * @param pParmToSet    the output parameter to set contains all found Formats set
	 * @throws SQLException
	 */
	private void setFormat( Connection con, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = con.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_FORMAT" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currFormatParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_FORMAT_ID" );
			if( itemId != null ) {
				currFormatParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[FORMAT_INDEX], currFormatParm );
				setFLGFieldValue( getFieldValue( resultSet, "FORMAT_TYPE_FLG" ), "type", sFormatTypeFlg, currFormatParm );
				pParmToSet.setListItem( "Formats", itemId,  currFormatParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Set all XAI In Services object description into pParmToSet. The method fills pParmToSet with as many objects as there are rows for
	 * the CI_XAI_IN_SVC table, each service being identified by its name.
	 * 
	 * @param con           the DB connection object
	 * @param pParmToSet    the output parameter to set with all services
	 * @throws SQLException
	 */
	private void setInService( Connection con, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = con.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_IN_SVC" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currServiceParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			// Services are keyed by XAI_IN_SVC_NAME. XAI_IN_SVC_ID only fills the uploadServiceId
			// parameter.
			String itemId = getFieldValue( resultSet,"XAI_IN_SVC_NAME" );
			if( itemId != null ) {
				currServiceParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[IN_SERVICE_INDEX], currServiceParm );
				setSWFieldValue( getFieldValue( resultSet, "ACTIVE_SW" ), "active", currServiceParm );
				setSWFieldValue( getFieldValue( resultSet, "TRACE_SW" ), "trace", currServiceParm );
				setSWFieldValue( getFieldValue( resultSet, "DEBUG_SW" ), "debug", currServiceParm );
				setFLGFieldValue( getFieldValue( resultSet, "TRANS_TYPE_FLG" ), "transactionType", sTransTypeFlg, currServiceParm );
				setFLGFieldValue( getFieldValue( resultSet, "SEARCH_TYPE_FLG" ), "searchType", sSearchTypeFlg, currServiceParm );
				setFLGFieldValue( getFieldValue( resultSet, "STGUP_TYPE_FLG" ), "uploadFileType", sStgupTypeFlg, currServiceParm );
				pParmToSet.setListItem( "Services", itemId,  currServiceParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	

	/* Reloads the XAI In Services definitions from the XAI DB and puts the results in the given external parameters.
	 *  
	 * @param  paramInfo        xml-formatted string containing the external parameters from which the DB connection data can be retrieved.
	 * @param  pParmToSet       the IUpdatableExternalParameters to set 
	 * @throws SQLException
	 */
	public void reloadXaiInboundService( String paramInfo, IUpdatableExternalParameters pParmToSet ) throws SQLException, ExternalParametersException {
		IExternalParameters externalParamsInfo = ExternalParameterFactory.getParametersInfo( paramInfo );
		Connection conn = null ;
		oParmVarValueMap = new HashMap();
		buildParameterVariableValuerMap(externalParamsInfo, oParmVarValueMap);
		// The connection is opened outside the try, so a failed open has nothing to close.
		conn = XaiDbConnectionFactory.getConnection( externalParamsInfo );
		try {
			synchronized( sFieldToParmNameMaps[IN_SERVICE_INDEX] ) {
				setInService( conn, pParmToSet );
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
	
	
	/**
	 * Set all JDBC connection object description into pParmToSet.
	 * 
	 * @param pCon          the connection to the XAI DB
	 * @param pParmToSet    the output parameter to set with all JDBC Connections
	 * @throws SQLException
	 */
	private void setJDBCCon( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_JDBC_CON" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currJDBCConParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_JDBC_CON_ID" );
			if( itemId != null ) {
				currJDBCConParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[JDBC_CONNECTION_INDEX], currJDBCConParm );
				setFLGFieldValue( getFieldValue( resultSet, "JDBC_CON_TYPE_FLG" ), "type", sJDBCConTypeFlg, currJDBCConParm );
				// The PRMF flag translates to the literal "@DBTYPE@". Flag translation runs after
				// getFieldValue has already replaced variables in the stored code, so the
				// translated type needs a second substitution here. Without a DBTYPE parameter
				// variable the type stays "@DBTYPE@".
				String value = currJDBCConParm.getParameterValue( "type" );
				if( value != null ) {
					currJDBCConParm.setParameter( "type", getValueAfterReplacingVariables(value, oParmVarValueMap) );
				}
				pParmToSet.setListItem( "JDBCConnections", itemId,  currJDBCConParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
    /**
     * Set all JMS connection parameters object description into pParmToSet.
     * 
	 * @param pCon          the connection to the XAI DB
	 * @param pParmToSet    the output parameter to set
	 * @throws SQLException
	 */
	private void setJMSCon( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_JMS_CON" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currJMSConParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_JMS_CON_ID" );
			if( itemId != null ) {
				currJMSConParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[JMS_CONNECTION_INDEX], currJMSConParm );
				// JMS connections, queues and topics are always typed JNDI, whatever the row
				// holds.
				currJMSConParm.setParameter("type", "JNDI");
				pParmToSet.setListItem( "JMSConnections", itemId,  currJMSConParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Set all JMS Queue parameters object description into pParmToSet.
	 * 
	 * @param pCon          the connection to the XAI DB
	 * @param pParmToSet    the output parameter to set
	 * @throws SQLException
	 */
	private void setJMSQueue( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_JMS_Q" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currJMSQueueParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_JMS_QUEUE_ID" );
			if( itemId != null ) {
				currJMSQueueParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[JMS_QUEUE_INDEX], currJMSQueueParm );
				setFLGFieldValue( getFieldValue( resultSet, "TARGET_CLIENT_FLG" ), "targetClient", sJMSQueueTargetClientFlg, currJMSQueueParm );
				currJMSQueueParm.setParameter("type", "JNDI");
				pParmToSet.setListItem( "JMSQueues", itemId,  currJMSQueueParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
	 * Set all JMS Topic parameters object description into pParmToSet.
	 * 
	 * @param pCon      the connection to the XAI DB 
	 * @param pParmToSet the output parameter to set
	 * @throws SQLException
	 */
	private void setJMSTopic( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet rs = stmt.executeQuery( "select * from CI_XAI_JMS_TPC" );
		while( rs.next() ) {
			IUpdatableExternalParameters currJMSTopicParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( rs,"XAI_JMS_TOPIC_ID" );
			if( itemId != null ) {
				currJMSTopicParm.setId( itemId );
				setSimpleTableFieldValues( rs, sFieldToParmNameMaps[JMS_TOPIC_INDEX], currJMSTopicParm );
				currJMSTopicParm.setParameter("type", "JNDI");
				pParmToSet.setListItem( "JMSTopics", itemId,  currJMSTopicParm );
			}
		}
		rs.close();
		stmt.close();
	}
	
	
    /**
     * Set all JNDI object description into pParmToSet.
     * 
     * @param pCon      the connection to the XAI DB 
     * @param pParmToSet the output parameter to set
     * @throws SQLException 
     */
	private void setJNDIServer( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_JNDI_SVR" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currJNDIServerParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( resultSet,"XAI_JNDI_SVR_ID" );
			if( itemId != null ) {
				currJNDIServerParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[JNDI_SERVER_INDEX], currJNDIServerParm );
				pParmToSet.setListItem( "JNDIServers", itemId,  currJNDIServerParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
     * Set all the Options parameters object description into pParmToSet.
     * 
     * @param pCon      the connection to the XAI DB 
     * @param pParmToSet the output parameter to set
	 * @throws SQLException
	 */
	private void setOption( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		java.sql.ResultSet resultSet = stmt.executeQuery( "select * from CI_XAI_OPTION" );
		while( resultSet.next() ) {
			IUpdatableExternalParameters currOptionParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			// Option items are keyed by the translated XAI_OPTION_FLG, not by a row id. Rows whose
			// flag has no entry in sOptionTypeFlg are dropped.
			String itemId = getTranslatedFLGValue( getFieldValue( resultSet, "XAI_OPTION_FLG" ), sOptionTypeFlg );
			if( itemId != null ) {
				currOptionParm.setId( itemId );
				setSimpleTableFieldValues( resultSet, sFieldToParmNameMaps[OPTION_INDEX], currOptionParm );
				pParmToSet.setListItem( "Options", itemId,  currOptionParm );
			}
		}
		resultSet.close();
		stmt.close();
	}
	
	
	/**
     * Set all the Receivers object description into pParmToSet.
     * 
     * @param pCon          the connection to the XAI DB
     * @param pParmToSet    the output parameter to set
	 * @throws SQLException
	 */
	private void setReceiver( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		try {
			java.sql.ResultSet rs = stmt.executeQuery( "select * from CI_XAI_RCVR" );
			while( rs.next() ) {
				IUpdatableExternalParameters currReceiverParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
				String itemId = getFieldValue( rs,"XAI_RCVR_ID" );
				if( itemId != null ) {
					currReceiverParm.setId( itemId );
					setSimpleTableFieldValues( rs, sFieldToParmNameMaps[RECEIVER_INDEX], currReceiverParm );
					setSWFieldValue( getFieldValue( rs, "ACTIVE_SW" ), "active", currReceiverParm );
					setSWFieldValue( getFieldValue( rs, "SEQ_EXC_SW" ), "sequentialExecution", currReceiverParm );
					setFLGFieldValue( getFieldValue( rs, "MSG_ENCODING_FLG" ), "messageEncoding", sMsgEncodingFlg, currReceiverParm );
					setFLGFieldValue( getFieldValue( rs, "XAI_CLASS_ID" ), "object", oClassNameMap, currReceiverParm );
					// Context and response rows are read with further statements on the same
					// connection while rs is still open. The driver must therefore allow several open
					// result sets per connection.
					setAdditionalReceiverParameters( itemId, pCon, currReceiverParm );
					setReceiverResponse( itemId, pCon, currReceiverParm );
					pParmToSet.setListItem( "Receivers", itemId,  currReceiverParm );
				}
			}
			rs.close();
		} finally {
			stmt.close();
		}
	}
	
	
	/**
     * Set all the responses objects description into pParmToSet.
     * 
     * @param pReceiverId   the DB receiver id needed to retrieve the related rows.
     * @param pCon          the connection to the XAI DB
     * @param pParmToSet    the output parameter to set
	 * @throws SQLException
	 */
	private void setReceiverResponse( String pReceiverId, Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		// Quotes in the id are doubled so that it stays a single SQL literal
		java.sql.ResultSet rs = stmt.executeQuery( "select * from CI_XAI_RCVR_RSP where XAI_RCVR_ID='" + pReceiverId.replace( "'", "''" ) + "'" );
		while( rs.next() ) {
			IUpdatableExternalParameters currResponseParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			// Only XAI_SENDER_ID is mapped, so a response item holds at most sender and onEvent.
			setSimpleTableFieldValues( rs, sFieldToParmNameMaps[RECEIVER_RESPONSE_INDEX], currResponseParm ); // XAI_SENDER_ID to "sender"
			setFLGFieldValue( getFieldValue( rs, "ON_EVENT_FLG" ), "onEvent", sOnEventFlg, currResponseParm );
			
			// Build the unique ID by concatenating the ID of the sender (that is in this case currResponseParm.getParameterValue( "sender" )) 
			// to the event name (that is in this case currResponseParm.getParameterValue( "onEvent" ). It is included in the Receiver's Responses in order
			// to be able to find it in the IUpdatableExternalParameters Map that is retrieved with getListParameterIterator.
			String sender = currResponseParm.getParameterValue( "sender" );
			if( sender != null  ) {
				String event = currResponseParm.getParameterValue( "onEvent" );
				if ( event==null ) event = "";
				// The key is the sender, one backslash, then the translated event, e.g.
				// "S1\applicationError". A missing or untranslatable ON_EVENT_FLG gives "S1\". A
				// row without a sender is not added at all.
				String itemId = sender + "\\" + event;
				
				currResponseParm.setId( itemId );
				pParmToSet.setListItem( "Responses", itemId,  currResponseParm );
			}

		}
		rs.close();
		stmt.close();
	}

	/**
	 * Set all the Senders object description into pParmToSet, skipping senders of invocation type F1RT.
	 * 
	 * @param pCon          the connection to the XAI DB
	 * @param pParmToSet    the output parameter to set
	 * @throws SQLException
	 */
	private void setSender( Connection pCon, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		Statement stmt = pCon.createStatement();
		// Rows whose SENDER_INVOC_TYPE_FLG is NULL are also left out, because a <> comparison with
		// NULL is never true in SQL.
		java.sql.ResultSet rs = stmt.executeQuery( "select * from CI_XAI_SENDER WHERE SENDER_INVOC_TYPE_FLG <> 'F1RT' " );
		while( rs.next() ) {
			IUpdatableExternalParameters currSenderParm = ExternalParameterFactory.createUpdatableExternalParameterObject();
			String itemId = getFieldValue( rs,"XAI_SENDER_ID" );
			if( itemId != null ) {
				currSenderParm.setId( itemId );
				setSimpleTableFieldValues( rs, sFieldToParmNameMaps[SENDER_INDEX], currSenderParm );
				setSWFieldValue( getFieldValue( rs, "ACTIVE_SW" ), "active", currSenderParm );
				setFLGFieldValue( getFieldValue( rs, "MSG_ENCODING_FLG" ), "messageEncoding", sMsgEncodingFlg, currSenderParm );
				setFLGFieldValue( getFieldValue( rs, "XAI_CLASS_ID" ), "object", oClassNameMap, currSenderParm );
				setAdditionalSenderParameters( itemId, pCon, currSenderParm );
				pParmToSet.setListItem( "Senders", itemId,  currSenderParm );
			}
		}
		rs.close();
		stmt.close();
	}


	/**
	 * Fill pParmToSet with the parameter values derived from pRs by using pFieldToParmNameMap.
	 * 
	 * @param pRs                 the DB ResultSet from which to extract the String field values
	 * @param pFieldToParmNameMap the map relating db fields and the corresponding corDaptix parameter name
	 * @param pParmToSet          the output object
	 * @throws SQLException
	 */
	private void setSimpleTableFieldValues( java.sql.ResultSet pRs, Map pFieldToParmNameMap, IUpdatableExternalParameters pParmToSet ) throws SQLException {
		// Each mapped column is read by name, so every key in the map must be a column of the
		// queried table. Columns that are null or blank leave their parameter unset. HashMap
		// iteration order does not matter here, because within each map every column fills a
		// different parameter.
		Iterator fieldsIterator = pFieldToParmNameMap.entrySet().iterator();
		while( fieldsIterator.hasNext() ) {
			Map.Entry currEntry = (Map.Entry)fieldsIterator.next();
			String fieldName = currEntry.getKey().toString();
			String parmName  = currEntry.getValue().toString();
			if( fieldName != null && parmName != null ) {
				String value = getFieldValue( pRs, fieldName );
				if( value != null ) {
					pParmToSet.setParameter( parmName, value );
				}
			}
		}
	}
	

	/**
	 * Set field value into parameter value if it is recognized as boolean value.
	 * 
	 * @param pFieldValue      the DB field value
	 * @param pParmName        the name of the Parameter to fill
	 * @param pParmToSet       the object to complete with the parameter field coded 'yes|no'
	 */
	private static void setSWFieldValue( String pFieldValue, String pParmName, IUpdatableExternalParameters pParmToSet ) {
		if( pFieldValue != null ) {
			String value;
			// Every caller passes a getFieldValue result, which is either null or non-empty after
			// trimming, so charAt(0) cannot fail. Only the first character counts: "Y", "y" and
			// "yes" all give "yes". Any other first letter leaves the parameter unset.
			switch( pFieldValue.charAt( 0 ) ) {
				case 'Y':
				case 'y': // yes
					value = "yes";
					break;
				case 'N':
				case 'n': // no
					value = "no";
					break;
				default:
					// Other value
					value = null;
					break;
			}
			if( value != null ) {
				pParmToSet.setParameter( pParmName, value );
			}
		}
	}
}
