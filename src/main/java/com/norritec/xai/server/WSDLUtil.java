/*
 * Answers "?WSDL" requests for inbound XAI services by building the WSDL through the FWXAIWSDL
 * service and writing it to the servlet response. A named service is first turned into its ID by a
 * database lookup, run in a new session as the configured default user. A request with no path
 * info asks for "*". setServerContext must be called before any other method, because the lookups,
 * the dispatch and getSchemaDir all read the static context and ServerUtil it stores.
 */
package com.norritec.xai.server;

import com.norritec.base.api.service.PageBody;
import com.norritec.base.api.service.PageHeader;
import com.norritec.base.api.service.RequestContext;
import com.norritec.base.api.sql.PreparedStatement;
import com.norritec.base.api.sql.SQLResultRow;
import com.norritec.base.domain.xai.wsdl.WSDLQuery_Gen;
import com.norritec.base.domain.xai.xaiInService.XaiInService;
import com.norritec.base.domain.xai.xaiInService.XaiInService_Id;
import com.norritec.base.support.context.Session;
import com.norritec.base.support.context.SessionExecutable;
import com.norritec.base.support.context.SessionHolder;
import com.norritec.base.support.xaiui.XaiFileHelper;
import com.norritec.serviceclient.IServiceDispatcher;
import com.norritec.serviceclient.ServiceDispatcherFactory;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.PrintWriter;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class WSDLUtil
{

  protected static final Logger logger = LoggerFactory.getLogger(WSDLUtil.class);

  private static ServerContext serverContext;
  private static ServerUtil serverUtil = null;

  private WSDLUtil()
  {
    // Do nothing
  }

  /**
   * The argument must be a ServerContext, or the cast fails. Both static fields are replaced on
   * each call.
   */
  public static void setServerContext(Object pServerContext)
  {
    serverContext = (ServerContext) pServerContext;
    serverUtil = serverContext.getServerUtil();
  }

  /**
   * Looks up CI_XAI_IN_SVC by service name. A missing row, or any failure in the session, is
   * raised as a LoggedException, so the method never returns null.
   */
  private static XaiInService_Id getXaiInSvcIdFromName(String xaiInServiceName)
  {
    final String serviceName = xaiInServiceName;

    SessionExecutable executable = new SessionExecutable()
    {
      private final Logger logger = LoggerFactory.getLogger(WSDLUtil.class);

      public Object execute() throws Exception
      {
        Session session = SessionHolder.getSession();
        if (session == null)
        {
          throw LoggedException.raised(this.logger, "session is null");
        }

        XaiInService_Id svcId = null;

        PreparedStatement	query = session.createPreparedStatement("select XAI_IN_SVC_ID from CI_XAI_IN_SVC where XAI_IN_SVC_NAME = :svcName");
        // The name is bound with the xaiInServiceName property's type, not concatenated into the
        // SQL.
        query.bindString("svcName", serviceName, XaiInService.properties.xaiInServiceName.toString());

        if (query.execute())
        {
           SQLResultRow row = query.firstRow();
           if (row != null)
             svcId = new XaiInService_Id(row.getString("XAI_IN_SVC_ID"));
        }

        return svcId;
      }
    };

    // create the RequestContext:
    RequestContext requestContext = new RequestContext();
    requestContext.setUserId(serverUtil.getServerOption("defaultUser"));
    requestContext.setLanguageCode(serverUtil.getServerOption("language"));
    requestContext.ignoreWarnings(true);

    // execute the SessionExecutable in a new session:
    XaiInService_Id svcId = null;

    try
    {
      svcId = (XaiInService_Id) executable.doInNewSession(requestContext);
    }
    catch (Exception e)
    {
      throw LoggedException.wrap(logger, "Error binding serviceName " + serviceName, e);
    }

    if (svcId == null) throw LoggedException.raised(logger, "invalid XAI Inbound Service " + serviceName);

    return svcId;
  }

  /**
   * Reads the FWXAIWSDL service as the default user in language "ENG". The header carries the
   * service ID ("*" for all), the schema directory path and the base URL, and the WSDL field of
   * the reply is returned as text.
   */
  private static String callWSDLService(String svcId, String schemaDirectory, String baseURL)
  {
    PageHeader header = new PageHeader();
    header.put(WSDLQuery_Gen.STRUCTURE.HEADER.XAI_IN_SVC_ID, svcId);
    header.put(WSDLQuery_Gen.STRUCTURE.HEADER.SCHEMA_DIRECTORY, schemaDirectory);
    header.put(WSDLQuery_Gen.STRUCTURE.HEADER.BASE_URL, baseURL);

    RequestContext context = new RequestContext();
    context.setUserId(serverUtil.getServerOption("defaultUser"));
    context.setLanguageCode("ENG");

    IServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getServiceDispatcher();
    PageBody body = serviceDispatcher.read("FWXAIWSDL", header, context);

    return (String)body.get(WSDLQuery_Gen.STRUCTURE.WSDL);
  }

  /**
   * Returns true only when it wrote a WSDL reply, that is when not running in MPL and the query
   * string equals "WSDL" ignoring case. Otherwise it returns false and writes nothing.
   */
  public static boolean doWSDLRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String contentType) throws ServletException
  {
    String wsdlParameter = servletRequest.getQueryString();
    // See if we are in MPL. If so, do nothing.
    if (!XAIServer.isRunningInMPL && wsdlParameter != null && wsdlParameter.toUpperCase().equals("WSDL"))
    {
      String serviceName = servletRequest.getPathInfo();
      String baseURL = servletRequest.getRequestURL().toString();
      if (serviceName != null)
      {
        // Remove a leading '/' from the service name, then strip the service name from the end of the baseURL.
        serviceName = serviceName.replaceFirst("^/", "");
        // The name is quoted so regex characters in it match literally, and "$" removes it only at
        // the end. A request URL ending in "/Svc1" keeps everything up to and including the slash.
        baseURL = baseURL.replaceFirst(Pattern.quote(serviceName) + "$", "");
      }

      // This lookup runs outside the try below, so an unknown service name propagates as a
      // LoggedException, not a ServletException.
      String svcId = serviceName == null ? "*" : getXaiInSvcIdFromName(serviceName).getIdValue();
      String schemaDir = getSchemaDir();

      try
      {
        String responseXML = callWSDLService(svcId, schemaDir, baseURL);
        servletResponse.setContentType(contentType);
        PrintWriter out = servletResponse.getWriter();
        out.print(responseXML);
        out.close();
      }
      catch (Throwable e)
      {
        // Any failure while building or writing the WSDL, including errors, is wrapped as a
        // ServletException.
        throw new ServletException(e);
      }

      return true;
    }

    return false;
  }

  public static String getSchemaDir()
  {
    // Needs setServerContext to have been called; the returned value is only the path part of the
    // normalized file URL.
    String schemaDir = serverContext.getSchemaDir();
    //
    // Convert the URL back to a file string, and then back to a URL.
    // This insures that the URL is created the way we expect it to be (with file: at the front)
    //
    URL schemaDirectory = XaiFileHelper.buildNormalizedFileURL(schemaDir);
    return schemaDirectory.getPath();
  }
}
