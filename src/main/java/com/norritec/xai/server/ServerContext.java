/*
 * Holds server-wide state for the server: environment context, external parameters, trace writer
 * and status, request counter, adapter info map, schema and XSL directories, envelope handlers and
 * the schema cache. Fields are set through plain setters and read back by getters, with no locking
 * except around the external parameters. Those parameters live in a static field guarded by a
 * static lock, so a value set through one instance is seen by every instance. getSyncObject maps a
 * sync type to a shared monitor object that callers can synchronize on.
 */
package com.norritec.xai.server;

import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.server.envelopes.IEnvelopeHandler;
import com.norritec.xai.util.cache.ICacheManager;

import java.io.Writer;
import java.util.HashMap;

// Class to contain the server context data.
class ServerContext
  {
  // Common SyncTypes
  public static final int SYNC_TYPE_REQUEST_COUNTER = 1;
  /**
   * Values 1 to 3 pick the matching monitor in getSyncObject; any other value falls back to the
   * context itself.
   */
  public static final int SYNC_TYPE_ADAPTER_INFO = 2;
  public static final int SYNC_TYPE_TRACE = 3;

  // Objects used for synchronizing on the different sync types.
  private static final String SYNC_REQUEST_COUNTER = "XAI Server request counter sync";
  /**
   * String literals are interned, so any code that synchronizes on an equal literal shares these
   * monitors.
   */
  private static final String SYNC_ADAPTER_INFO = "XAI Server adapter info sync";
  private static final String SYNC_TRACE = "XAI Server trace sync";

  private IEnvContext oEnvContext;
  /**
   * Static, so it is shared across all ServerContext instances and is read and written only under
   * lock.
   */
  private static IExternalParameters oExtParm;
  private Writer oTraceWriter;
  private long oRequestCounter;
  private int oTraceStatus;
  private ServerUtil oServerUtil;
  private HashMap oAdapterInfoMap;
  private String oSchemaDir;
  private String oXSLDir;
  private IEnvelopeHandler[] oEnvelopeHandlerList;
  private ICacheManager oSchemaCacheManager;

  /**
   * Static lock paired with the static oExtParm.
   */
  private static Object lock = new Object();

  // get methods
  public HashMap getAdapterInfoMap()
    {
    return oAdapterInfoMap;
    }

  public IEnvContext getEnvContext()
    {
    return oEnvContext;
    }

  public IEnvelopeHandler[] getEnvelopeHandlerList()
    {
    return oEnvelopeHandlerList;
    }

  public IExternalParameters getExternalParameters()
    {
	    synchronized(lock)
	    {
    	    return oExtParm;
	    }
    }

  /**
   * Not synchronized here; a read-increment-write needs the SYNC_TYPE_REQUEST_COUNTER monitor held
   * around both calls.
   */
  public long getRequestCounter()
    {
    return oRequestCounter;
    }

  public String getSchemaDir()
    {
    return oSchemaDir;
    }

  public ServerUtil getServerUtil()
    {
    return oServerUtil;
    }

  /**
   * For example, 2 returns SYNC_ADAPTER_INFO and 7 returns this.
   */
  public Object getSyncObject(int pSyncType)
  	{
  	Object SyncObject;
  	
    switch (pSyncType)
      {
      case SYNC_TYPE_REQUEST_COUNTER:
        SyncObject = SYNC_REQUEST_COUNTER;
        break;
      case SYNC_TYPE_ADAPTER_INFO:
        SyncObject = SYNC_ADAPTER_INFO;
        break;
      case SYNC_TYPE_TRACE:
        SyncObject = SYNC_TRACE;
        break;
      default:
        SyncObject = this;
      }
    return SyncObject;
  	}
  	
  public int getTraceStatus()
    {
    return oTraceStatus;
    }

  public Writer getTraceWriter()
    {
    return oTraceWriter;
    }

  public String getXSLDir()
    {
    return oXSLDir;
    }
    
  /**
   * RequestServerUtil keys this cache by full schema file name and fills it on a miss.
   */
  public ICacheManager getSchemaCacheManager()
    {
    return oSchemaCacheManager;
    }


  // set methods
  public void setAdapterInfoMap(HashMap pAdapterInfoMap)
    {
    oAdapterInfoMap = pAdapterInfoMap;
    }

  public void setEnvContext(IEnvContext pEnvContext)
    {
    oEnvContext = pEnvContext;
    }

  /**
   * Stores the caller's array reference; the array is not copied.
   */
  public void setEnvelopeHandlerList(IEnvelopeHandler[] pEnvelopeHandlerList)
	{
	    oEnvelopeHandlerList = pEnvelopeHandlerList;
	}
	
  public void setExternalParameters(IExternalParameters pExtParm)
    {
	    synchronized(lock)
	    {
    	    oExtParm = pExtParm;
	    }
    }

  public void setRequestCounter(long pRequestCounter)
    {
    oRequestCounter = pRequestCounter;
    }

  public void setSchemaDir(String pSchemaDir)
    {
    oSchemaDir = pSchemaDir;
    }

  public void setServerUtil(ServerUtil pServerUtil)
    {
    oServerUtil = pServerUtil;
    }

  public void setTraceStatus(int pTraceStatus)
    {
    oTraceStatus = pTraceStatus;
    }

  public void setTraceWriter(Writer pTraceWriter)
    {
    oTraceWriter = pTraceWriter;
    }

  public void setXSLDir(String pXSLDir)
    {
    oXSLDir = pXSLDir;
    }

  public void setSchemaCacheManager(ICacheManager pSchemaCacheManager)
    {
    oSchemaCacheManager = pSchemaCacheManager;
    }

  } // End ServerContext
