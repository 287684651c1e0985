package com.norritec.xai.servlet;

import com.norritec.xai.server.IEnvContext;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * This is the servlet implementation of the IEnvContext.
 */
 
class ServletEnvContextImpl implements IEnvContext
	{

		//Class data
		private ServletContext oServletContextObject;
		private ServletConfig oServletConfigObject;
		private String oXAIServerId;
		private HashMap oEnvPropMap;

	/**
	 * This is the constructor for the context information.  Some fields will be invalid or not populated until
	 * the setServletConfig property is set.
	 * @param pXAIServerIdParm	The id of the server as received from the servlet configuration.
	 */
	public ServletEnvContextImpl(String pXAIServerIdParm)
		{
		oXAIServerId = pXAIServerIdParm;
		oEnvPropMap = new HashMap();
		}

	/**
     * Return a descriptive string about this particular environment. The message will return the environment name,
     * along with other descriptive info that will be helpful to the user.
     * @return Returns a descriptive string for the environment.
     */
	public String getEnvironmentInfoString()
		{
		return "Environment is servlet.\n" +
		"Servlet Name: " + oServletConfigObject.getServletName() + "\n" +
		"Servlet Container Info:" + oServletContextObject.getServerInfo();
		} 

	/**
     * Return a string describing the parameters used on the init command used to start this environment.
     * This is the "XAI_Server_Init" servlet init parameter.
     * @return String, null if no parameters to return.
     */
	public String getParametersInfo()
		{
		return oServletConfigObject.getInitParameter("XAI_Server_Init");
		}

	/**
     * Return the server Id this context was created with. In general, this should
     * be a unique name that can be used in logs or messages to identify where something originated from.
     * @return String - Server id for this environment
     */
	public String getServerId()
		{
		return oXAIServerId;
		}

	/**
     * Write out the message and log it to the environments logging facilities.
     * @param pMsg Message to write log.
     */
	public void log(String pMsg)
		{
		oServletContextObject.log(pMsg);
		}

	/**
     * Write out the message and exception and log it as an error to the environments logging facilities.
     * @param pMsg 		Message to write log.
     * @param pException Exception to attach to message.
     */
	public void log(String pMsg, Throwable pException)
		{
		oServletContextObject.log(pMsg, pException);
		}

	/**
	 * This is not a required part of the IEnvContext interface. It provides the servlet with the configuration
	 * object, so it can extract things from the configuration (like the servlet init string).
	 */
	public void setServletConfig(ServletConfig pConfig)
		{
		oServletConfigObject = pConfig;
		oServletContextObject = pConfig.getServletContext();
		}
		
	/**
	 * Set a specialized environment property. These are properties that can vary
	 * based on environment. Most of these properties are kept as strings.
	 * @param pPropertyName		name of the property.
	 * @param pValue			value of the property.
	 */
	public void setEnvProperty(String pPropertyName, String pValue)
		{
		oEnvPropMap.put(pPropertyName, pValue);
		}

	/**
	* Get a specialized environment property. These are properties that can vary
	* based on environment. Most of these properties are kept as strings.
	* @param pPropertyName		name of the property.
	* @return value of the property or null if not set.
	*/
	public String getEnvProperty(String pPropertyName)
		{
		return (String)oEnvPropMap.get(pPropertyName);
		} 
	}
