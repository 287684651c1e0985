package com.norritec.xai.stagingtable;

/** A logger object to be used by XML staging table upload controller.*/ 
public interface IXMLStagingTableUploadCotrollerLogger {
	/** log a message.*/
	public void log(String pMsg);	
	/** log a message and an exception.*/
	public void log(String pMsg, Throwable pException);	
}
