package com.norritec.xai.server;

/**
 * This interface provides access to the environment that hosts the XAI server: its id, its
 * parameters information, its log and environment properties.
 */
public interface IEnvContext {

	String getServerId();

	String getEnvironmentInfoString();

	String getParametersInfo();

	void log(String pMsg);

	void log(String pMsg, Throwable pException);

	void setEnvProperty(String pPropertyName, String pValue);

	String getEnvProperty(String pPropertyName);
}
