package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.externalparameters.IExternalParameters;

/**
 * An adapter runs the requests of the services that name it. The server creates a new instance
 * for each call; the context that init returns is kept and handed to every later call.
 */
public interface IAdapter {

	Object init(ServerUtil pServerUtil, IExternalParameters pAdapterParm) throws XAI_Exception;

	/**
	 * The result is null, a String, a dom4j Document, or a Vector whose element 0 is an
	 * ArrayList of warnings and whose other elements are IServerAdminCommand objects.
	 */
	Object executeRequest(Object pAdapterContext, ServerUtil pServerUtil, RequestServerUtil pRequestServerUtil)
		throws AdapterRequestExecutionException;

	void refreshExternalParameters(ServerUtil pServerUtil, IExternalParameters pAdapterParm, Object pAdapterContext);

	String executeAdminCommand(Object pAdapterContext, ServerUtil pServerUtil, IServerAdminCommand pCommand);
}
