/*
 * Runs the refresh admin commands of the XAI server. One reloads the whole parameter registry and
 * rebuilds everything that depends on it. Others drop cached schemas or XSL stylesheets, one file
 * or all of them. One reloads an inbound service definition and then refreshes each schema and
 * stylesheet it names. Checked failures come back as AdminCommandExecutionException. The service
 * refresh does not throw when a single file fails; it gathers the failures as messages instead.
 */
package com.norritec.xai.server;

import com.norritec.base.support.context.ContextHolder;
import com.norritec.base.web.common.XAIOptionRepository;
import com.norritec.shared.common.StringUtilities;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.ExternalParametersException;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.externalparameters.IUpdatableExternalParameters;
import com.norritec.xai.externalparameters.db.CorDaptixDBExtParmsFactory;
import com.norritec.xai.formatconversion.XAI_FormatConversion;
import com.norritec.xai.util.cache.ICacheManager;
import com.norritec.xai.util.xml.xsl.IXSLUtil;
import com.norritec.xai.util.xml.xsl.XSLUtilException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class XAIRefreshAdminCommandExecuter
{

  private static final int PARM_TYPE_SCHEMA = 1;
  private static final int PARM_TYPE_XSL    = 2;

  /**
   * PARM_LIST, PARM_TYPE and PARM_DESC are parallel arrays: index i names a service parameter, its
   * file kind and its text for error messages. All three must keep the same order and length.
   */
  private static final String PARM_LIST[] = { "requestSchema",
      "responseSchema", "requestXSL",
      "responseXSL", "recordXSL",};
  private static final int PARM_TYPE[] = { PARM_TYPE_SCHEMA, PARM_TYPE_SCHEMA, PARM_TYPE_XSL,
      PARM_TYPE_XSL, PARM_TYPE_XSL,};

  private static final String PARM_DESC[] = { "request schema", "response schema", "request XSL",
      "response XSL", "record XSL",};

  private static final int REFRESH_SPECIFIC     = 1;
  private static final int REFRESH_ALL          = 2;
  private static final int REFRESH_ALL_VERSIONS = 3;

  /**
   * A null URI uses the parameters info of the environment context.
   */
  protected static void refreshRegistry(ServerContext pServerContext, String pRegistryUri)
    throws AdminCommandExecutionException
  {
    IExternalParameters newExtParm;

    String registryUri;
    if (pRegistryUri == null)
      registryUri = pServerContext.getEnvContext().getParametersInfo();
    else
      registryUri = pRegistryUri;

    try
    {
      newExtParm = ExternalParameterFactory.createExternalParameterObject(registryUri);
      // The new parameters are put on the context first, because the steps after this read them
      // from it. The order is XML directories, messages, format conversion, server data, adapters,
      // then the option and framework caches.
      pServerContext.setExternalParameters(newExtParm);

      XAIServer.initXMLDirectories(pServerContext, pServerContext.getServerUtil());
      String language = pServerContext.getServerUtil().getServerOption("language");
      XAI_Message.init(newExtParm, language);
      XAI_FormatConversion.init(newExtParm);
      pServerContext.getServerUtil().refreshDataFromRegistry();

      XAIServer.refreshAdaptersParameters(pServerContext);
      XAIOptionRepository.flush();
      // The framework caches are flushed only outside MPL.
      if (XAIServer.isRunningInMPL == false)
      {
        ContextHolder.getContext().flushAllCaches();
      }
    }
    catch (ExternalParametersException e)
    {
      // Only ExternalParametersException is turned into an admin error; other exceptions pass
      // through unchanged.
      throw new AdminCommandExecutionException(e.getMessage());
    }
  }

  /**
   * A null name refreshes every cached schema. Otherwise the name is resolved to its full XML file
   * name and only that entry is refreshed. Returns the count the cache manager reports.
   */
  protected static int refreshSchema(ServerContext pServerContext, String pSchemaName)
    throws AdminCommandExecutionException
  {
    String fullSchemaName = null;
    int numRefreshed = 0;

    int refreshType;
    if (pSchemaName != null)
    {
      refreshType = REFRESH_SPECIFIC;
      fullSchemaName = ServerUtilSupport.getFullXMLFileName(
          PARM_TYPE_SCHEMA, pServerContext, pSchemaName);
    }
    else
      refreshType = REFRESH_ALL;

    ICacheManager schemaCacheManager = pServerContext.getSchemaCacheManager();

    switch (refreshType)
    {
      case REFRESH_SPECIFIC:
        numRefreshed = schemaCacheManager.refreshSingleObject(fullSchemaName);
        break;

      case REFRESH_ALL:
        numRefreshed = schemaCacheManager.refreshAll();
        break;

      case REFRESH_ALL_VERSIONS:
        XMLFilesCompObject compObj = new XMLFilesCompObject(fullSchemaName);
        numRefreshed = schemaCacheManager.refreshByPattern(compObj);
        break;
    }

    return numRefreshed;
  }

  /**
   * Returns the failure messages followed by a final Boolean. The Boolean is false when every
   * attempted refresh failed, which also covers the case where the service names no files, because
   * 0 equals 0.
   */
  protected static List refreshService(ServerContext pServerContext, String pServiceName)
    throws AdminCommandExecutionException
  {
    ServiceContext serviceContext;

    try
    {
      // The service context is read before reloading the definition, so the file names come from
      // the context as it was before the reload.
      serviceContext = pServerContext.getServerUtil().getServiceContext(pServiceName);
    }
    catch (ServiceContextInitException e)
    {
      throw new AdminCommandExecutionException(e.getMessage());
    }

    refreshXAIServiceInServerContext(pServerContext, pServiceName);

    int refreshCount = 0;
    List msgs = new ArrayList();

    for (int i = 0; i < PARM_LIST.length; i++)
    {
      String objectName = serviceContext.getParameterValue(PARM_LIST[i]);
      if (!StringUtilities.isBlankOrNull(objectName))
      {
        try
        {
          // Counted before the call, so a failed refresh still counts as an attempt. For example,
          // three named files with one failure give one message and a true flag.
          refreshCount++;
          if (PARM_TYPE[i] == PARM_TYPE_SCHEMA)
          {
            refreshSchema(pServerContext, objectName);
          }
          else
          {
            refreshXSL(pServerContext, objectName);
          }
        }
        catch (AdminCommandExecutionException e)
        {
          msgs.add("Unable to refresh " + PARM_DESC[i] + " \"" + objectName + "\" :" + e.getMessage());
        }
      }
    }

    Boolean successInd;

    if (msgs.size() == refreshCount)
      successInd = new Boolean(false);
    else
      successInd = new Boolean(true);

    msgs.add(successInd);

    return msgs;
  }

  /**
   * Works like refreshSchema but against the XSL utility. A null name is passed on as
   * refresh(null), which refreshes every stylesheet.
   */
  protected static int refreshXSL(ServerContext pServerContext, String pXSLName)
    throws AdminCommandExecutionException
  {
    String fullXSLName = null;
    int numRefreshed = 0;
    int refreshType;

    if (pXSLName != null)
    {
      refreshType = REFRESH_SPECIFIC;
      fullXSLName = ServerUtilSupport.getFullXMLFileName(PARM_TYPE_XSL, pServerContext, pXSLName);
    }
    else
    {
      refreshType = REFRESH_ALL;
    }

    try
    {
      IXSLUtil xSLUtil = pServerContext.getServerUtil().getXMLUtil().getXSLUtil();

      switch (refreshType)
      {
        case REFRESH_SPECIFIC:
          numRefreshed = xSLUtil.refresh(fullXSLName);
          break;

        case REFRESH_ALL:
          numRefreshed = xSLUtil.refresh(null);
          break;

        case REFRESH_ALL_VERSIONS:
          XMLFilesCompObject compObj = new XMLFilesCompObject(fullXSLName);
          numRefreshed = xSLUtil.refresh(compObj);
          break;
      }
    }
    catch (XSLUtilException e)
    {
      throw new AdminCommandExecutionException(e.getMessage());
    }

    return numRefreshed;
  }
  
  /**
   * Reloads inbound service definitions from the database into the current external parameters.
   * Those parameters must implement IUpdatableExternalParameters, or the cast fails.
   */
  private static void refreshXAIServiceInServerContext(ServerContext pServerContext, String pServiceName)
    throws AdminCommandExecutionException
  {
    String paramInfo = XAIServer.getParamInfo();
    
    try
    {
      CorDaptixDBExtParmsFactory dbFactory = new CorDaptixDBExtParmsFactory();
      IUpdatableExternalParameters extParams 
        = (IUpdatableExternalParameters) pServerContext.getExternalParameters();
      
      dbFactory.reloadXaiInboundService(paramInfo, extParams);
  
    }
    catch (ExternalParametersException e)
    {
      throw new AdminCommandExecutionException(e.getMessage());
    } catch (SQLException e)
    {
      throw new AdminCommandExecutionException(e.getMessage());
    }
  }

}
