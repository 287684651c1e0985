/*
 * Stand-in for the host application framework's LoggedException: an unchecked exception that is
 * written to the given logger when it is made; the caller throws it.
 */
package com.norritec.shared.common;

import com.norritec.shared.logging.Logger;

/**
 * Unchecked exception logged at creation.
 */
public class LoggedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private LoggedException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	/** Logs the message and returns a new exception carrying it. */
	public static LoggedException raised(Logger pLogger, String pMessage)
	{
		LoggedException exception = new LoggedException(pMessage, null);
		pLogger.error(pMessage, exception);
		return exception;
	}

	/** Logs the message with its cause and returns a new exception wrapping the cause. */
	public static LoggedException wrap(Logger pLogger, String pMessage, Throwable pCause)
	{
		LoggedException exception = new LoggedException(pMessage, pCause);
		pLogger.error(pMessage, pCause);
		return exception;
	}
}
