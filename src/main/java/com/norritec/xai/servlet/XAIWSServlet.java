package com.norritec.xai.servlet;

import com.norritec.base.web.startup.DeferredXAIStartup;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.common.XAISoapFault;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.server.AuthenticationResponse;
import com.norritec.xai.server.AuthenticationUtil;
import com.norritec.xai.server.IResponse;
import com.norritec.xai.server.IXAIServer;
import com.norritec.xai.server.RequestContextException;
import com.norritec.xai.server.WSAuthentication;
import com.norritec.xai.server.WSDLUtil;
import com.norritec.xai.server.XAIServerFactory;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * SOAP web-service entry point. GET is handled as POST. A WSDL request is answered before any
 * length or credential check. Every other outcome is written back as XML, either the server
 * response or a SOAP fault.
 */
public class XAIWSServlet extends HttpServlet {

    // The amount of time servlet will wait for the server startup latch to be released.

    private static final int XAI_STARTUP_TIMEOUT_SECS = 600;

    private static final Logger logger = LoggerFactory.getLogger(XAIWSServlet.class);

    // lock used to synchronize server initialization

    private static final String XAI_SERVER_INIT_SYNC_STR = "Test XAI servlet server init sync";

    // server context returned by IXAIServer

    private static Object sXAIServerContext = null;

    // amount of time service will be unavailable on

    // subsequent init requests

    private static final int UNAVAILABLE_SEC = 120;

    private static final boolean CLIENT_FAULT = true;

    private static final boolean SERVER_FAULT = false;

    /**
     * XAI results output content type.
     */
    private static String sOutContentType = "";

    /**
     * Raised when authentication could not run at all. doPost answers it with status 500 and a
     * server fault.
     */
    static class WSAuthenticationException extends Exception {

        public WSAuthenticationException(Exception e) {
            super(e);
        }

        public WSAuthenticationException(String sMessage) {
            super(sMessage);
        }
    }

    /**
     * Carries a finished SOAP fault from the authentication class. doPost sends it unchanged with
     * status 400.
     */
    static class WSAuthenticationFailedException extends Exception {

        private String soapFault;

        public WSAuthenticationFailedException(String soapFault) {
            this.soapFault = soapFault;
        }

        public String getSoapFault() {
            return soapFault;
        }
    }

    /**
     * 
     * Creates the servlet. The constructor does not have much to do. Most startup activities use the servlet init method
     * so they can throw a ServletException, and in order to use the ServletConfig object.
     */

    public XAIWSServlet() {

    }

    /**
     * Handles HTTP GET requests. This is handled like an HTTP POST request.
     * 
     * @param servletRequest
     *            The servlet request information for this request as provided by the servlet container.
     * @param servletResponse
     *            The servlet response information for this response to the request as provided by the servlet container.
     * @exception ServletException
     *                This exception is thrown when there is a problem with the XAI framework processing the request.
     * @exception IOException
     *                This exception is thrown when there is an I/O type exception with reading the request or sending
     *                the response.
     */
    @Override
    public void doGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {

        doPost(servletRequest, servletResponse);
    }

    /**
     * Handles HTTP POST requests. All XAI requests should be send through POST data.
     * 
     * @param servletRequest
     *            The servlet request information for this request as provided by the servlet container.
     * @param servletResponse
     *            The servlet response information for this response to the request as provided by the servlet container.
     * @exception ServletException
     *                This exception is thrown when there is a problem with the XAI framework processing the request.
     * @exception IOException
     *                This exception is thrown when there is an I/O type exception with reading the request or sending
     *                the response.
     * 
     */

    @Override
    public void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {

        // Check if this is a WSDL request

        if (WSDLUtil.doWSDLRequest(servletRequest, servletResponse, sOutContentType)) {

            // A WSDL request has already been written, so it skips the body-length and
            // authentication checks.
            return;
        }

        // Make sure there is some type of data at least length

        // like the HTTP Spec

        if (servletRequest.getContentLength() < 1) {

            // getContentLength is -1 when the length is unknown, so requests without a declared
            // length are rejected here too.
            servletResponse.sendError(HttpServletResponse.SC_LENGTH_REQUIRED);

            return;
        }

        ServletEnvRequestContext envRequestContext = new ServletEnvRequestContext();

        envRequestContext.setRequest(servletRequest);

        String requestXML = "";

        String responseXML = "";

        try {

            requestXML = envRequestContext.getRequestXML();

            // The attribute is set before authentication, so it is present even when the request
            // is later refused.
            servletRequest.setAttribute("requestXML", requestXML);

            Principal userPrincipal = servletRequest.getUserPrincipal();

            // Authentication runs when the container supplied no principal. It also runs when SOAP
            // authentication is enforced, even if a principal exists.
            if (userPrincipal == null || AuthenticationUtil.enforceSOAPAuthentication()) {

                Document document = envRequestContext.getRequestDocument();

                if (!authenticateUser(servletRequest, servletResponse, document)) {

                    // authenticateUser returns false only after failed classic authentication,
                    // which has already added the challenge headers. This exception falls to the
                    // generic catch and becomes a 401.
                    throw new Exception("Invalid user name or password");
                }
            }

            responseXML = callXAI(servletRequest, servletResponse);
        } catch (WSAuthenticationFailedException e) {

            // The fault text comes from the authentication class and is sent without being wrapped
            // again.
            servletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            responseXML = e.getSoapFault();
        } catch (WSAuthenticationException | RequestContextException | RuntimeException e) {

            servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            logger.error(e.getMessage(), e);

            responseXML = wrapErrorResponse(new XAI_Message(1016, e.getMessage()), SERVER_FAULT);
        } catch (DocumentException e) {

            servletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            logger.error(e.getMessage(), e);

            responseXML = wrapErrorResponse(new XAI_Message(1016, e.getMessage()), CLIENT_FAULT);
        } catch (Exception e) {

            // This catch gets the invalid-credentials exception: it answers 401 with a client
            // fault.
            servletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            logger.error(e.getMessage(), e);

            responseXML = wrapErrorResponse(new XAI_Message(1016, e.getMessage()), CLIENT_FAULT);
        }

        // Reached on every path except the WSDL and missing-length returns, so a body is always
        // written.
        sendResponse(servletResponse, responseXML);
    }

    /**
     * Check user name and password authentication
     * 
     * @param servletRequest
     * @param servletResponse
     * @param document
     * @return true if passes; false if fails
     */
    private boolean authenticateUser(HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, Document document) throws WSAuthenticationException,
            WSAuthenticationFailedException {

        WSAuthentication oWSAuthentication = null;

        // Create authentication class based on configuration

        try {
            // The class name comes from configuration, and a new instance is built for every
            // request. Any failure to load or create it becomes a 500.
            oWSAuthentication = (WSAuthentication) Class.forName(
                    AuthenticationUtil.getAuthenticationClass()).newInstance();
        } catch (Exception e) {

            throw new WSAuthenticationException(e);
        }

        if (oWSAuthentication == null) {
            throw new WSAuthenticationException("No Valid Authentication Class");
        }

        try {

            AuthenticationResponse response = oWSAuthentication.authenticate(document);

            if (response.isValid()) {
                return true;
            }

            // Classic authentication is a fallback only when the request carried no credentials
            // and configuration allows it. Credentials that were supplied but rejected always give
            // the configured fault.
            if (response.isAuthInfoSupplied() || !AuthenticationUtil.attemptClassicAuthentication()) {

                throw new WSAuthenticationFailedException(oWSAuthentication
                        .getAuthenticationSoapFault(response));
            }

            // Fall back to classic (HTTP header) authentication

            boolean classicResponse = attemptClassicAuthentication(servletRequest, oWSAuthentication);

            if (!classicResponse) {

                // These headers ask the client for Basic credentials on the 401 that follows.
                servletResponse.addHeader("Server", "SokEvo/1.0");

                servletResponse.addHeader("WWW-Authenticate", "Basic realm=\"SokEvo\"");
            }

            return classicResponse;

        } catch (WSAuthenticationFailedException e) {
            // Rethrown as-is so the ready fault is not caught below and turned into a 500.
            throw e;
        } catch (Exception e) {
            // Any other failure inside the authentication class, unchecked ones included, is
            // reported as a server-side error.
            throw new WSAuthenticationException(e);
        }
    }

    /**
     * Attempts to authenticate using classic authentication
     * 
     * @param servletRequest
     * @param oWSAuthentication
     * @return true if it passes classic authentication
     * @throws Exception
     */
    private boolean attemptClassicAuthentication(HttpServletRequest servletRequest,
            WSAuthentication oWSAuthentication) throws Exception {

        if (!AuthenticationUtil.attemptClassicAuthentication())
            return false;

        // The header may be null when the client sent none. It is passed through unchanged.
        AuthenticationResponse response = oWSAuthentication
                .authenticateHTTPHeaderInformation(servletRequest.getHeader("Authorization"));

        return response.isValid() ? true : false;
    }

    /**
     * Initializes the servlet. This method is called after the servlet is instantiated by the servlet container and
     * before any requests are received. The ServletConfig is used to get the configuration parameters used when
     * starting the XAI server.
     * 
     * @param pConfig
     *            ServletConfig is the configuration object that contains the parameter values.
     * @throws UnavailableException
     *             The exception is thrown in the event that the servlet could not be initialized. This exception is
     *             thrown to signal to the caller that the servlet is not available.
     */

    @Override
    public void init(ServletConfig pConfig) throws ServletException {

        // Must run first so the inherited getServletConfig works for the rest of the servlet.
        super.init(pConfig);

        try {
            // Blocks request handling for up to 600 seconds until deferred startup releases the
            // latch.
            boolean isInitialized = DeferredXAIStartup.STARTUP_LATCH.await(
                    XAI_STARTUP_TIMEOUT_SECS, TimeUnit.SECONDS);

            if (!isInitialized) {
                String message = "Timed out waiting to initialize XAI application context after "
                        + XAI_STARTUP_TIMEOUT_SECS + " seconds";
                // With no time given, UnavailableException marks the servlet permanently
                // unavailable.
                throw new UnavailableException(message);
            }

        } catch (InterruptedException e) {

            String message = "Unable to initialize XAI servlet";

            throw new UnavailableException(message);
        }

        // String literals are interned, so any code that synchronizes on an equal literal shares
        // this lock.
        synchronized (XAI_SERVER_INIT_SYNC_STR) {
            // The server context is static, so only the first instance to get here starts the
            // server.
            if (sXAIServerContext == null) {
                // First time servlet called

                // Create instance of the class

                IXAIServer xaiServer = XAIServerFactory.createXAIServer();

                ServletEnvContextImpl servletEnvContext = new ServletEnvContextImpl("OH");

                servletEnvContext.setServletConfig(pConfig);

                try {

                    // The shared context is published to the helpers only after init succeeds. On
                    // failure it stays null, so a later init tries again.
                    sXAIServerContext = xaiServer.init(servletEnvContext);

                    AuthenticationUtil.setServerContext(sXAIServerContext);

                    WSDLUtil.setServerContext(sXAIServerContext);
                } catch (Throwable e) {

                    // Log error

                    pConfig.getServletContext().log("Unable to start XAI server.", e);

                    // Temporary unavailability. The container may retry after 120 seconds.
                    throw new UnavailableException("Unable to start XAI server: " + e.getMessage(),
                            UNAVAILABLE_SEC);
                }

                /*
                 * Get HTTP output content type. HTTP header Content-Type is the media type of the entity being returned.
                 * It includes the external encoding to be used and optional parameters. It is set using the
                 * outputEncoding environment property. Default to UTF-8.
                 */
                String outCharset = servletEnvContext.getEnvProperty("outputEncoding");

                // A null value gives "text/xml;charset=UTF-8". An empty value gives plain
                // "text/xml". "ISO-8859-1" gives "text/xml;charset=ISO-8859-1".
                if (outCharset == null)

                    outCharset = ";charset=UTF-8";

                else if (outCharset.length() > 0)

                    outCharset = ";charset=" + outCharset;

                sOutContentType = "text/xml" + outCharset;
            }
        }
    }

    /**
     * Establishes a request context for the servlet to then place the request into to send to the XAI server for
     * processing.
     * <p>
     * <p>
     * The request context is an instance of ServletEnvRequestContext and is used to encapsulate input message and
     * return output messages from the server.
     * 
     * @param servletRequest
     *            The servlet request which is used to access the message data given to the servlet to then encapsulate
     *            as part of the request context.
     * @param servletResponse
     *            The servlet response for sending the response back to the client.
     * @return The response created by the XAI server to respond to a request.
     */
    private String callXAI(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {

        String responseXML = null;

        ServletEnvRequestContext envRequestContext = new ServletEnvRequestContext();

        envRequestContext.setRequest(servletRequest);

        // Create instance of the class

        IXAIServer xaiServer = XAIServerFactory.createXAIServer();

        try {

            // Every request uses the single static context created in init.
            IResponse serverResponse = xaiServer.serveRequest(sXAIServerContext, envRequestContext);

            responseXML = serverResponse.getResponseString();
        } catch (XAISoapFault e) {
            // Make sure error code is 500

            servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // The fault already holds the complete response XML. Only the HTTP status is changed
            // here.
            responseXML = e.getReponseXML();
        }

        return responseXML;
    }

    /**
     * Sends the response back to the client.
     * 
     * @param servletResponse
     *            The servlet response provided by the servlet container for sending the response back to the client.
     * @param responseXML
     *            The response data that will be sent back to the client.
     * @throws IOException
     *             This exception is thrown when there is an I/O type exception with reading the request or sending the
     *             response.
     */
    private void sendResponse(HttpServletResponse servletResponse, String responseXML)
            throws IOException {

        /*
         * The content type looks like "text/xml;charset=UTF-8".
         */
        servletResponse.setContentType(this.sOutContentType);

        PrintWriter out = servletResponse.getWriter();

        out.print(responseXML);

        // Closing the writer commits the response, so no header or status can be changed after
        // this.
        out.close();
    }

    /**
     * Wraps a response in a SOAP fault
     * 
     * @param msg
     *            The message to be sent back to the customer.
     * @param clientFault
     *            true for a client fault, false for a server fault.
     * @return The SOAP response with the SOAP format as a String.
     */
    private String wrapErrorResponse(XAI_Message msg, boolean clientFault) {

        // The fault string is fixed. Only the message number and the escaped message text vary
        // between faults.
        StringBuffer responseXML = new StringBuffer();

        responseXML.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">\n");

        responseXML.append("<SOAP-ENV:Body>\n");

        responseXML.append("<SOAP-ENV:Fault>\n");

        if (clientFault) {

            responseXML.append("<faultcode>SOAP-ENV:Client</faultcode>\n");

            responseXML.append("<faultstring>").append("Client Error").append("</faultstring>\n");
        } else {

            responseXML.append("<faultcode>SOAP-ENV:Server</faultcode>\n");

            responseXML.append("<faultstring>").append("Server Error").append("</faultstring>\n");
        }

        responseXML.append("<detail>\n<ResponseStatus>F</ResponseStatus>\n");

        responseXML.append("<ResponseCode>" + msg.getMessageNumber() + "</ResponseCode>\n");

        responseXML.append("<ResponseText>");

        // Escaping keeps characters such as < or & in the message from breaking the surrounding
        // XML.
        responseXML
                .append(XMLUtilSupport.convertXMLSpecialCharacters(msg.getMessageText()));

        responseXML.append("</ResponseText>\n");

        responseXML.append(" </detail>\n");

        responseXML.append("</SOAP-ENV:Fault>\n");

        responseXML.append("</SOAP-ENV:Body>\n");

        responseXML.append("</SOAP-ENV:Envelope>\n");

        return responseXML.toString();
    }

}
