/*
 * Stand-in for the host application framework's Logger: hands every message on to java.util.logging.
 */
package com.norritec.shared.logging;

import java.util.logging.Level;

/**
 * Logger of one class, writing through a java.util.logging logger of the same name.
 */
public class Logger
{
	private final java.util.logging.Logger oLogger;

	Logger(java.util.logging.Logger pLogger)
	{
		oLogger = pLogger;
	}

	public void info(String pMessage)
	{
		oLogger.log(Level.INFO, pMessage);
	}

	public void warn(String pMessage)
	{
		oLogger.log(Level.WARNING, pMessage);
	}

	public void warn(String pMessage, Throwable pThrowable)
	{
		oLogger.log(Level.WARNING, pMessage, pThrowable);
	}

	public void error(String pMessage)
	{
		oLogger.log(Level.SEVERE, pMessage);
	}

	public void error(String pMessage, Throwable pThrowable)
	{
		oLogger.log(Level.SEVERE, pMessage, pThrowable);
	}
}
