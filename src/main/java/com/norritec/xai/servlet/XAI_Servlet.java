package com.norritec.xai.servlet;

import com.norritec.base.web.startup.DeferredXAIStartup;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.common.XAISoapFault;
import com.norritec.xai.server.IResponse;
import com.norritec.xai.server.IXAIServer;
import com.norritec.xai.server.RequestContextException;
import com.norritec.xai.server.XAIServerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain XAI request servlet. Only POST is overridden, so other methods get HttpServlet's default
 * rejection. It shares the startup latch with the web-service servlet, but its server context is
 * separate.
 */
public class XAI_Servlet extends HttpServlet {

    /**
     * The amount of time servlet will wait for the server startup latch to be released.
     */
    private static final int XAI_STARTUP_TIMEOUT_SECS = 600;
    
    private static final Logger logger = LoggerFactory.getLogger(XAI_Servlet.class);

    // server context returned by IXAIServer

    private static Object sXAIServerContext = null;

    // lock used to synchronize server initialization and reset

    private static final String sXAIServerInitSyncStr = "XAI servlet server init sync";

    /**
     * XAI results output content type.
     */
    private static String sOutContentType;

    public XAI_Servlet() {

        super();
    }

    /**
     * Handles the POST messages passed into the servlet.
     * 
     * @param servletRequest
     *            The servlet request the servlet container has passed along. The message is contained in this servlet
     *            request.
     * @param servletResponse
     *            The servlet response. The output response message is placed into this response to then be sent back
     *            to the client.
     * @exception ServletException
     *                The exception is thrown in the event that the servlet encounters a problem with processing the
     *                request.
     * @exception IOException
     *                The exception is thrown in the event that the servlet encounters a problem with the I/O associated
     *                with the request.
     */
    @Override
    public void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {
        try {
            // Make sure there is some type of data at least length

            // like the HTTP Spec

            if (servletRequest.getContentLength() < 1) {

                // getContentLength is -1 when the length is unknown, so undeclared lengths are
                // rejected as well.
                servletResponse.sendError(HttpServletResponse.SC_LENGTH_REQUIRED);

                return;
            }

            // makes the request for the data from the server

            String responseXML = callXAI(servletRequest, servletResponse);

            /*
             * The content type looks like "text/xml;charset=UTF-8".
             */
            servletResponse.setContentType(sOutContentType);

            // sOutContentType is static and is set by the first successful init. It survives
            // resetServerContext.
            PrintWriter out = servletResponse.getWriter();

            out.print(responseXML);

            out.close();

        } catch (IOException e) {
            // I/O errors pass through unchanged. Every other exception is wrapped so the container
            // sees a ServletException.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }

    }

    private String callXAI(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {

        ServletEnvRequestContext envRequestContext = new ServletEnvRequestContext();

        envRequestContext.setRequest(servletRequest);

        // Create instance of the class

        IXAIServer xaiServer = XAIServerFactory.createXAIServer();
        
        String requestXML = "";

        try {
        	
        	requestXML = envRequestContext.getRequestXML();
            servletRequest.setAttribute("requestXML", requestXML);
            
        } catch (RequestContextException e1) {
            // A request that cannot be read is only logged. serveRequest still runs with the same
            // context.
            logger.error("Setting request message failed", e1);
        }

        String responseXML = null;
        try {

            // After resetServerContext this passes null until some init builds a new context.
            IResponse serverResponse = xaiServer.serveRequest(sXAIServerContext, envRequestContext);

            responseXML = serverResponse.getResponseString();
        } catch (XAISoapFault e) {
            // Make sure error code is 500

            servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            responseXML = e.getReponseXML();
        }
        return responseXML;
    }

    /**
     * Called by the servlet container to initialize the servlet.
     * <p>
     * <p>
     * Waits for the deferred XAI startup, then starts the XAI server once and determines the output content type.
     * 
     * @param pConfig
     *            Servlet configuration space for the servlet to use to initialize itself.
     * @exception ServletException
     *                The exception is thrown in the event that the servlet encounters a problem starting the XAI
     *                server.
     */
    @Override
    public void init(ServletConfig pConfig) throws ServletException {
        super.init(pConfig);
        
        try {
            boolean isInitialized = DeferredXAIStartup.STARTUP_LATCH.await(
                    XAI_STARTUP_TIMEOUT_SECS, TimeUnit.SECONDS);
            if (!isInitialized) {
                String message = "Timed out waiting to initialize XAI application context after "
                        + XAI_STARTUP_TIMEOUT_SECS + " seconds";
                logger.error(message);
                // Without a time value this marks the servlet permanently unavailable.
                throw new UnavailableException(message);
            }
        } catch (InterruptedException e) {
            String message = "Unable to initialize XAI servlet";
            logger.error(message, e);
            throw new UnavailableException(message);
        }
        // This is the same lock resetServerContext takes, so a reset cannot interleave with
        // startup.
        synchronized (sXAIServerInitSyncStr) {
            if (sXAIServerContext == null) {
                // First time servlet called
                // Create instance of the class
                IXAIServer xaiServer = XAIServerFactory.createXAIServer();
                ServletEnvContextImpl servletEnvContext = new ServletEnvContextImpl("OH");
                servletEnvContext.setServletConfig(pConfig);
                try {

                    sXAIServerContext = xaiServer.init(servletEnvContext);

                } catch (Throwable e) {
                    // Log error; service stays unavailable for 120 seconds
                    pConfig.getServletContext().log("Unable to start XAI server.", e);
                    // Temporary unavailability, so the container may retry init after 120 seconds.
                    throw new UnavailableException("Unable to start XAI server: " + e.getMessage(),
                            120);
                }
                /**
                 * Get HTTP output content type. HTTP header Content-Type is the media type of the entity being
                 * returned. It includes the external encoding to be used and optional parameters. It is set using the
                 * outputEncoding environment property. Default to UTF-8.
                 */
                String outCharset = servletEnvContext.getEnvProperty("outputEncoding");
                // A null value gives "text/xml;charset=UTF-8", an empty value gives "text/xml",
                // and "UTF-16" gives "text/xml;charset=UTF-16".
                if (outCharset == null)
                    outCharset = ";charset=UTF-8";
                else if (outCharset.length() > 0)
                    outCharset = ";charset=" + outCharset;
                sOutContentType = "text/xml" + outCharset;
            }
        }
    }

    /**
     * Clears only the shared context, so the next init of an instance starts the server again. The
     * content type and the web-service servlet's context are left as they are.
     */
    public static void resetServerContext() {
        synchronized (sXAIServerInitSyncStr) {
            sXAIServerContext = null;
        }
    }
}
