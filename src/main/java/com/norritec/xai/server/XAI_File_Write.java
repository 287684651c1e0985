/*
 * Keeps one appending FileWriter per absolute file path, shared by all callers through a static
 * map guarded by one lock. Each write flushes at once, and writes to the same file are serialized
 * on its shared instance. Errors come back as text, not exceptions: getErrorText for an open that
 * failed, and the return value of write.
 */
package com.norritec.xai.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class XAI_File_Write
{
  private static String sSyncStr = "XAI_File_Write synchroniztion string";
  private static HashMap sFileMap = new HashMap();

  private FileWriter oFileWriterObject;
  private String oInitError = null;
  
  private XAI_File_Write(File pFile)
  {
    try
    {
      // The second argument opens the file for appending, so existing content is kept.
      oFileWriterObject = new FileWriter(pFile.getPath(), true); 
    }
    catch(IOException e)
    {
      oInitError = e.toString();
    }
  }
  
  protected void finalize()
  {
    try
    {
      oFileWriterObject.close();
    }
    catch(IOException e)
    {}
  }

  public String getErrorText()
  {
    return oInitError;
  }

  public static XAI_File_Write getWriter(String pFileName)
  {
    File WantedFile = new File(pFileName);
    String FileNameInMap = WantedFile.getAbsolutePath();
    XAI_File_Write WriterObject;
    
    // get file writer object from map or create new one and put it into map:
    synchronized (sSyncStr)
    {
      if ( sFileMap.containsKey(FileNameInMap) )
      {
        WriterObject = (XAI_File_Write)sFileMap.get(FileNameInMap);
      }
      else
      {
        WriterObject = new XAI_File_Write(WantedFile);
        // A writer that failed to open is not kept, so a later call opens the file again.
        if ( WriterObject.isOk() )
          sFileMap.put(FileNameInMap, WriterObject);
      }
    }
    
    return WriterObject;
  }
  
  public boolean isOk()
  {
    if ( oInitError == null )
      return true;
    else
      return false;    
  }

  /**
   * Returns null on success, otherwise the IOException text.
   */
  public synchronized String write(String pText)
  {
    String ErrorMessage = null;
    
    try
    {
      oFileWriterObject.write(pText);
      oFileWriterObject.flush();
    }
    catch(IOException e)
    {
      ErrorMessage = e.toString();
    }
    
    return ErrorMessage;  
  }
}
