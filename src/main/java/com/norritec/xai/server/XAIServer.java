/*
 * Runs an XML integration server. init reads the external parameters into a ServerContext, sets up
 * tracing, messages, format conversion and envelope handlers, and returns that context, which
 * serveRequest then receives on every call. A request is parsed and matched to the first envelope
 * handler that accepts it. The service is chosen by the local name of the body's root element. The
 * request then goes through an optional request XSL, a lazily created adapter and an optional
 * response XSL, and the handler wraps the result back into the envelope. Shared state lives in the
 * ServerContext: the request counter, cached adapter info, trace writer and trace status, each
 * with its own sync object. Adapter results can carry admin commands, which switch tracing, report
 * system info and refresh caches or the registry; failures become XAI_Message fault responses or,
 * when configured, a thrown XAISoapFault.
 */
package com.norritec.xai.server;

import com.norritec.base.api.service.PageBody;
import com.norritec.base.api.service.RequestContext;
import com.norritec.base.domain.common.message.MessageParameters;
import com.norritec.serviceclient.IServiceDispatcher;
import com.norritec.serviceclient.ServiceDispatcherFactory;
import com.norritec.shared.common.ServerMessage;
import com.norritec.xai.Version;
import com.norritec.xai.common.MiscCommonUtil;
import com.norritec.xai.common.XAISoapFault;
import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.ExternalParametersException;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.formatconversion.XAI_FormatConversion;
import com.norritec.xai.server.envelopes.EnvelopeException;
import com.norritec.xai.server.envelopes.EnvelopeFactory;
import com.norritec.xai.server.envelopes.IEnvelopeHandler;
import com.norritec.xai.server.envelopes.IRequestEnvelopeContext;
import com.norritec.xai.servlet.ServletEnvRequestContext;
import com.norritec.xai.util.cache.CacheFactory;
import com.norritec.xai.util.xml.XMLParsingException;
import com.norritec.xai.util.xml.XMLUtilSupport;
import com.norritec.xai.util.xml.xsl.TransformationException;
import com.norritec.xai.util.xml.xsl.XSLUtilException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-request data travels in a ServerRequestContext and server-wide data in the ServerContext
 * returned by init, so almost every helper is static. Only paramInfo and isRunningInMPL are static
 * fields written at run time, and every instance in the class loader shares them.
 */
public class XAIServer implements IXAIServer {
    /**
     * Starting capacity of the per-request trace title buffer; the title grows past it when
     * needed.
     */
    private final static int TRACE_TITLE_INITIAL_BUFFER_SIZE = 50;

    /**
     * Entry-type labels written right after the "****" prefix of each trace entry.
     */
    private final static String TRACE_TYPE_INIT = "Init";
    private final static String TRACE_TYPE_REQUEST = "Request";
    private final static String TRACE_TYPE_RESPONSE = "Response";
    private final static String TRACE_TYPE_ERROR = "Error";
    private final static String TRACE_TYPE_CHG_TYPE = "ChangeType";

    private static final SimpleDateFormat TRACE_DATEFORMAT =
        MiscCommonUtil.getDateFormatter("dd/MM/yyyy HH:mm:ss:SSS");

    /**
     * Server-level option names (traceType, traceFile) read through ServerUtil, followed by
     * service-level parameter names read from a ServiceContext.
     */
    private static final String TRACE_TYPE_PARM_NAME = "traceType";
    private static final String TRACE_FILE_NAME_PARM_NAME = "traceFile";
    private static final String SERVICE_ACTIVE_PARM_NAME = "active";
    private static final String SERVICE_ADAPTER_PARM_NAME = "adapter";
    private final static String SERVICE_REQUEST_XSL_PARM_NAME = "requestXSL";
    private final static String SERVICE_RESPONSE_XSL_PARM_NAME = "responseXSL";
    private static final String TRACE_SERVICE_PARM_NAME = "trace";
    private static final String DEBUG_SERVICE_PARM_NAME = "debug";
    /**
     * Both values are compared against upper-cased parameter text, so "yes" and "Yes" match too;
     * executeRequest also tests the active flag against YES_TRACE_PARM_VALUE.
     */
    private static final String YES_DEBUG_PARM_VALUE = "YES";
    private static final String YES_TRACE_PARM_VALUE = "YES";

    /**
     * List parameter whose items are looked up by adapter name, in getAdapterInfo and in
     * refreshAdaptersParameters.
     */
    private static final String ADAPTER_LIST_PARM_NAME = "Adapters";
    /**
     * schemaDir falls back to "..", and xslDir falls back to whatever schemaDir became (see
     * initXMLDirectories).
     */
    private static final String SCHEMA_DIR_OPTION_NAME = "schemaDir";
    private static final String XSL_DIR_OPTION_NAME = "xslDir";
    private static final String DEFAULT_XML_DIRECTORY = "..";
    
    /**
     * Trace status held in the ServerContext. NOT_AVAILABLE drops every entry. BY_DEMAND traces
     * only requests whose envelope or service sets trace to YES. FULL traces every request.
     */
    private final static int TRACE_STATUS_NOT_AVAILABLE = 1;
    private final static int TRACE_STATUS_BY_DEMAND = 2;
    private final static int TRACE_STATUS_FULL = 3;

    private final static long FIXED_INTERNAL_REQUEST_NUMBER = -1;

    /**
     * The language option chooses the message language at init; ENG is used when the option is
     * absent.
     */
    protected final static String LANGUAGE_PARM_NAME = "language";
    protected final static String DEFAULT_LANGUAGE = "ENG";

    /**
     * List parameter whose items each become an envelope handler during init, kept in list order.
     */
    private static final String ENVELOPE_HANLDER_LIST_PARM_NAME =
        "EnvelopeHandlers";
    /**
     * Fallback title only; serveRequest replaces it with a fresh buffer once the request number is
     * known.
     */
    private static final StringBuffer INITIAL_TRACE_TITLE =
        new StringBuffer();
    /**
     * Adapter that receives the CODETABLEDESC refresh admin command.
     */
    private static final String CORDAPTIX_ADAPTER_NAME = "CorDaptix";
    
    /**
     * Option read by init. The value "none", in any case, becomes an empty string before it is
     * stored as the outputEncoding environment property.
     */
    private static final String DEFAULT_OUTPUT_ENCODING = "defaultResponseEncoding";
    private static final String NO_OUTPUT_ENCODING_PARM_VALUE = "none";
    
    /**
     * One XStream instance for all requests, used only to serialize the ServerMessage placed in
     * the upload exception page body.
     */
    private static XStream xstream = new XStream(new PureJavaReflectionProvider(), new DomDriver());
    
    /**
     * Written after the title and after the data of each trace entry.
     */
    private static String sLineSeparator;
    /**
     * Set through setRunningMode on any instance but read by all of them. When true, serveRequest
     * skips posting upload exceptions and prepareServerMessage refuses to run.
     */
    public static boolean isRunningInMPL = false;
    
    static {
        try {
            // Line separator System property
            sLineSeparator =
                    System.getProperty("line.separator");
        } catch (java.lang.Throwable e) {
            // the property could not be read, so use the default setting of CR/LF.
            sLineSeparator = "\r\n";
        }
    }
    
    /**
     * Writes the static flag, so calling this on one server instance changes the mode for every
     * instance.
     */
    public void setRunningMode(boolean bIsRunninginMPL) {
        isRunningInMPL = bIsRunninginMPL;
    }
    
    /**
     * Each request gets a new adapter instance from the factory, while the context object built
     * once in getAdapterInfo is shared by all those instances. A creation failure becomes message
     * 1015 with the adapter name. AdapterRequestExecutionException is logged and rethrown
     * unchanged. Any other Throwable is logged and reported as message 1016, so its own text does
     * not reach the caller.
     */
    private static Object callAdapter(ServerUtil pServerUtil,
                                   IAdapterInfo pAdapterInfo,
                                   RequestServerUtil pRequestServerUtil)
                        throws XAI_Exception {
        try {
            IAdapter adapterObject =
                pAdapterInfo.getAdapterFactory().create();
            return adapterObject.executeRequest(pAdapterInfo.getAdapterContext(),
                                          pServerUtil,
                                          pRequestServerUtil);
        } catch (AdapterCreationException e) {
            XAI_Message errorMsg =
                new XAI_Message(1015,
                                pAdapterInfo.getAdapterName());
            throw new XAI_Exception(errorMsg);
        } catch (AdapterRequestExecutionException e) {
            pServerUtil.log("Caught Adapter Request Execution Exception", e);
            throw e;
        } catch (java.lang.Throwable e) {
            pServerUtil.log("Error during adapter execution", e);
            XAI_Message errorMsg =
                new XAI_Message(1016);
            throw new XAI_Exception(errorMsg);
        }
    }

    /**
     * Used where no envelope handler is known yet, so the fault is always this fixed SOAP envelope
     * with status F. Only the message text is escaped for XML; the message number goes in as a
     * plain number. When sendErrorAsHttp500 is Y, the same XML is thrown as XAISoapFault instead
     * of being returned.
     */
    private static String defaultWrapErrorResponse(XAI_Message pMsg, ServerUtil serverUtil)
            throws XAISoapFault {

        // response document for soap call
        String responseXML = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">\n" +
                "<SOAP-ENV:Body>\n" +
                "<SOAP-ENV:Fault>\n" +
                "<faultcode>SOAP-ENV:Client</faultcode>\n" +
                "<faultstring>Client Error</faultstring>\n" +
                "<detail>\n" +
                "<ResponseStatus>F</ResponseStatus>\n" +
                "<ResponseCode>" + pMsg.getMessageNumber() + "</ResponseCode>\n" +
                "<ResponseText>" + XMLUtilSupport.convertXMLSpecialCharacters(pMsg.getMessageText()) + "</ResponseText>\n" +
                "</detail>\n" +
                "</SOAP-ENV:Fault>\n" +
                "</SOAP-ENV:Body>\n" +
                "</SOAP-ENV:Envelope>";

        if (shouldSendErrorAsHttp500(serverUtil)) {
            throw new XAISoapFault(responseXML);
        }
        return responseXML;
    }

    /**
     * Static synchronized, so all admin commands in the class loader run one at a time, in
     * addition to the trace and adapter locks taken inside. The response always starts with a
     * Command element echoing the command id and text. Only SYSINFO, SCHEMA_DIR and a
     * CODETABLEDESC refresh with a non-null adapter answer add content after it, and an unknown
     * command type returns just the echo. The other refresh outcomes go only to the server log.
     */
    private static synchronized String executeAdminCommand(ServerContext pServerContext,
                                              IServerAdminCommand pCommand) {
        String cmdArg1;
        int i, cmdType = pCommand.getCommandType();
        StringBuffer xmlResponse = new StringBuffer(80);
        xmlResponse.append("<Command").
                    append
                         (" id=\"").
                    append(pCommand.getCommandId()).
                    append("\">").
                    append(pCommand.toString()).
                    append("</Command>");

        pServerContext.getServerUtil().log("Command " +
                                           pCommand.toString() +
                                           " accepted.");
        switch (cmdType) {
            // Trace command
            case IServerAdminCommand.COMMAND_TRACE: {
                // Argument 1 selects the action. ON switches to full trace, OFF returns to
                // by-demand trace, and any other value closes and reopens the trace file, renaming
                // it first for SWAP.
                cmdArg1 = (String) pCommand.getCommandArgument(1);
                if (cmdArg1.equals("ON")) {
                    startFullTrace(pServerContext);
                } else if (cmdArg1.equals("OFF")) {
                    stopFullTrace(pServerContext);
                } else {
                    executeTraceActionAdminCommand(pServerContext, cmdArg1);
                }
            } break;

            // Info command
            case IServerAdminCommand.COMMAND_SYSINFO: {
                xmlResponse.append("<CommandResult>\n");
                cmdArg1 = (String) pCommand.getCommandArgument(1);
                if (cmdArg1.equals("SERVICE")) {
                    String serviceName =
                        (String) pCommand.getCommandArgument(2);
                    xmlResponse.append("<ServiceInfo name=\"").
                                append(serviceName).
                                append("\" \n");

                    ServiceContext serviceContext = null;

                    // A service whose context cannot be built is treated like a missing one and
                    // reported with exist="no".
                    try {
                        serviceContext =
                            pServerContext.getServerUtil().
                                getServiceContext(serviceName);
                    } catch (ServiceContextInitException e) {
                        // Do nothing
                    }

                    if (serviceContext != null) {
                        String reqSchemaShortFileName =
                            serviceContext.getParameterValue("requestSchema");

                        // The short name from the service's requestSchema parameter is expanded to
                        // a full file name before it is reported.
                        String reqSchemaFullFileName =
                            ServerUtilSupport.getFullXMLFileName(
                              1, pServerContext,
                                                     reqSchemaShortFileName);
                        xmlResponse.append(" requestSchema=\"").
                                    append(reqSchemaFullFileName).
                                    append('"');
                    } else {
                        xmlResponse.append(" exist=\"no\"");
                    }

                    xmlResponse.append(" />\n");
                } else if (cmdArg1.equals("FORMATS")) {
                    xmlResponse.append("<FormatList>\n");

                    // Emits one Format element per item of the Formats list parameter, with its id
                    // and its type and format values.
                    Iterator formatIterator =
                        pServerContext.getExternalParameters().
                        getListParameterIterator("Formats");
                    while (formatIterator.hasNext()) {
                        IExternalParameters formatParm =
                            (IExternalParameters) formatIterator.next();
                        xmlResponse.append("<Format name=\"").
                                    append(formatParm.getId()).
                                    append("\" type=\"").
                                    append(formatParm.
                                           getParameterValue("type")).
                                    append("\" format=\"").
                                    append(formatParm.
                                           getParameterValue("format")).
                                    append("\" />\n");
                    }

                    xmlResponse.append("</FormatList>\n");
                } else if (cmdArg1.equals("REGISTRY")) {
                	// Masks passwords before the registry XML is returned. The loop runs twice,
                	// first for HTTPBasicAuthPassword and then for MPLHTTPAuthPassword, and masks
                	// only the first occurrence of each. After the option name it finds the next
                	// value=, skips 7 characters (value= plus the opening quote) and replaces
                	// everything up to the closing quote with one asterisk. For example,
                	// name="HTTPBasicAuthPassword" value="abc" becomes value="*".
                	String regXml = pServerContext.getExternalParameters().toXML();
                	StringBuffer regXmlBuf = new StringBuffer(regXml);
                	String currOption = "\"HTTPBasicAuthPassword\"";
                	for (i=0; i<2; i++) {
                    	int pos = regXml.indexOf(currOption);
                    	if (pos > -1) {
                        	pos += currOption.length();
                            int pos2 = regXml.indexOf("value=", pos);
                            if (pos2 > -1) {
                                pos = pos2 + 7;
                                pos2 = regXml.indexOf('\"', pos);
                                regXmlBuf.replace(pos, pos2, "*");
                            }
                        }
                        // regXml is synced with the buffer so that the second search computes
                        // positions in the already masked text, where the first replacement has
                        // shifted offsets.
                        regXml = regXmlBuf.toString();
                    	currOption = "\"MPLHTTPAuthPassword\"";
                	}
                 	xmlResponse.append(regXmlBuf);
                }

                xmlResponse.append("</CommandResult>\n");
            } break;

            // Refresh command
            case IServerAdminCommand.COMMAND_REFRESH: {
                cmdArg1 = (String) pCommand.getCommandArgument(1);
                if (cmdArg1.equals("REGISTRY")) {
                    // Argument 2 is the registry location handed to the refresh executer; success
                    // or failure is only logged.
                    String registryUri =
                        (String) pCommand.getCommandArgument(2);
                    try {
                        XAIRefreshAdminCommandExecuter.
                            refreshRegistry(pServerContext, registryUri);
                        pServerContext.getServerUtil().
                            log("Registry refresh completed successfully.");
                    } catch (AdminCommandExecutionException e) {
                        pServerContext.getServerUtil().
                            log("Registry refresh failed: " + e.getMessage());
                    }
                } else if (cmdArg1.equals("SCHEMA")) {
                    String schemaName =
                        (String) pCommand.getCommandArgument(2);
                    try {
                        int numRefreshed =
                            XAIRefreshAdminCommandExecuter.
                                refreshSchema(pServerContext, schemaName);
                        // A null schema name refreshes the whole cache, and only then is the count
                        // logged; refreshing one named schema logs nothing on success.
                        if (schemaName == null) {
                            pServerContext.getServerUtil().
                                log("Schema cache refreshed. " +
                                    numRefreshed +
                                    " schemas were in cache");
                        }
                    } catch (AdminCommandExecutionException e) {
                        pServerContext.getServerUtil().
                            log("Schema not refreshed: " +
                                e.getMessage());
                    }
                } else if (cmdArg1.equals("XSL")) {
                    String xslName =
                        (String) pCommand.getCommandArgument(2);
                    try {
                        int numRefreshed =
                            XAIRefreshAdminCommandExecuter.
                                refreshXSL(pServerContext, xslName);
                        // Same rule as the schema refresh: only a full XSL cache refresh (null
                        // name) logs the count.
                        if (xslName == null) {
                            pServerContext.getServerUtil().
                                log("XSL cache refreshed. " + numRefreshed +
                                    " files were in cache.");
                        }
                    } catch (AdminCommandExecutionException e) {
                        pServerContext.getServerUtil().
                            log("Problems refreshing XSL cache:" +
                                e.getMessage());
                    }
                } else if (cmdArg1.equals("SERVICE")) {
                    String serviceName =
                        (String) pCommand.getCommandArgument(2);
                    try {
                        // The result list holds log messages followed by one Boolean success flag
                        // as its last element. The messages are logged first. A true flag with no
                        // messages (i == 0) then means fully refreshed, a true flag after messages
                        // means partially refreshed, and false means not refreshed. For example,
                        // ["warn A", TRUE] logs "warn A" and then "partially refreshed".
                        List result = XAIRefreshAdminCommandExecuter.
                                refreshService(pServerContext, serviceName);

                        for (i = 0; i < result.size() - 1; i++)
                            pServerContext.getServerUtil().log((String) result.get(i));
                        i = result.size() - 1;
                        if (((Boolean) result.get(i)).booleanValue()) {
                            if (i == 0) {
                                pServerContext.getServerUtil().
                                    log("Service \"" + serviceName +
                                        "\" refreshed");
                            } else {
                                pServerContext.getServerUtil().
                                    log("Service \"" + serviceName +
                                        "\" partially refreshed");
                            }
                        } else {
                            pServerContext.getServerUtil().
                                log("Service \"" + serviceName +
                                    "\" not refreshed");
                        }
                    } catch (AdminCommandExecutionException e) {
                        pServerContext.getServerUtil().
                            log("Problems refreshing Service \"" + serviceName +
                                "\" : " + e.getMessage());
                    }
                } else if (cmdArg1.equals("CODETABLEDESC")) {
                    // Delegates to a fresh instance of the adapter named by
                    // CORDAPTIX_ADAPTER_NAME, using its cached context. The adapter's XML answer
                    // is appended to the response when it is not null; a missing adapter or any
                    // Exception is only logged.
                    String execErrMsg = null;
                    String adapterResponse = null;
                    try {
                        IAdapterInfo adapterInfo =
                            getAdapterInfo(pServerContext,
                                           CORDAPTIX_ADAPTER_NAME);
                        if (adapterInfo != null) {
                            IAdapter adapterObject =
                                adapterInfo.getAdapterFactory().create();
                            adapterResponse =
                                adapterObject.executeAdminCommand(
                                      adapterInfo.getAdapterContext(),
                                      pServerContext.getServerUtil(),
                                      pCommand);
                        } else {
                            execErrMsg = " " + CORDAPTIX_ADAPTER_NAME +
                                         " adapter not found.";
                        }
                    } catch (java.lang.Exception e) {
                        execErrMsg = e.getMessage();
                    }

                    if (execErrMsg != null) {
                        pServerContext.getServerUtil().
                            log("Problems refreshing code table descriptions: " +
                                execErrMsg);
                    } else {
                     	if (adapterResponse != null)
                        	xmlResponse.append(adapterResponse);
                    }
                }
            } break;

            // Schema directory command
            case IServerAdminCommand.COMMAND_SCHEMA_DIR: {
                // Reports the schema directory chosen in initXMLDirectories.
                xmlResponse.append("\n<CommandResult>\n");
                xmlResponse.append("<SchemaDirectory location=\"");
                xmlResponse.append(pServerContext.getSchemaDir());
                xmlResponse.append("\" />\n");
                xmlResponse.append("</CommandResult>\n");
            } break;
        }

        return xmlResponse.toString();
    }
    
    /**
     * Runs a request produced inside the server through the same executeRequest path, but without
     * an envelope, tracing or a counted request number. The internal context copies the caller's
     * user. When the caller is not in debug, it takes debug from the target service's debug
     * parameter. The response is wrapped in a Response element, and text that fails to parse
     * becomes message 1006.
     */
    protected static String executeInternalRequest(
                                    ServerContext pServerContext,
                                    String pXMLRequest,
                                    ServiceContext serviceContext,
                                    ServerRequestContext pCurrServerRequestContext)
                             throws RequestExecutionException {

        try {
            Document reqDoc = 
                        pServerContext.getServerUtil().getXMLUtil().
                              getDomDocumentFromString(pXMLRequest);
            Element requestRootElement = reqDoc.getDocumentElement();
            ServerRequestContext internalRequestContext =
                new ServerRequestContext();
            // Just a fixed request number to indicate that this
            // request is internal to the server.
            internalRequestContext.setRequestNumber(FIXED_INTERNAL_REQUEST_NUMBER);
            internalRequestContext.setUser(pCurrServerRequestContext.getUser());
            // No envelope exists here, so faults use the default namespace info from
            // EnvelopeFactory.
            internalRequestContext.
                setFaultNameSpaceInfo(EnvelopeFactory.getDefaultNameSpaceInfo());
            internalRequestContext.
                setDebugStatus(pCurrServerRequestContext.isDebugOn());
            if (!internalRequestContext.isDebugOn()) {
                internalRequestContext.
                        setDebugStatus(isServiceDebugIsOn(serviceContext)); 
            }

            String responseXml = executeRequest(pServerContext, internalRequestContext,
                                     requestRootElement, serviceContext);
            
            return "<Response>" + responseXml + "</Response>";
        } catch (XMLParsingException e) {
            XAI_Message errorMsg = new XAI_Message(1006, e.getMessage());
            throw new RequestExecutionException(errorMsg);
        }
    }

    /**
     * Checks that the service is active and names an adapter, gets or creates the adapter, applies
     * the request XSL and calls the adapter. It then turns the adapter's result into XML text and
     * applies the response XSL. An XAI_Exception from any step becomes a RequestExecutionException
     * that carries its message (1016 when it has none) and its additional data.
     */
    private static String executeRequest(ServerContext serverContext,
                                         ServerRequestContext serverRequestContext,
                                         Element requestElement,
                                         ServiceContext serviceContext)
            throws RequestExecutionException {

        try {
            String adapterName;

            // The active parameter must equal YES, ignoring case; a missing or different value
            // rejects the request with 1010 before any adapter work.
            String serviceEnableParmValue =
                    serviceContext.getParameterValue(SERVICE_ACTIVE_PARM_NAME);
            if (serviceEnableParmValue == null ||
                !serviceEnableParmValue.toUpperCase().
                                            equals(YES_TRACE_PARM_VALUE)) {
                XAI_Message errorMessage =
                        new XAI_Message(1010,
                                        serviceContext.getServiceName());
                throw new RequestExecutionException(errorMessage);
            }

            // A missing or empty adapter name is rejected with 1011.
            adapterName = serviceContext.getParameterValue(SERVICE_ADAPTER_PARM_NAME);
            if (adapterName == null || adapterName.equals("")) {
                XAI_Message errorMessage =
                        new XAI_Message(1011,
                                serviceContext.getServiceName());
                throw new RequestExecutionException(errorMessage);
            }

            // Get and initialize adapter information
            IAdapterInfo adapterInfo = getAdapterInfo(serverContext, adapterName);

            // Apply request transformation
            Element transformedRequestElement = 
            	transformRequest(serverContext, serverRequestContext, serviceContext, requestElement);

            // Bundles the server, service and request contexts with the transformed request
            // element for the adapter; the same object builds the response for command results
            // below.
            RequestServerUtil requestServerUtil = new RequestServerUtil(serverContext,
                    serverContext.getServerUtil(),
                    serviceContext,
                    serverRequestContext,
                    transformedRequestElement);

            Object adapterResult = callAdapter(serverContext.getServerUtil(), adapterInfo, requestServerUtil);
            String transformedResponse = "";
            // A null adapter result means plain success; this fixed text is returned without
            // passing through the response XSL.
            if (adapterResult == null) {
                transformedResponse = "<Result>Success</Result>";
            } else {
                String responseXML = "";
                if (adapterResult instanceof String) {        	
                    responseXML = (String) adapterResult;
                } else if (adapterResult instanceof org.dom4j.Document) {
                	// dom4j results are pretty-printed without the XML declaration, giving a
                	// fragment for the response XSL and the envelope. A write failure is rethrown
                	// as a RuntimeException with the cause attached.
                	OutputFormat format = OutputFormat.createPrettyPrint();
                	format.setSuppressDeclaration(true);
                	
                	StringWriter stringWriter = new StringWriter();
                	XMLWriter writer = new XMLWriter( stringWriter, format );
                	try {
                		writer.write((org.dom4j.Document) adapterResult);
                	} catch (Exception e) {
                		throw new RuntimeException( "Unable to make a string from XML response data", e);
                	}
                	
                	responseXML = stringWriter.toString();
                }
                else {
                    // Adapter result is a Vector: element 0 holds the response data,
                    // the remaining elements are admin commands to execute.
                    StringBuffer commandsXMLResponseBuffer = new StringBuffer(200);
                    // Command answers are gathered inside an element named after the service, for
                    // example <Svc>, then the Command results, then </Svc>. buildResponse receives
                    // that text together with the list in element 0.
                    commandsXMLResponseBuffer.
                        append('<').
                        append(serviceContext.getServiceName()).
                        append(">\n");
                    
  
                    // Starts at 1 because element 0 is the data list, not a command.
                    for (int i = 1; i < ((Vector) adapterResult).size(); i++) {
                        IServerAdminCommand command =
                            (IServerAdminCommand) ((Vector) adapterResult).elementAt(i);
                        String oneCommandXMLResponse = executeAdminCommand(serverContext, command);
                        commandsXMLResponseBuffer.append(oneCommandXMLResponse);
                    }
                    commandsXMLResponseBuffer.
                        append("</").
                        append(serviceContext.getServiceName()).
                        append(">\n");
                    responseXML = 
                        requestServerUtil.buildResponse
                            (commandsXMLResponseBuffer.toString(),
                             (ArrayList) ((Vector) adapterResult).elementAt(0));
                                
                }

                // When buildResponse returns null, the response stays empty and the response XSL
                // is skipped.
                if (responseXML != null) {
                    transformedResponse = transformResponse(serverContext, 
                                                            serverRequestContext, 
                                                            serviceContext, 
                                                            responseXML);
                }
            }
            return transformedResponse;
        } catch (XAI_Exception e) {
            XAI_Message errorMessage = e.getXAIMessage();
            if (errorMessage == null) {
                errorMessage =
                        new XAI_Message(1016);
            }
            Map additionalData = e.getAdditionalData();
            throw new RequestExecutionException(errorMessage, additionalData);
        }
    }

    /**
     * Returns the cached adapter info and creates it on first use. The adapter info lock makes sure
     * an adapter is initialized once even when requests race, and refreshAdaptersParameters takes
     * the same lock.
     * The instance that runs init is not kept; only its context is, and that context is shared by
     * every later call. Fails with 1012 when the adapter is not listed under "Adapters" and with
     * 1015 when it cannot be created.
     */
    private static IAdapterInfo getAdapterInfo(ServerContext pServerContext,
                                               String pAdapterName)
                            throws XAI_Exception {
        AdapterInfoImpl adapterInfo;
        synchronized (pServerContext.getSyncObject
                                                (ServerContext.SYNC_TYPE_ADAPTER_INFO)) {
            // The map key is the requested name. The entry is put back after this block even on a
            // cache hit, so the same object is simply stored again.
            adapterInfo =
                (AdapterInfoImpl) pServerContext.getAdapterInfoMap().get(pAdapterName);
            if (adapterInfo == null) {
                // Adapter initialization is needed
                IExternalParameters adapterParm =
                    pServerContext.getExternalParameters().
                    getListParameterItem(ADAPTER_LIST_PARM_NAME, pAdapterName);
                if (adapterParm == null) {
                    XAI_Message errorMessage =
                        new XAI_Message(1012,
                                        pAdapterName);
                    throw new XAI_Exception(errorMessage);
                }
                IAdapterFactory adapterFactory =
                    new AdapterFactoryImpl(adapterParm);
                IAdapter adapterObject;
                try {
                    adapterObject = adapterFactory.create();
                } catch (AdapterCreationException e) {
                    XAI_Message errorMessage =
                        new XAI_Message(1015,
                                        pAdapterName,
                                        e.getMessage());
                    throw new XAI_Exception(errorMessage);
                }
                Object adapterContext =
                    adapterObject.init(pServerContext.getServerUtil(), adapterParm);
                adapterInfo = new AdapterInfoImpl();
                // The stored name is the parameter id, which refreshAdaptersParameters uses to
                // look the parameter up again.
                adapterInfo.setAdapterName(adapterParm.getId());
                adapterInfo.setAdapterFactory(adapterFactory);
                adapterInfo.setAdapterContext(adapterContext);
            }

            // Cache adapter info
            pServerContext.getAdapterInfoMap().put(pAdapterName, adapterInfo);
        }

        return adapterInfo;
    }
    
    /**
     * Steps run in a fixed order. The external parameters are stored in the ServerContext before
     * ServerUtil is built around it, since every later option is read through ServerUtil. Trace
     * status is set before initTraceFile so that the Init entry names it. Missing parameter info,
     * unreadable parameters or an empty handler list abort with ServerInitException. The returned
     * ServerContext is the object serveRequest later receives as pServerContext.
     */
    public Object init(IEnvContext envContext)
            throws ServerInitException {
        String logMsgPrefix = "XAIS (" + envContext.getServerId()
                              + ") ";

        envContext.log(logMsgPrefix + "XAI Server version " +
                       Version.getVersion() +
                       " is now initializing. Server Id=" +
                       envContext.getServerId());
        envContext.log(logMsgPrefix + envContext.getEnvironmentInfoString());
        // Create Server Context data structure
        ServerContext serverContext = new ServerContext();
        // Later trace entries read the server id and environment info back from this context.
        serverContext.setEnvContext(envContext);

        // Start request counter
        serverContext.setRequestCounter(1);

        // Initialize Adapters Info table
        serverContext.setAdapterInfoMap(new HashMap<>());

        // Create cache manager
        serverContext.setSchemaCacheManager
            (CacheFactory.createCacheManager(CacheFactory.SIMPLE_CACHE_MANAGER));

        // Stored in the static paramInfo, so getParamInfo reflects the most recent init in the
        // class loader.
        paramInfo = envContext.getParametersInfo();
        if (paramInfo == null) {
            throw new ServerInitException
                ("Parameter information not given");
        }
        envContext.log(logMsgPrefix + "XAI parameters information is " +
                       paramInfo);

        IExternalParameters serverExtParm;

        try {
            envContext.log(logMsgPrefix + "Reading parameters");

            serverExtParm =
                  ExternalParameterFactory.createExternalParameterObject
                                             (paramInfo);
        } catch (ExternalParametersException e) {
            // The embedded cause is logged with its stack only when present; the thrown
            // ServerInitException keeps just the message text.
            Throwable embeddedExc = e.getEmbeddedException();
            if (embeddedExc != null) {
                envContext.log(logMsgPrefix + "Error while reading parameters:" + e.getMessage(), embeddedExc );
            }
            throw new ServerInitException
                ("Unable to read parameters. " + e.getMessage());
        }

        serverContext.setExternalParameters(serverExtParm);
        envContext.log(logMsgPrefix + "Parameters read completed.");
        ServerUtil serverUtil = new ServerUtil(serverContext,
                                               logMsgPrefix);
        serverContext.setServerUtil(serverUtil);
        serverUtil.log("ServerUtil initialization completed.");

        initXMLDirectories(serverContext, serverUtil);
        serverUtil.
            log("Schemas directory is " +
                "\"" + serverContext.getSchemaDir() + "\" .");

        serverUtil.log("XSL directory is " +
                "\"" + serverContext.getXSLDir() + "\" .");

        // Initialize Trace 
        String traceType =
                serverUtil.getServerOption(TRACE_TYPE_PARM_NAME);
        // Any value other than FULL in any case, including no value, gives by-demand tracing;
        // initTraceFile may still lower this to NOT_AVAILABLE.
        if (traceType == null ||
            !traceType.toUpperCase().equals("FULL")) {
            // Trace is by demand unless "Full" is specified.
            serverContext.setTraceStatus(TRACE_STATUS_BY_DEMAND);
        } else {
            // Server is running in "Full" Trace mode
            serverContext.setTraceStatus(TRACE_STATUS_FULL);
        }
        // Opened in append mode, so content already in the trace file is kept.
        initTraceFile(serverContext, null, true);
        

        // Initialize Messages
        String language =
            serverUtil.getServerOption(LANGUAGE_PARM_NAME);
        if (language == null) {
            language = DEFAULT_LANGUAGE;
        }

        // XAI_Message.init installs this initiator statically, so it serves every XAI_Message
        // created afterwards in the chosen language.
        DBMessageInitiator msgInitiator = new DBMessageInitiator();
        msgInitiator.init(serverUtil, language );
        XAI_Message.init(msgInitiator);

        serverUtil.log("Messages initialization completed. Language is " +
                language);

        // Initialize Format Conversion Utilities
        int formatNum = XAI_FormatConversion.init(serverExtParm);
        serverUtil.log("Format Conversion initialization completed with " +
                formatNum + " supported formats");

        // Handlers keep registry order, and serveRequest takes the first whose isHandled accepts a
        // request. A null from the factory skips that entry, and a missing or empty list aborts
        // init.
        ArrayList<IEnvelopeHandler> tempEnvelopeHandlerList = 
        	new ArrayList<IEnvelopeHandler>();

        Iterator envelopeHandlerIterator =
               serverExtParm.getListParameterIterator(
                                ENVELOPE_HANLDER_LIST_PARM_NAME);
        if (envelopeHandlerIterator != null) {
            while (envelopeHandlerIterator.hasNext()) {
                IExternalParameters currEnvelopeHandlerParms = 
                    (IExternalParameters) envelopeHandlerIterator.next();
                IEnvelopeHandler currEnvelopeHandler =
                    EnvelopeFactory.
                    createEnvelopeHandler(serverUtil, 
                                          currEnvelopeHandlerParms);
                if (currEnvelopeHandler != null) {
                    tempEnvelopeHandlerList.add(currEnvelopeHandler);
                }
            }
        }

        if (tempEnvelopeHandlerList.size() == 0) {
            throw new ServerInitException("Envelope handlers initialization failed");
        }

        IEnvelopeHandler[] envelopeHandlerList = 
	        new IEnvelopeHandler[tempEnvelopeHandlerList.size()];
        serverUtil.log("Active Envelope Handlers are:");
        for (int i = 0; i < tempEnvelopeHandlerList.size(); i++) {
	        envelopeHandlerList[i] = 
            	tempEnvelopeHandlerList.get(i);
            serverUtil.log(envelopeHandlerList[i].getDescription());
        }
        serverContext.setEnvelopeHandlerList(envelopeHandlerList);
        
        // A null option is stored as null; only "none" becomes an empty string.
        String outEncoding = serverUtil.getServerOption(DEFAULT_OUTPUT_ENCODING);            
        if (outEncoding != null && outEncoding.equalsIgnoreCase(NO_OUTPUT_ENCODING_PARM_VALUE)) {
            outEncoding = "";
        }       
        envContext.setEnvProperty("outputEncoding", outEncoding);

        serverUtil.log("XAI server initialization completed.");
    	return serverContext;
    }

    /**
     * Opens the trace file as UTF-8 and writes an Init entry that names the current trace type.
     * Runs under the trace lock, the lock every trace read and write uses. If no file name is
     * configured or the file cannot be opened, the status becomes Not Available and every later
     * trace entry is dropped.
     */
    private static void initTraceFile(ServerContext pServerContext,
                                      String pTraceFileName,
                                      boolean pIsAppend ) {
        String traceFileName;
        synchronized (pServerContext.
                           getSyncObject(ServerContext.SYNC_TYPE_TRACE) ) {
            // Create trace file
            if (pTraceFileName == null) {
                traceFileName =
                    pServerContext.getServerUtil().getServerOption(TRACE_FILE_NAME_PARM_NAME);
                if (traceFileName == null) {
                    pServerContext.getServerUtil().
                        log("Trace will not be available: Trace file name not specified.");
                    pServerContext.setTraceStatus(TRACE_STATUS_NOT_AVAILABLE);
                    return;
                }
            } else {
                traceFileName = pTraceFileName;
            }    
            Writer traceWriter;
            try {
            	// The file is always written as UTF-8. Append true keeps the old content, while
            	// false truncates the file.
            	traceWriter = new OutputStreamWriter(new FileOutputStream(traceFileName, pIsAppend), "UTF-8");
            } catch (IOException e) {
                pServerContext.getServerUtil().
                    log("Trace will not be available: " + e.toString(), e);
                pServerContext.setTraceStatus(TRACE_STATUS_NOT_AVAILABLE);
                return;
            }
            pServerContext.setTraceWriter(traceWriter);

            // Write first trace entry
            String traceTypeName;
            if (pServerContext.getTraceStatus() == TRACE_STATUS_BY_DEMAND) {
                traceTypeName = "By Demand";
            } else if (pServerContext.getTraceStatus() == TRACE_STATUS_FULL) {
                traceTypeName = "Full";
            } else {
                traceTypeName = "Unknown";
            }
            writeTraceEntry(pServerContext, TRACE_TYPE_INIT, 
                            "Id:" + 
                              pServerContext.getEnvContext().getServerId() + 
                              " TraceType=\"" + traceTypeName + "\"",
                            pServerContext.getEnvContext().getEnvironmentInfoString());

            pServerContext.getServerUtil().
                log("Trace initialized. " + "Trace file is " +
                "\"" + traceFileName + "\". " + "Trace Type=\"" + traceTypeName + "\"");
        } 
    }

    /**
     * With neither option set, both directories become "..". With schemaDir "/x" and xslDir empty,
     * both become "/x".
     */
    protected static void initXMLDirectories(ServerContext pServerContext, 
        									 ServerUtil pServerUtil) {
        String dir =
            pServerUtil.getServerOption(SCHEMA_DIR_OPTION_NAME);
        if (dir == null || dir.equals("")) {
            dir = DEFAULT_XML_DIRECTORY;
        }
        pServerContext.setSchemaDir(dir);
        dir = pServerUtil.getServerOption(XSL_DIR_OPTION_NAME);
        if (dir == null || dir.equals("")) {
            dir = pServerContext.getSchemaDir();
        }
        pServerContext.setXSLDir(dir);
    }
    
    /**
     * Reapplies the current Adapters parameters to every cached adapter. Each gets its new item
     * through refreshExternalParameters on a throwaway instance, acting on the shared adapter
     * context. An adapter that can no longer be created is skipped and stays cached with its old
     * context. An adapter whose item has left the Adapters list is dropped from the cache, so the
     * next getAdapterInfo for it reinitializes it or fails with 1012.
     */
    protected static void refreshAdaptersParameters(ServerContext pServerContext) {
    	ArrayList removeList = new ArrayList();
    	
    	synchronized (pServerContext.getSyncObject(ServerContext.SYNC_TYPE_ADAPTER_INFO)) {
    		Iterator adapterInfoIterator = pServerContext.getAdapterInfoMap().values().iterator();
    		while (adapterInfoIterator.hasNext()) {
    			IAdapterInfo adapterInfo = (IAdapterInfo) adapterInfoIterator.next();
                IExternalParameters adapterParm =
                    pServerContext.getExternalParameters().getListParameterItem
                    			(ADAPTER_LIST_PARM_NAME, adapterInfo.getAdapterName());
                if (adapterParm != null) {
                	try {
                		IAdapter adapterObject = adapterInfo.getAdapterFactory().create();
                		adapterObject.refreshExternalParameters
                			(pServerContext.getServerUtil(), adapterParm, adapterInfo.getAdapterContext());
                	}
                	catch (AdapterCreationException e) {
                		continue;
                	}
                }
                else {
                    removeList.add(adapterInfo.getAdapterName());
                }
            }
    		// Removal runs after the loop because removing map entries while iterating over its
    		// values would make the iterator fail.
    		if (removeList.size() > 0) {
    			pServerContext.getAdapterInfoMap().keySet().removeAll(removeList);
    		}
    	}
    }
    
   /*
    * The serveRequest is performing a request and returning a response. 
    * In case of an error occurred during request server execution, 
    * and serverContext parameter sendErrorAsHttp500=Y, the serveRequest 
    * is throwing an exception with error and additional values 
    * to result an HTTP Status Code 500 - Internal Server Error.
    */
    public IResponse serveRequest(Object pServerContext,
            					  IEnvRequestContext envRequestContext) throws XAISoapFault {      
        // Declared before the try so the catch blocks and the trailing trace can use whatever was
        // set before a failure.
        IRequestEnvelopeContext requestEnvelopeContext = null;
        IEnvelopeHandler envelopeHandler = null;
        XAI_Message errorMessage = null;
        StringBuffer traceTitle = INITIAL_TRACE_TITLE;
        Document reqDoc = null;
        boolean traceRequest = false;
        String userId = "";
        
        String uploadStagingId = null;

        ServerRequestContext serverRequestContext = new ServerRequestContext();
        
        // The user id drops everything up to the first slash, so "abc/USER1" becomes "USER1". A
        // slash at position 0 is not stripped, so "/USER1" stays as given.
        int pos = envRequestContext.getUser().indexOf("/");
        if (pos > 0) {
        	userId = envRequestContext.getUser().substring(pos+1);
        }
        else {
        	userId = envRequestContext.getUser();
        }        
        serverRequestContext.setUser(userId);
        String requestXML = "";
        ServiceContext serviceContext = null;        
        ServerContext serverContext = (ServerContext) pServerContext;
        String responseXML;
        ServerUtil serverUtil = serverContext.getServerUtil();
        
        try {
            long requestNumber;
            // The request counter lock guards the counter so each request gets its own number.
            // Counting starts at 1, set in init, and internal requests always use -1.
            synchronized (serverContext.getSyncObject(ServerContext.SYNC_TYPE_REQUEST_COUNTER)) {
                requestNumber = serverContext.getRequestCounter();
                serverContext.setRequestCounter(requestNumber + 1);
                serverRequestContext.setRequestNumber(requestNumber);                               
            }

            // The trace status is read once, so a mode change by an admin command mid-request does
            // not affect this request.
            int traceType = serverContext.getTraceStatus();
            traceRequest = (traceType == TRACE_STATUS_FULL);

            // The title has the form serverId\requestNumber requestInfo, for example S1\42
            // followed by the request info string; it labels the request and response entries.
            traceTitle = new StringBuffer(TRACE_TITLE_INITIAL_BUFFER_SIZE);
            traceTitle.append(serverContext.getEnvContext().getServerId())
                    .append('\\').
                    append(requestNumber).
                    append(' ').
                    append(envRequestContext.getRequestInfoString());
            
            // Save XML request for logging purposes
            requestXML = envRequestContext.getRequestXML();       
            
            // Only servlet requests carry upload staging and reply-to ids. A non-null staging id
            // marks a request from service upload, which later prevents posting an upload
            // exception.
            if (envRequestContext instanceof ServletEnvRequestContext) {
            	uploadStagingId = 
            		((ServletEnvRequestContext)envRequestContext).getUploadStagingId();
            	if (uploadStagingId != null) {
            		serverRequestContext.setUploadStagingId(uploadStagingId);
            	}
            	
            	serverRequestContext.setRequestXML(requestXML);
            	
                String replyToMessageId = 
                    ((ServletEnvRequestContext)envRequestContext).getReplyToMessageId();
                if (replyToMessageId != null) {
                    serverRequestContext.setReplyToMessageId(replyToMessageId);
                }
            }

            // In full trace the raw request is written before parsing, so even unparseable
            // requests appear in the trace.
            if (traceRequest) {
                writeTraceEntry(serverContext, TRACE_TYPE_REQUEST,
                        traceTitle.toString(), requestXML);
            }

            // Text that is not well-formed throws XMLParsingException here, answered below with
            // message 1006.
            reqDoc =
                    serverContext.getServerUtil().getXMLUtil().
                        getDomDocumentFromString(requestXML);
            Element currentElement = reqDoc.getDocumentElement();
            currentElement.normalize();

            // Find relevant envelope handler
            int i = 0;
            IEnvelopeHandler[] envelopeHandlerList = serverContext.getEnvelopeHandlerList();
            // Handlers are tried in init order, and the first that accepts the root element
            // supplies the envelope context; if none matches, the result is message 1028.
            while (envelopeHandler == null && i < envelopeHandlerList.length) {
                if (envelopeHandlerList[i].isHandled(currentElement)) {
                    envelopeHandler = envelopeHandlerList[i];
                    requestEnvelopeContext =
                      envelopeHandler.getRequestEnvelopeContext(currentElement);
                    break;
                }
                i++;
            }
            if (envelopeHandler == null) {
                throw new UnidentifiedEnvelopeException();
            }

            // set server request context properties
            serverRequestContext.setFaultNameSpaceInfo
                (envelopeHandler.getFaultNameSpaceInfo(requestEnvelopeContext));
            // Set debug status for current request
            String debugStatus =
                envelopeHandler.getRequestParameter(requestEnvelopeContext, DEBUG_SERVICE_PARM_NAME);
            // Debug from the envelope wins when it is YES; otherwise the service's debug parameter
            // decides below.
            if (debugStatus != null && 
                debugStatus.toUpperCase().equals(YES_DEBUG_PARM_VALUE)) {
                serverRequestContext.setDebugStatus(true);
            } else {
                serverRequestContext.setDebugStatus(false);
            }
                                    
            Element bodyRootElement = envelopeHandler.getBodyRootElement(requestEnvelopeContext);
            // The service is picked by the local name of the body's root element, ignoring its
            // namespace; the namespace itself is stored separately as the target namespace.
            String serviceName = bodyRootElement.getLocalName();
            
            serverRequestContext.setTargetNamespace(
            	envelopeHandler.getRequestNamespace(requestEnvelopeContext));

            // A service whose context cannot be built fails here, after the envelope handler is
            // known, so its fault is wrapped by that handler.
            serviceContext = serverUtil.getServiceContext(serviceName);
            
            // Set debug status for current request
            if (!serverRequestContext.isDebugOn()) {
                debugStatus =
                        serviceContext.getParameterValue(DEBUG_SERVICE_PARM_NAME);
                if (debugStatus != null && 
                    debugStatus.toUpperCase().equals(YES_DEBUG_PARM_VALUE)) {
                    serverRequestContext.setDebugStatus(true);
                } else {
                    serverRequestContext.setDebugStatus(false);
                }
            }
            
            // In by-demand trace, an envelope trace parameter, when present, decides alone even if
            // it is not YES; only when the envelope has none does the service's parameter count.
            // The request entry is written here, after the service is resolved, not before
            // parsing.
            if (traceType == TRACE_STATUS_BY_DEMAND) {
                // check if trace is required for this service
                String traceParmValue =
                        // check envelope definition
                        envelopeHandler.getRequestParameter(requestEnvelopeContext, TRACE_SERVICE_PARM_NAME);
                if (traceParmValue == null) {
                    // check service definition
                    traceParmValue =
                            serviceContext.getParameterValue(TRACE_SERVICE_PARM_NAME);
                }
                if (traceParmValue != null &&
                    traceParmValue.toUpperCase().equals(YES_TRACE_PARM_VALUE)) {
                    traceRequest = true;
                    writeTraceEntry(serverContext, TRACE_TYPE_REQUEST,
                            traceTitle.toString(), requestXML);
                }
            }

            // executeRequest and the adapter see the body root element, not the envelope root.
            responseXML = executeRequest(serverContext,
                                         serverRequestContext,
                                         bodyRootElement,
                                         serviceContext);
            // The handler wraps the successful response in the envelope format of the request.
            responseXML = envelopeHandler.wrapResponse(requestEnvelopeContext, 
            		                                   responseXML);
        } catch (RequestContextException e) {
            // Records that the request text could not be obtained, then reports message 1006
            // through the default SOAP fault.
            if (traceRequest) {
                writeTraceEntry(serverContext, TRACE_TYPE_REQUEST,
                        traceTitle.toString(), "Request not available");
            }
            errorMessage = new XAI_Message(1006,
                        e.getMessage());
            responseXML = defaultWrapErrorResponse(errorMessage, serverUtil);
            if (shouldSendErrorAsHttp500(serverUtil)) {
                throw new XAISoapFault(responseXML);
            }
        } catch (XMLParsingException xmlParsingException) {
            // Unparseable XML gets message 1006 with the parser's text, through the default fault
            // because no envelope handler is known yet.
            errorMessage = new XAI_Message(1006, 
                            xmlParsingException.getMessage());
            responseXML = defaultWrapErrorResponse(errorMessage, serverUtil);
        } catch (UnidentifiedEnvelopeException unidentifiedEnvelopeException) {
            errorMessage = 
                new XAI_Message(1028);
            responseXML = defaultWrapErrorResponse(errorMessage, serverUtil);
        } catch (XAI_Exception xaiException) {
            // XAI failures are wrapped by the matched envelope handler with the exception's
            // additional data; when the exception has no message, 1001 with its text is used.
            errorMessage = xaiException.getXAIMessage();
            if (errorMessage == null) {
                errorMessage =
                 new XAI_Message(1001,
                                 xaiException.getMessage());
            }
            responseXML =
                    envelopeHandler.wrapErrorResponse(requestEnvelopeContext,
                                                      errorMessage,
                                                      xaiException.getAdditionalData());
            // An upload exception is posted only when all four hold: not running in MPL, service
            // parameters found, the request did not come from upload staging, and postErrorSw is Y
            // ignoring case and blanks. XAICreateUploadExceptionService then receives the request,
            // the wrapped error response and the message. It runs under the caller's user and the
            // server's language option, with warnings ignored.
            Map<String, String> htXAISrvcParam = getXAISrvcParam(serverContext, reqDoc, serviceContext);
            if (!isRunningInMPL && htXAISrvcParam.size()>0 && uploadStagingId == null ) { // If it comes from service upload,dont again post the error
            	String xaiInSvcId = htXAISrvcParam.get("XAIINSRVID");
            	String sPostErrorSw = htXAISrvcParam.get("POSTERRORSW");
                
            	if (sPostErrorSw != null && sPostErrorSw.trim().equalsIgnoreCase("Y")) {
            		RequestContext requestContext = new RequestContext();
                    requestContext.setUserId(userId);
                    requestContext.setLanguageCode(serverContext.getServerUtil().getServerOption("language"));
                    requestContext.ignoreWarnings(true);
            		IServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getServiceDispatcher();
                    
                    
                    PageBody pageBody = buildPageBody(xaiInSvcId, requestXML, responseXML, prepareServerMessage(serverUtil, errorMessage), userId);
                    serviceDispatcher.add("XAICreateUploadExceptionService", pageBody, requestContext);
            	}
            }
            
            // Here the envelope handler, not the server option, decides whether the fault is
            // thrown as XAISoapFault. A thrown fault skips the trailing trace entry below.
            if (envelopeHandler.shouldSendErrorAsHttp500()) {
                throw new XAISoapFault(responseXML);
            }
        } catch (java.lang.Throwable e) {
            // Any other failure is logged with its stack and reported as 1001, using toString when
            // the exception has no message. Without a handler the default fault and the server
            // option apply; with one, the handler's wrapper and its own setting are used.
            serverContext.getServerUtil().
                    log("Unexpected error during XAI server execution", e);
            String errMsg = e.getMessage();
            if (errMsg == null) {
                errMsg = e.toString();
            }
            errorMessage = new XAI_Message(1001, errMsg);
            if (envelopeHandler == null) {
                responseXML = defaultWrapErrorResponse(errorMessage, serverUtil);
            } else {
                responseXML =
                    envelopeHandler.wrapErrorResponse(requestEnvelopeContext,
                            errorMessage,
                                                      null);
                if (envelopeHandler.shouldSendErrorAsHttp500()) {
                    throw new XAISoapFault(responseXML);
                }
            }
        }

        // A traced request ends with a Response entry. On error it ends instead with an Error
        // entry whose title gains " Error Number:n" and whose data is the message text rather than
        // the fault XML.
        if (traceRequest) {
            if (errorMessage == null) {
                writeTraceEntry(serverContext, TRACE_TYPE_RESPONSE,
                        traceTitle.toString(), responseXML);
            } else {
                traceTitle.append(" Error Number:").
                        append(errorMessage.getMessageNumber());
                writeTraceEntry(serverContext, TRACE_TYPE_ERROR,
                        traceTitle.toString(), errorMessage.getMessageText());
            }
        }

        return wrapResponse(responseXML);    	
    }
    
    /**
     * Converts an XAI_Message into the ServerMessage type needed by the upload exception service.
     * Category and number become BigIntegers through their decimal text, so category 11 becomes
     * BigInteger 11. Each raw parameter is added in order, and with null parameters no
     * MessageParameters is set. It throws when running in MPL.
     */
    private ServerMessage prepareServerMessage(ServerUtil pServerUtil, XAI_Message errorMessage){
        if (isRunningInMPL) {
            throw new RuntimeException("This method cannot be called from within the MPL because the MPL does not contain necessary dependent jars, in this case base.jar.  This is a programming error.");
        }
        ServerMessage serverMessage = new ServerMessage();        
        serverMessage.setCategory(new BigInteger(""+errorMessage.getMessageCategory()));
        serverMessage.setNumber(new BigInteger(""+errorMessage.getMessageNumber()));
               
        String[] rawParameters = errorMessage.getMessageParameters();
        if(rawParameters!= null) {
            MessageParameters messageParameters = new MessageParameters();
            int max = rawParameters.length;
            for (int i=0; i<max; i++) { 
                messageParameters.addRawString(rawParameters[i]);
            }            
            serverMessage.setMessageParameters(messageParameters);
        }
               
        return serverMessage;
    }
    
    /**
     * Fills the page body sent to XAICreateUploadExceptionService; the server message is stored as
     * XStream XML text rather than as an object.
     */
    private PageBody buildPageBody(String xaiInSrvId, String xmlRequest, String xmlResponse,
                                   ServerMessage serverMessage, String userId) {
        PageBody pageBody = new PageBody();            
        pageBody.put("xaiInServiceId", xaiInSrvId);
        pageBody.put("xmlRequest", xmlRequest);
        pageBody.put("xmlResponse", xmlResponse);
        pageBody.put("F1_SERVER_MESSAGE", xstream.toXML(serverMessage));
        pageBody.put("userId", userId);
        return pageBody;
    }
    
    /**
     * Returns the service's uploadServiceId and postErrorSw values under XAIINSRVID and
     * POSTERRORSW. If the failure came before the service was resolved, the envelope is parsed
     * again through getServiceContext. Any failure there, including a null document, is logged and
     * gives an empty map. A found service always gives two entries, even when their values are
     * null, so the caller's size check passes and a null switch then stops the post.
     */
    private Map <String, String> getXAISrvcParam(ServerContext serverContext, Document reqDoc, ServiceContext serviceContext) {    
        Map<String, String> htXAISrvcParam = new HashMap<String, String>();
        ServiceContext myServiceContext = serviceContext;
        if (myServiceContext == null)	{    	
        	try {
        		myServiceContext = getServiceContext(serverContext, reqDoc);
        	}
        	catch (XMLParsingException xmlParsingException) {
        		serverContext.getServerUtil().log("Error creating XAI Upload Staging record as : " + 
        				xmlParsingException.getMessage(), xmlParsingException);
        		return htXAISrvcParam;
        	}
        	catch (UnidentifiedEnvelopeException unidentifiedEnvelopeException) {
        		serverContext.getServerUtil().log("Error creating XAI Upload Staging record as : " + "1028",
        				unidentifiedEnvelopeException);
        		return htXAISrvcParam;
        	}
        	catch (java.lang.Throwable e) {
        		String errMsg = e.getMessage();
        		if (errMsg == null) {
        			errMsg = e.toString();
        		}
        		
        		serverContext.getServerUtil().log("Error creating XAI Upload Staging record as : " + errMsg, e);
        		return htXAISrvcParam;
        	}
        }
        
        if (myServiceContext == null) {
        	serverContext.getServerUtil().log("Error creating XAI Upload Staging record as : serviceContext is null");
        }
        else {
        	htXAISrvcParam.put("XAIINSRVID", myServiceContext.getParameterValue("uploadServiceId"));
        	htXAISrvcParam.put("POSTERRORSW", myServiceContext.getParameterValue("postErrorSw"));    	
        }	
        
        return htXAISrvcParam;
    }

    /**
     * Closes the current writer and, for SWAP, renames the file. It then reopens the configured
     * file with append false, so the new trace starts empty; this truncation also happens for
     * actions other than SWAP. If closing fails with IOException, the command stops after logging
     * and the file is not reopened.
     */
    private static void executeTraceActionAdminCommand(ServerContext pServerContext,
                                                       String pAction) {
        synchronized (pServerContext.
                           getSyncObject(ServerContext.SYNC_TYPE_TRACE) ) {
            if (pServerContext.getTraceStatus() == TRACE_STATUS_NOT_AVAILABLE) {
                pServerContext.getServerUtil().
                    log("Trace command ignored. Trace is not available");
                return;
            }

            try {
                Writer traceWriter =
                    pServerContext.getTraceWriter();
                traceWriter.close();
                if (pAction.equalsIgnoreCase("SWAP")) {
                    String traceFileName =
                        pServerContext.getServerUtil().getServerOption(TRACE_FILE_NAME_PARM_NAME);
                    // The new name is the configured name plus "." and a millisecond timestamp,
                    // for example trace.log.yyyyMMddHHmmssSSS; the original name is then reopened
                    // as a new empty file.
                    File traceFile = new File(traceFileName);
                    File renamedTraceFile =
                            new File(traceFileName + "." +
                                     MiscCommonUtil.getDateFormatter("yyyyMMddHHmmssSSS").
                                         format(new Date()));
                    traceFile.renameTo(renamedTraceFile);
                }
            } catch (IOException e) {
                pServerContext.getServerUtil().
                    log("Problems while executing Trace command: " + e, e);
                return;
            }

            initTraceFile(pServerContext, null, false);
        }
    }

    /**
     * Writes a ChangeType entry before switching, so the trace shows where full tracing begins; a
     * trace already in FULL is left as it is.
     */
    private static void startFullTrace(ServerContext pServerContext) {
        synchronized (pServerContext.
                           getSyncObject(ServerContext.SYNC_TYPE_TRACE) ) {
            if (pServerContext.getTraceStatus() == TRACE_STATUS_NOT_AVAILABLE) {
                pServerContext.getServerUtil().
                    log("Unable to start Full trace: Trace file not available.");
                return;
            }

            if (pServerContext.getTraceStatus() != TRACE_STATUS_FULL) {
                writeTraceEntry(pServerContext, TRACE_TYPE_CHG_TYPE, 
                                "Id:" + 
                                  pServerContext.getEnvContext().getServerId() + 
                                  " TraceType=\"Full\"",
                                "");
                pServerContext.setTraceStatus(TRACE_STATUS_FULL);
                pServerContext.getServerUtil().
                        log("Full trace started.");
            }
        }
    }

    /**
     * Acts only when the trace is FULL; the ChangeType entry is written while the status is still
     * FULL, and the status then falls back to by-demand.
     */
    private static void stopFullTrace(ServerContext pServerContext) {
        synchronized (pServerContext.
                           getSyncObject(ServerContext.SYNC_TYPE_TRACE) ) {
            if (pServerContext.getTraceStatus() == TRACE_STATUS_FULL) {
                writeTraceEntry(pServerContext, TRACE_TYPE_CHG_TYPE, 
                                "Id:" + 
                                  pServerContext.getEnvContext().getServerId() + 
                                  " TraceType=\"By Demand\"",
                                "");
                pServerContext.setTraceStatus(TRACE_STATUS_BY_DEMAND);
                pServerContext.getServerUtil().
                        log("Full trace stopped. " +
                            "Current trace status is \"By demand\"");
            }
        }
    }

    /**
     * An empty or missing requestXSL returns the element unchanged. A transform failure becomes
     * 1026 with "request" and the cause text, and the original exception is logged with the
     * request number when it exists. A null result also counts as a failure, with the text of
     * message 1027 as the detail. In debug mode the transformed element is logged.
     */
    private static Element transformRequest(ServerContext pServerContext,
                                            ServerRequestContext pServerRequestContext,                                            
                                            ServiceContext pServiceContext,
                                            Element pRequest) throws XAI_Exception {
        String xslFileName =
                pServiceContext.getParameterValue(SERVICE_REQUEST_XSL_PARM_NAME);
        if (xslFileName == null || xslFileName.length() == 0) {
            // No request XSL defined, nothing to transform
            return pRequest;
        }

        // Get full file name for input
        String fullXslFileName =
                ServerUtilSupport.getFullXMLFileName(
                        2, pServerContext, xslFileName);
        Element transformedRequest;
        XAI_Message errorMsg;
        try {
            transformedRequest =
                    (Element) pServerContext.getServerUtil().getXMLUtil().getXSLUtil().transformNode(
                            fullXslFileName, pRequest);
            if (pServerRequestContext.isDebugOn()) {
                pServerContext.getServerUtil().
                    log("Debug Req id " +
                        pServerRequestContext.getRequestNumber() + " :" +
                        "Request after transform:" +                        		
                        pServerContext.getServerUtil().getXMLUtil().
                                getXMLDOMTreeAsString(transformedRequest));                                            
                 
            }
        } catch (TransformationException e) {
            Throwable e1 = e.getOriginalException();
            if (e1 != null) {
                pServerContext.getServerUtil().log("Error while transforming request number " + 
                                                    pServerRequestContext.getRequestNumber() + " : " + 
                                                      e1.toString(), e1);
            } else {
                e1 = e;
            }
            errorMsg = new XAI_Message(1026,
                                       "request", e1.getMessage());
            throw new XAI_Exception(errorMsg);
        } catch (XSLUtilException e) {
            errorMsg = new XAI_Message(1026,
                                       "request", e.getMessage());
            throw new XAI_Exception(errorMsg);
        }

        if (transformedRequest == null) {
            XAI_Message errorMsg2 = 
                new XAI_Message(1026, 
                             "request", XAI_Message.getMessageText(1027));
            throw new XAI_Exception(errorMsg2);
        }
    	            
        return transformedRequest;
    }
    
    /**
     * Same rules as transformRequest, but on text. In debug mode the untransformed response is
     * logged only after a successful transform. On a transform failure whose original exception
     * exists, the response is logged together with that exception.
     */
    private static String transformResponse(ServerContext pServerContext,
                                            ServerRequestContext pServerRequestContext,                                              
                                            ServiceContext pServiceContext,
                                            String pResponse) throws XAI_Exception {
        String xslFileName =
                pServiceContext.getParameterValue(SERVICE_RESPONSE_XSL_PARM_NAME);
        if (xslFileName == null || xslFileName.equals("")) {
            // No response XSL defined, nothing to transform
            return pResponse;
        }

        // Get full file name for input
        String fullXslFileName =
            ServerUtilSupport.getFullXMLFileName(
                    2, pServerContext, xslFileName);
        XAI_Message errorMsg;
        try {
            String transformedResponse =
                pServerContext.getServerUtil().getXMLUtil().getXSLUtil().
                    transform(fullXslFileName, pResponse);
            if (pServerRequestContext.isDebugOn()) {                                
                pServerContext.getServerUtil().
                    log("Debug Req id " +
                        pServerRequestContext.getRequestNumber() + " :" +
                        "Response before transform: " +
                        pResponse);                                      
            }
                           
            return transformedResponse;
        } catch (TransformationException e) {
            Throwable e1 = e.getOriginalException();
            if (e1 != null) {
                pServerContext.getServerUtil().
                    log("Error while transforming response for request number " +                            
                          pServerRequestContext.getRequestNumber() + 
                            ". Response XML is : " + pResponse, e1);
            } else {
                e1 = e;
            }
            errorMsg = new XAI_Message(1026,
                                       "response", e1.getMessage());
            throw new XAI_Exception(errorMsg);
        } catch (XSLUtilException e) {
            errorMsg = new XAI_Message(1026,
                                       "response", e.getMessage());
            throw new XAI_Exception(errorMsg);
        }
    }

    /**
     * Every serveRequest outcome that is not thrown ends up here as a ResponseImpl holding only
     * the final XML text.
     */
    private static IResponse wrapResponse(String pResponseXML) {
        ResponseImpl newResponse = new ResponseImpl();
        newResponse.setResponseXML(pResponseXML);
        return newResponse;
    }

    /**
     * Each entry is "****<type> At: <dd/MM/yyyy HH:mm:ss:SSS> <title>", then a line break, the
     * data, and another line break. Every entry is flushed at once. The trace lock also protects
     * TRACE_DATEFORMAT: SimpleDateFormat is not thread-safe, and it is used only inside this lock.
     */
    private static void writeTraceEntry(ServerContext pServerContext,
                                        String pType, String pTitle, String pData) {
        synchronized (pServerContext.
                           getSyncObject(ServerContext.SYNC_TYPE_TRACE) ) {
            // Checked inside the lock, so entries stop at once when another thread marks the trace
            // unavailable.
            if (pServerContext.getTraceStatus() == TRACE_STATUS_NOT_AVAILABLE) {
                return;
            }

            StringBuffer buf = new StringBuffer(1972);
            buf.append("****").
                    append(pType).
                    append(" At: ").
                    append(TRACE_DATEFORMAT.format(new Date())).
                    append(' ').
                    append(pTitle).
                    append(sLineSeparator ).
                    append(pData).
                    append(sLineSeparator);
            // A failed write is only logged, so tracing never fails the request being served.
            try {
                Writer traceWriter = pServerContext.getTraceWriter();
                traceWriter.write(buf.toString());
                traceWriter.flush();
            } catch (IOException e) {
                pServerContext.getServerUtil().
                    log("Unable to write trace. " + e.toString(), e);
            }
        }
    }

    /**
     * Repeats serveRequest's envelope matching and service lookup, without debug, trace or
     * namespace handling, for use after a failure left no service context; every failure is thrown
     * back to getXAISrvcParam.
     */
    private ServiceContext getServiceContext(ServerContext serverContext, 
    										 Document reqDoc) throws XMLParsingException,UnidentifiedEnvelopeException,EnvelopeException,ServiceContextInitException{

    	int i = 0;
    	IEnvelopeHandler[] envelopeHandlerList = serverContext.getEnvelopeHandlerList();
    	IEnvelopeHandler envelopeHandler = null;
    	IRequestEnvelopeContext requestEnvelopeContext = null;
    	Element currentElement = reqDoc.getDocumentElement();
        currentElement.normalize();
    	
        // Find relevant envelope handler
        while (envelopeHandler == null && i < envelopeHandlerList.length) {
        	if (envelopeHandlerList[i].isHandled(currentElement)) {
        		envelopeHandler = envelopeHandlerList[i];
        		requestEnvelopeContext = envelopeHandler.getRequestEnvelopeContext(currentElement);
        		break;
        	}
        	i++;
        }
        if (envelopeHandler == null) {
        	throw new UnidentifiedEnvelopeException();
        }
           
        Element bodyRootElement = envelopeHandler.getBodyRootElement(requestEnvelopeContext);             
        String serviceName = bodyRootElement.getLocalName();
        return serverContext.getServerUtil().getServiceContext(serviceName);
    }
    
    /**
     * True only when the service's debug parameter equals YES, ignoring case.
     */
    private static boolean isServiceDebugIsOn(ServiceContext pServiceContext) {
        String debugStatus =
                pServiceContext.getParameterValue(DEBUG_SERVICE_PARM_NAME);
        if (debugStatus != null && 
            debugStatus.toUpperCase().equals(YES_DEBUG_PARM_VALUE)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the parameter info string stored by the latest init, or null before any init.
     */
    public static String getParamInfo() {
        return paramInfo;
    }
    
    private static String paramInfo;
    
    // Only sendError if the serverOption is set appropriately
    private static boolean shouldSendErrorAsHttp500(ServerUtil serverUtil) {
        // The option is trimmed and upper-cased before the check, so " y " enables it, while "YES"
        // or an unset option does not.
        String sendErrorAsHttp500 = serverUtil.getServerOption("sendErrorAsHttp500");
        if (sendErrorAsHttp500 != null && 
                "Y".equals(sendErrorAsHttp500.trim().toUpperCase())) {
            return true;
        }
        return false;
    }
}
