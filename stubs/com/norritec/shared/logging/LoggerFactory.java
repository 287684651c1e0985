/*
 * Stand-in for the host application framework's LoggerFactory: gives a Logger over the
 * java.util.logging logger named after the class.
 */
package com.norritec.shared.logging;

/**
 * Creates the logger of a class.
 */
public final class LoggerFactory
{
	private LoggerFactory()
	{
	}

	public static Logger getLogger(Class<?> pClass)
	{
		return new Logger(java.util.logging.Logger.getLogger(pClass.getName()));
	}
}
