package com.norritec.xai.server;

/**
 * This interface provides access to the context of the request that the host server sends to the XAI server
 * wrapper.
 * 
 *
 */
public interface IEnvRequestContext {
	
	String getRequestInfoString();
	
	String getUser();

	/**
	 * A failure to obtain the request XML is reported as a RequestContextException.
	 */
	String getRequestXML() throws RequestContextException;	

}
