/*
 * Stand-in for the host application framework's ContextHolder: the application context whose
 * caches the refresh command flushes; there are no caches here, so the flush only logs.
 */
package com.norritec.base.support.context;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

/**
 * Application context holder.
 */
public final class ContextHolder
{
	private static final Logger logger = LoggerFactory.getLogger(ContextHolder.class);
	private static final ContextHolder oContext = new ContextHolder();

	private ContextHolder()
	{
	}

	public static ContextHolder getContext()
	{
		return oContext;
	}

	public void flushAllCaches()
	{
		logger.info("flushAllCaches: no application caches in the stand-in");
	}
}
