package com.norritec.xai.server;

import com.norritec.xai.common.XAISoapFault;

/**
 * This is the interface that should be implemented by a wrapper to the host server.
 * The methods of this interface are called by the server adapter to initialize the Wrapper and to 
 * connect the WS Framework to the host server product.
 * 
 *
 */
public interface IXAIServer {

/**
 * This method is called at server startup or when the XAI Server is refreshed by the server administrator.
 * The parameter pEnvContext represents the context of the server running environment, and provides access 
 * to the options and logging supplied by the envelope.
 * This method can return an object with information related to the initialization process that may be useful
 * when a request is processed. The object that is returned by the init method will be supplied in the 
 * subsequent call to the serveRequest method.
 * This implementation should ensure that the correct class loaders will be used when a class is loaded
 * so that the host server product classes, other than to the application can be accessed.
 * 
 * @param pEnvContext IEnvContext object that provides access to the application server environment.
 * @return Object that represents initialization information that may be used in request processing.
 * 	This object can be null.
 * @throws ServerInitException
 */
	Object init(IEnvContext pEnvContext) throws ServerInitException;

/**
 * This method indicates to the IXAIServer implementation that the server is running in its main mode and not
 * in a mode that was started from a client call to the server. The server implementation should not handle
 * any batch logic if this indicator is set to false.
 * 
 * @param pRunningMode The current server running mode. 
 */
	void setRunningMode(boolean pRunningMode);
	
/**
 * This method is called when the XAI framework receives a request from an external application.
 * 
 * @param pInitInfo Parameter pInitInfo is the object that the init method returned, if returned.
 * @param pRequestContext IEnvRequestContext object that provides access to the request details.
 * @return a IResponse object that represents the response that should be sent to the client.
 * @throws XAISoapFault
 */
	IResponse serveRequest(Object pInitInfo,	IEnvRequestContext pRequestContext) throws XAISoapFault;
	
}
