package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;

/**
 * Implementation of IAdapterFactory as a Java Factory.
 * An instance of this class is loaded with the adapter object broker class name.
 * 
 *
 */
class AdapterFactoryImpl implements IAdapterFactory {
	private static final String ADAPTER_OBJECT_TYPE_PARM_NAME = "objectType";
	private static final String ADAPTER_CLASS_NAME_PARM_NAME = "object";
	private static final String SUPPORTED_OBJECT_TYPE = "java";
	String oAdapterClassName;
	
	/**
	 * Protected constructor.
	 */
	protected AdapterFactoryImpl(IExternalParameters pAdapterParm) throws XAI_Exception {
		String AdapterName = pAdapterParm.getId();
		// Retrieve the class name parameter.
		oAdapterClassName = pAdapterParm.getParameterValue(ADAPTER_CLASS_NAME_PARM_NAME);
		// A null or empty "object" parameter fails here with message 1014 and the adapter id, so
		// create() always has a class name.
		if (oAdapterClassName == null || oAdapterClassName.equals(""))
		{
			// Issue an error, as the class name cannot be found.
			XAI_Message ErrorMsg = new XAI_Message(1014,AdapterName);
			throw new XAI_Exception(ErrorMsg);									
		}
	}

	/**
	 * Each call loads the class and makes a new instance through its no-argument constructor. Any
	 * failure, including a class that is not an IAdapter, is reported only by its toString text.
	 */
	public IAdapter create() throws AdapterCreationException {
		try {
			return (IAdapter)Class.forName(oAdapterClassName).newInstance();
		}
		catch (Throwable iSE) {
			// An exception occurred - throw the AdapterCreationException.
			throw new AdapterCreationException(iSE.toString());
		}
	}
}
