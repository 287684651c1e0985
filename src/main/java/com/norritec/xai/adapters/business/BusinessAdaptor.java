package com.norritec.xai.adapters.business;

import com.norritec.base.api.businessObject.BusinessObjectAction;
import com.norritec.base.api.service.RequestContext;
import com.norritec.serviceclient.IServiceDispatcher;
import com.norritec.serviceclient.ServiceDispatcherFactory;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.formatconversion.XAI_FormatConversion;
import com.norritec.xai.server.AdapterRequestExecutionException;
import com.norritec.xai.server.IAdapter;
import com.norritec.xai.server.IServerAdminCommand;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.server.ServiceContext;
import com.norritec.xai.util.cache.CacheFactory;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Element;

/**
 * Used to process an incoming requestDocument into a business object, business service or service script call
 */

public class BusinessAdaptor implements IAdapter {

    
    protected static final String LANGUAGE_PARM_NAME = "language";

    private static final Logger logger = LoggerFactory.getLogger(BusinessAdaptor.class);

    private static final String DEFAULT_USER_PARM_NAME = "defaultUser";
    private static final String DEFAULT_DATE_FORMAT_PARM_NAME = "defaultDateFormat";
    private static final String DEFAULT_DATETIME_FORMAT_PARM_NAME = "defaultDateTimeFormat";
    private static final String DEFAULT_TIME_FORMAT_PARM_NAME = "defaultTimeFormat";
    
    private static final String SCHEMA_NAME = "schemaName";
    private static final String SCHEMA_TYPE = "schemaType";
    private static final String BO_SCHEMA_TYPE = "F1BO";
    private static final String BS_SCHEMA_TYPE = "F1BS";
    private static final String SS_SCHEMA_TYPE = "F1SC";

    /**
     * Executes a request
     * 
     * @param adapterContext
     * @param serverUtil
     * @param requestServerUtil
     * @return response The executed request
     * @exception AdapterRequestExecutionException
     */
    public Object executeRequest(final Object adapterContext, final ServerUtil serverUtil,
            final RequestServerUtil requestServerUtil) throws AdapterRequestExecutionException {
        Document responseXMLDocument;
        ServiceContext serviceContext = requestServerUtil.getServiceContext();

        String schemaName = serviceContext.getParameterValue(SCHEMA_NAME);
        String schemaType = serviceContext.getParameterValue(SCHEMA_TYPE);

        /**
         * Transaction Type: the request XML transactionType attribute, otherwise the service
         * parameter transactionType
         */
        Element requestXMLRootElement = requestServerUtil.getRequestXMLRootElement();
        String requestType = requestXMLRootElement.getAttribute("transactionType");
        String defaultTranType = serviceContext.getParameterValue("transactionType");
        if (defaultTranType != null) {
            defaultTranType = defaultTranType.toUpperCase();
        }

        // The request's transactionType attribute wins, and the service parameter applies only
        // when the attribute is blank or absent. A missing DOM attribute reads as "", hence the
        // blank check. Only the service default is upper-cased; a value from the request is passed
        // on as written.
        requestType = StringUtilities.isBlankOrNull(requestType) ? defaultTranType : requestType;
        // Null only when the attribute is blank and no service parameter is set. This check runs
        // before the schema type check, so a request missing both reports the transaction type.
        if (requestType == null) {
            throw new AdapterRequestExecutionException("Transaction Type cannot be null");
        }

        /** schemaTypeType check */
        if (schemaType == null) {
            serverUtil.log("Schema Type cannot be null.");
            throw new AdapterRequestExecutionException("Schema Type cannot be null");
        }
        
        /**
          * Apply the service parameter searchType when the request has none
          */
         String requestSearchType = requestXMLRootElement.getAttribute("searchType");
         String defaultSearchType = serviceContext.getParameterValue("searchType");
         if (StringUtilities.isBlankOrNull(requestSearchType) && defaultSearchType != null) {
             // This writes into the original request DOM, so it has to happen before the DOM is
             // read into dom4j below. Otherwise the default search type would not reach the
             // business call.
             requestXMLRootElement.setAttribute("searchType", defaultSearchType);
         }


        /** Build an xml document from the Request xml */
        DOMReader xmlReader = new DOMReader();
        // The whole owner document is read, including any SOAP envelope, which is why the envelope
        // is stripped next.
        Document businessXMLDocument = xmlReader.read(requestXMLRootElement.getOwnerDocument());

        // remove the SOAP elements from the request
        stripSOAPElementsFromBusinessRequest(businessXMLDocument);

        try {
            // Strip must run before this, because the namespace is removed from the business
            // payload, not from the envelope. The response gets the namespace back after the call.
            XMLUtilSupport.changeNamespace(businessXMLDocument, requestServerUtil.getTargetNamespace(), "");
        } catch (Exception e) {
            serverUtil.log("Error removing namespace " + requestServerUtil.getTargetNamespace()
            		+ " from request document", e);
            XAI_Message errorMsg = new XAI_Message(1016);
            throw new AdapterRequestExecutionException(errorMsg);
        }

        responseXMLDocument = invoke(schemaType, schemaName, requestType, businessXMLDocument, serverUtil,
                requestServerUtil);

        try {
            XMLUtilSupport.changeNamespace(responseXMLDocument, "", requestServerUtil.getTargetNamespace());
        } catch (Exception e) {
            serverUtil.log("Error adding namespace " + requestServerUtil.getTargetNamespace()
            		+ " to response document", e);
            XAI_Message errorMsg = new XAI_Message(1016);
            throw new AdapterRequestExecutionException(errorMsg);
        }

        return responseXMLDocument;
    }

    
    static void stripSOAPElementsFromBusinessRequest(Document businessXMLDocument) throws AdapterRequestExecutionException {
    	// Only a prefixed root such as soap:Envelope matches. An unprefixed Envelope root leaves
    	// the document untouched.
    	if (businessXMLDocument.getRootElement().getQualifiedName().endsWith(":Envelope")) {
    		
    		List<org.dom4j.Element> nodeList = businessXMLDocument.getRootElement().elements();
    		org.dom4j.Element body = null;
            for (org.dom4j.Element candidateBody : nodeList) {
                // If several children end in :Body, the last one is used.
                if (candidateBody.getQualifiedName().endsWith(":Body")) {
                    body = candidateBody;
                }
            }

            if (body == null || body.elements().isEmpty()) {
                throw new AdapterRequestExecutionException("No SOAP body found in message");
            }

            // Only the first child element of the Body becomes the request, and any siblings are
            // dropped.
            org.dom4j.Element rootNode = body.elements().get(0);
            // The clone has no parent, so it can become the document root while the original
            // element stays inside the Body.
            org.dom4j.Element rootNodeClone = (org.dom4j.Element) rootNode.clone();

            businessXMLDocument.setRootElement(rootNodeClone);
        }    	
    	
    	
    }
    
    /** Invoke */
    private Document invoke(String schemaType, String schemaName, String requestType, Document requestXMLDoc,
            ServerUtil serverUtil, RequestServerUtil requestServerUtil) throws AdapterRequestExecutionException {

        Document responseXMLDocument;
        RequestContext requestContext = null;

        /** Invoke the business object, business service or service script */
        try {

            // Created inside the try and checked for null in finally, so the diagnostic context is
            // cleared only when one was populated.
            requestContext = new RequestContext();
            requestContext.setUserId(requestServerUtil.getUser());
            requestContext.setLanguageCode(serverUtil.getServerOption(LANGUAGE_PARM_NAME));
            requestContext.ignoreWarnings(true);

            // Paired with clearDiagnosticContext in the finally block, so the diagnostic context
            // is removed on both success and failure.
            requestContext.populateDiagnosticContext();

            if (requestServerUtil.isDebug()) {
                requestContext.traceAll();
            }
            
            
            // The schema type is trimmed and compared ignoring case, so " f1bo" selects the
            // business object path.
            if (schemaType.trim().equalsIgnoreCase(BO_SCHEMA_TYPE)) {
                responseXMLDocument = callBusinessObject(requestXMLDoc, schemaName, requestType, requestContext);

            } else if (schemaType.trim().equalsIgnoreCase(BS_SCHEMA_TYPE)) {
                
                responseXMLDocument = createDocument(ServiceDispatcherFactory.getServiceDispatcher()
                        .executeBS(requestXMLDoc.asXML(), schemaName, requestContext, true));

            } else if (schemaType.trim().equalsIgnoreCase(SS_SCHEMA_TYPE)) {
                
                String scriptId = schemaName;
                // The script id is trimmed, but the business service name above is passed
                // untrimmed.
                responseXMLDocument = createDocument(ServiceDispatcherFactory.getServiceDispatcher().executeSS(
                        scriptId.trim(), requestXMLDoc.asXML(), requestContext, true));
            } else {
                serverUtil.log("Schema Type is not supported by the Business Adaptor.");
                // This exception is caught just below and rethrown as a new one that carries only
                // the message.
                throw new AdapterRequestExecutionException("Schema Type is not supported by the Business Adaptor.");
            }

        } catch (Exception e) {
            serverUtil.log(e.toString(), e);
            throw new AdapterRequestExecutionException(e.getMessage());
        } finally {
            if (requestContext != null) {
                requestContext.clearDiagnosticContext();
            }
        }
        return responseXMLDocument;

    }

    /**
     * Signal to initialize the adapter
     * 
     * @param pServerUtil
     *            A class that has access to server services such as
     *            LoggingService,
     *            DOM4JDocumentUtil
     * @param pAdapterParms
     *            A class that has access to service parms and adapter parms
     * @return Object An instance of the adapter initialized
     * @exception XAI_Exception
     */
    public Object init(final ServerUtil pServerUtil, final IExternalParameters pAdapterParms)
            throws XAI_Exception {
        // Parameters are loaded through the same routine that refreshExternalParameters uses, so
        // init and refresh leave the context in the same state.
        BusinessAdaptorContext adapterContext = new BusinessAdaptorContext();
        refreshExtParametersInContext(adapterContext, pServerUtil, pAdapterParms);
        adapterContext.setCorDaptixDescriptionCacheManager(CacheFactory.createCacheManager(CacheFactory.SIMPLE_CACHE_MANAGER));
        pServerUtil.log("BusinessAdaptor initialization completed.");
        return adapterContext;
    }

    /**
     * Interface method to execute server admin commands.
     * 
     * @param pAdapterContext
     *            adapter context that was returned by init method.
     * @param pServerUtil
     *            The server util object.
     * @param pCommand
     *            The server admin command that needs to be executed by the
     *            adapter.
     * @return Optional string that will be returned to the admin user.
     */
    public String executeAdminCommand(final Object pAdapterContext, final ServerUtil pServerUtil,
            final IServerAdminCommand pCommand) {
        int commandType = pCommand.getCommandType();
        // Only the refresh command with argument "CODETABLEDESC" does anything. All other commands
        // are ignored and still return null.
        if (commandType == IServerAdminCommand.COMMAND_REFRESH) {
            String arg = (String) pCommand.getCommandArgument(1);
            if (arg != null && arg.equals("CODETABLEDESC")) {
            	int numRefreshed = ((BusinessAdaptorContext) pAdapterContext)
                    	.getCorDaptixDescriptionCacheManager().refreshAll();
                
                pServerUtil.log("BusinessAdaptor CodeTableDescription cache refreshed."
                        +numRefreshed+" code tables were in cache.");
                
            }
        }
        return null;
    }

    /**
    * Reload external parameters. 
    *
    * @param pServerUtil The server util object to use.
    * @param pAdapterParms The parameters loaded from the external parameters file.
    * @param pAdapterContext adapter context that was returned by init method.
    */
    public void refreshExternalParameters(final ServerUtil pServerUtil, final IExternalParameters pAdapterParms, final Object pAdapterContext) {
        // The context must be the BusinessAdaptorContext returned by init, or the cast fails.
        refreshExtParametersInContext(
        		(BusinessAdaptorContext) pAdapterContext,
                pServerUtil, 
                pAdapterParms);
    }

	
    /**
     * This method handles running Business Objects
     * 
     * @param requestDoc
     * @param businessObjectName
     * @param action
     * @param requestContext
     * @return responseDoc
     */
    private Document callBusinessObject(Document requestDoc, String businessObjectName, String action,
    		RequestContext requestContext){
    	
		IServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getServiceDispatcher();

		String response = serviceDispatcher.executeBO(requestDoc.asXML(), businessObjectName,
				mappedBOAction(action), requestContext, true);

		return createDocument(response);
	}
    
    private Document createDocument(String xmlString) {
	    	try {
	            return DocumentHelper.parseText(xmlString);
	        } catch (DocumentException e) {
	            // The full response text goes into the exception message, so large responses
	            // produce large log entries.
	            throw LoggedException.wrap(logger, "Failed to parse xml String: '" + xmlString + "'", e);
	        }
	    }
    
	    /**
	     * Convenience method to handle Business Object Action values
	     * @param action
	     * @return the mapped business object action
	     */
	    private BusinessObjectAction mappedBOAction(String action){
			BusinessObjectAction mappedAction = BusinessObjectAction.getMappedAction(action);
			// An action that BusinessObjectAction cannot map is rejected before the business
			// object is called.
			if (null == mappedAction) {
				throw LoggedException.raised(logger, "Invalid business object action: '" + action + "'");
			}
			return mappedAction;
		}
	    
    /**
     * Update fields in the BusinessAdaptorContext object from the adapter parms - used on initial load and on refresh.
     * 
     * @param adapterContext
     * @param serverUtil
     * @param adapterParms
     */
    private static void refreshExtParametersInContext(
    		BusinessAdaptorContext adapterContext, 
    		ServerUtil serverUtil, 
    		IExternalParameters adapterParms) {
        /** Default User */
        String defaultUser = serverUtil.getServerOption(DEFAULT_USER_PARM_NAME);
        // When no default user is set, this logs "Default User is not ." and stores null in the
        // context.
        serverUtil.log("BusinessAdaptor Default User is "
                + (defaultUser == null ? "not" : defaultUser)+" .");
        adapterContext.setDefaultUser(defaultUser);
        
        /** Default Date Format */
        String defaultDateFormat = getDefaultFormat(DEFAULT_DATE_FORMAT_PARM_NAME, "Date", serverUtil, adapterParms);
        adapterContext.setDefaultDateFormat(defaultDateFormat);
        
        /** Default DateTime Format */
        String defaultDateTimeFormat = getDefaultFormat(DEFAULT_DATETIME_FORMAT_PARM_NAME, "DateTime", serverUtil, adapterParms);
        adapterContext.setDefaultDateTimeFormat(defaultDateTimeFormat);
        
        /** Default Time Format */
        String defaultTimeFormat = getDefaultFormat(DEFAULT_TIME_FORMAT_PARM_NAME, "Time", serverUtil, adapterParms);
        adapterContext.setDefaultTimeFormat(defaultTimeFormat);
    }

    /**
     * A missing or invalid format is stored as "" rather than null, so the context always holds a
     * non-null format string.
     */
    private static String getDefaultFormat(String formatParam, String formatName, ServerUtil serverUtil, IExternalParameters adapterParms) {
        String defaultFormat = adapterParms.getParameterValue(formatParam);
        if (defaultFormat != null) {
        	if (!XAI_FormatConversion.isValidFormat(defaultFormat, 1)) {
        		serverUtil.log("BusinessAdaptor default "+formatName+" format \""+defaultFormat+"\" is not valid. No default "+formatName+" format will be used.");
        		defaultFormat = "";
        	} else {
        		serverUtil.log("BusinessAdaptor Default "+formatName+" format is " + defaultFormat + " .");
        	}
        } else {
        	serverUtil.log("BusinessAdaptor Default "+formatName+" format is not specified.");
        	defaultFormat = "";
        }
        return defaultFormat;
    }
}
