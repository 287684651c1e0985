/*
 * Holds one service's parameters, taken by service name from the Services list parameter of the
 * server parameters, and answers parameter lookups from them along with the name.
 */
package com.norritec.xai.server;

import com.norritec.xai.externalparameters.IExternalParameters;

/**
 * The definition of one service: an item of the Services list of the registry.
 */
public class ServiceContext {

	private static final String SERVICE_LIST_PARM_NAME = "Services";

	private final String oServiceName;
	private final IExternalParameters oServiceParm;

	public ServiceContext(IExternalParameters pServerParm, String pServiceName)
		throws ServiceContextInitException {
		oServiceName = pServiceName;
		oServiceParm = pServerParm.getListParameterItem(SERVICE_LIST_PARM_NAME, pServiceName);
		// A name missing from Services fails here, so every built instance has non-null parameters
		// for getParameterValue to read.
		if (oServiceParm == null) {
			throw new ServiceContextInitException("Service " + pServiceName + " is not defined");
		}
	}

	public String getParameterValue(String pParmName) {
		return oServiceParm.getParameterValue(pParmName);
	}

	public String getServiceName() {
		return oServiceName;
	}
}
