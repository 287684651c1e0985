package com.norritec.xai.stagingtable;

import com.norritec.xai.server.ServerUtil;

/** a @IXMLStagingTableUploadCotrollerLogger that is implemented using ServerUtil.*/
public class XMLStagingTableUploadCotrollerServerUtilAdapterLogger implements
		IXMLStagingTableUploadCotrollerLogger {

	/** the server util instance.*/
	private ServerUtil oServerUtil;
	
	/** Constructor.*/
	public XMLStagingTableUploadCotrollerServerUtilAdapterLogger(ServerUtil pServerUtil){
		oServerUtil = pServerUtil;
	}
	
	
	public void log(String pMsg) {
		// Both overloads delegate directly to the ServerUtil given in the constructor, so it must
		// be set before logging.
		oServerUtil.log(pMsg);
	}

	public void log(String pMsg, Throwable pException) {
		oServerUtil.log(pMsg, pException);
	}

}
