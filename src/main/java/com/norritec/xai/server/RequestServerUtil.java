package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.schema.IXMLSchema;
import com.norritec.xai.schema.XMLSchemaFactory;
import com.norritec.xai.server.envelopes.IFaultNameSpaceInfo;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * This class extends util methods from ServerUtil.  It is different from Server Util 
 * in that this class will have methods wrt a particular request only.
 */
public class RequestServerUtil 
	{
	private ServerContext serverContext;        // This gets set in the constructor
	private ServerUtil serverUtil;              // This gets set in the constructor
	private ServiceContext serviceContext;      // This gets set in the constructor
	private ServerRequestContext serverRequestContext; // This gets set in the constructor
	private Element requestXMLRoot;             // This gets set in the constructor
	/**
	 * Assigned only when getSchema fails. A successful lookup does not clear it, so read it right
	 * after a schema getter returns null.
	 */
	private XAI_Message oErrorMsg;              // last error message
	
	/**
	 * Held here rather than in ServerRequestContext. Both setters store the value trimmed.
	 */
	private String messageId;
	private String replyToMessageSource;

	/**
	 * Passed to getSchema and ServerUtilSupport.getFullXMLFileName. In getSchema the type picks
	 * the parameter name and the error number.
	 */
	private static final int REQUEST_SCHEMA_TYPE = 1;
	private static final int RESPONSE_SCHEMA_TYPE = 2;

	public String getReplyToMessageSource()
		{
		return replyToMessageSource;
		}

	public String getMessageId()
		{
		return messageId;
		}
	
	/**
	 * Constructor for RequestServerUtil
	 * 
	 * @param pServerContext
	 * @param pServerUtil
	 * @param pServiceContext
	 * @param pServerRequestContext
	 * @param pRequestXMLRootElement
	 */
	protected RequestServerUtil(ServerContext pServerContext,
			ServerUtil pServerUtil,
			ServiceContext pServiceContext, ServerRequestContext pServerRequestContext, Element pRequestXMLRootElement)
		{
		serverContext = pServerContext;
		serverUtil = pServerUtil;
		serviceContext = pServiceContext;
		requestXMLRoot = pRequestXMLRootElement;
		serverRequestContext = pServerRequestContext;
		}

	/**
	 * Appends the warnings to the output xml as a warning fault.
	 * 
	 * @param responseXML
	 * @param pWarnings
	 * @return the response XML followed by the warnings, if any
	 */
	public String buildResponse(String responseXML, ArrayList pWarnings)
		{
		// A null or empty list returns the response unchanged, with no Fault element appended.
		if (pWarnings == null || pWarnings.isEmpty())
			{
			return responseXML;
			}
		String warningsString = "";
		
		// let's construct a string to hold the list of warnings that are generated 
		// during a synchronous or asynchronous invocation
		IFaultNameSpaceInfo warningsNameSpaceInfo = 
			serverRequestContext.getFaultNameSpaceInfo();
		// Items that are not XAI_Message are skipped. If none qualify, the Fault is still
		// appended, with an empty Warnings element.
		Iterator iter = pWarnings.iterator();
		while (iter.hasNext())
			{
			Object each = iter.next();
			// Message text is escaped so characters such as < and & cannot break the surrounding
			// XML.
			if (each instanceof XAI_Message)
				warningsString += "<Warning>" + 
					XMLUtilSupport.convertXMLSpecialCharacters(((XAI_Message)each).getMessageText()) + 
				"</Warning>";
			}
		
		// The element name is getNameSpace() + ":Fault". The fault namespace info must be set on
		// the request context before warnings are passed, or this throws NullPointerException.
		String fullString = "" +
			"<" + warningsNameSpaceInfo.getNameSpace() + ":Fault " + 
				warningsNameSpaceInfo.getNameSpaceDefinition() + " >\n" +	
			"<faultcode>Warning</faultcode>\n" + 
			"<faultstring>List of warning messages</faultstring>\n" +
			"<detail>\n" + 
			"<Warnings>\n" + 
			warningsString + 
			"</Warnings>\n" +			 
			"</detail>\n" + 
			"</" + 
				warningsNameSpaceInfo.getNameSpace() + 
				":Fault>\n";
		// The Fault is appended after the whole response text, not placed inside it.
		return responseXML + fullString;		
		}
	
	/**
	 * Log debug information from the service.
	 * 
	 * @param pText Debugging information from service executor.
	 */
	public void debug(String pText)
		{
		// The log text is only built when debug is on for this request.
		if (!isDebug())
			return;
		serverUtil.log("Debug Req id " + serverRequestContext.getRequestNumber()
				+ " :" + pText);
		}

	/**
	 * Execute an XML XAI Request XML.
	 * 
	 * @param pXMLRequest XML for request to execute
	 * @param pServiceContext The service context for the service which is to be executed.
	 * 
	 * @return XAI Response XML
	 */
	public String executeXMLRequest(String pXMLRequest, ServiceContext pServiceContext)
		throws RequestExecutionException
		{
		// The nested request runs with this request's ServerRequestContext, so it shares its
		// request number, user and debug status.
		return XAIServer.executeInternalRequest(serverContext, pXMLRequest, pServiceContext, serverRequestContext);
		}
	/**
	 * Returns the last error that occurred. This will be null if no error occurred.
	 */
	public XAI_Message getError()
		{
		return oErrorMsg;
		}
	
	/**
	 * Get the full name of the XSL file.
	 *
	 * @param pXSLFileName  Name of XSL file.
	 *
	 * @return Fully qualified XSL name.
	 */
	public String getFullXSLFileName(String pXSLFileName)
		{
		// The XSL name is resolved with the response schema type.
		return ServerUtilSupport.getFullXMLFileName(RESPONSE_SCHEMA_TYPE,
				serverContext, pXSLFileName);
		}

	/**
	 * Get Request schema for current service.
	 *
	 * @return IXMLSchema object for request schema. If null is returned then
	 *     getError() returns the error.
	 */
	public IXMLSchema getRequestSchema()
		{
		// For the current service the version comes from the request context. The overloads read
		// it from the passed service context instead.
		return getSchema(REQUEST_SCHEMA_TYPE, serviceContext, serverRequestContext.getXMLFilesVersion());
		}
	
	/**
	 * Get Request schema for the passed in service context
	 *
	 * @param  pServiceContext  ServiceContext object.
	 *
	 * @return IXMLSchema object for request schema. If null is returned then
	 *     getError() returns the error.
	 */
	public IXMLSchema getRequestSchema(ServiceContext pServiceContext)
		{
		return getSchema(REQUEST_SCHEMA_TYPE, pServiceContext, ServerUtilSupport.getXMLFilesVersionFromServiceContext(pServiceContext));		
		}

	/**
	 * Method to return the root Element of the full XML received
	 * from the client.
	 */
	public Element getRequestXMLRootElement()
		{
		return requestXMLRoot;
		}

	/**
	 * Get Response schema for current service.
	 *
	 * @return IXMLSchema object for Response schema. If null is returned then
	 *     getError() returns the error.
	 */
	public IXMLSchema getResponseSchema()
		{
		return getSchema(RESPONSE_SCHEMA_TYPE, serviceContext, serverRequestContext.getXMLFilesVersion());
		}

	/**
	 * Get Response schema for the passed in service context
	 *
	 * @param  pServiceContext  ServiceContext object.
	 *
	 * @return IXMLSchema object for Response schema. If null is returned then
	 *     getError() returns the error.
	 */
	public IXMLSchema getResponseSchema(ServiceContext pServiceContext)
		{
		return getSchema(RESPONSE_SCHEMA_TYPE, pServiceContext, ServerUtilSupport.getXMLFilesVersionFromServiceContext(pServiceContext));
		}

	// Private methods.
	private IXMLSchema getSchema(int pSchemaType, ServiceContext pServiceContext, String pXMLFilesVersion)
		{
		// Looks up a schema by file name in the server-wide cache and builds it on a miss. Returns
		// null and sets oErrorMsg when the parameter is missing or the build fails.
		IXMLSchema SchemaObject = null;
		String SchemaName = null;
		String SchemaParmName = null;
		String SchemaFullName = null;
		int ErrorNum = 0;

		// Any other type leaves the parameter name null and the error number 0.
		switch (pSchemaType)
			{
			case REQUEST_SCHEMA_TYPE:
				SchemaParmName = "requestSchema";
				ErrorNum = 1018;
				break;
			case RESPONSE_SCHEMA_TYPE:
				SchemaParmName = "responseSchema";
				ErrorNum = 1019;
				break;
			}

		// Get the schema name from the service context.
		SchemaName = pServiceContext.getParameterValue(SchemaParmName);
		// A missing requestSchema or responseSchema parameter records the error and returns null.
		if (SchemaName != null)
			{
			SchemaFullName = ServerUtilSupport.getFullXMLFileName(REQUEST_SCHEMA_TYPE,
					serverContext, SchemaName);
			// If schema object does not exist in cache, then build it.
			SchemaObject = (IXMLSchema)serverContext.getSchemaCacheManager().getObject(SchemaFullName);
			// The cache is keyed by the full file name and lives in the ServerContext, so a schema
			// built once is reused by later requests.
			if (SchemaObject == null)
				{
				try
					{
					SchemaObject = XMLSchemaFactory.createXMLSchema(SchemaFullName);
					serverContext.getSchemaCacheManager().putObject(SchemaFullName, SchemaObject);
					}
				catch (XAI_Exception e)
					{
					// Nothing is cached on failure, so the next call tries to build it again. The
					// error number is 1018 for request schemas and 1019 for response schemas.
					oErrorMsg = new XAI_Message(ErrorNum, e.getMessage());
					}
				}
			} // End if schema name is not null.
		else
			{
			oErrorMsg = new XAI_Message(ErrorNum, " Parameter not specified for the service.");
			}

		return SchemaObject;
		}

	/**
	 * Returns the ServiceContext object for the current service request.
	 * 
	 * @return ServiceContext object
	 */
	public ServiceContext getServiceContext()
		{
		return serviceContext;
		}
	
	/**
	 * Returns The user requesting this service.
	 * 
	 * @return User who requested this service.
	 */
	public String getUser()
		{
		return serverRequestContext.getUser();
		}
	
	/**
	 * Return the trace debug status for the service.
	 * 
	 * @return true if debugging is on.
	 * 
	 */
	public boolean isDebug()
		{
		return serverRequestContext.isDebugOn();
		}		
	
	/*
	 * gets upload staging id
	 */
	public String getUploadStagingId()
		{
		return serverRequestContext.getUploadStagingId();
		}

	public String getRequestXML()
		{
		return serverRequestContext.getRequestXML();
		}

	public String getReplyToMessageId()
		{
		return serverRequestContext.getReplyToMessageId();
		}

	public void setMessageId(String messageId)
		{
		// trim() throws NullPointerException for a null argument.
		this.messageId = messageId.trim();
		}

	public void setReplyToMessageSource(String replyToMessageSource)
		{
		// trim() throws NullPointerException for a null argument.
		this.replyToMessageSource = replyToMessageSource.trim();
		}

	public String getTargetNamespace()
		{
		return serverRequestContext.getTargetNamespace();
		}
	}
