/*
 * Stand-in for the host application framework's XAIOptionRepository: the web tier's cache of XAI
 * options; the stand-in keeps none, so flush() only logs.
 */
package com.norritec.base.web.common;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

/**
 * XAI option cache of the web tier.
 */
public final class XAIOptionRepository
{
	private static final Logger logger = LoggerFactory.getLogger(XAIOptionRepository.class);

	private XAIOptionRepository()
	{
	}

	public static void flush()
	{
		logger.info("XAI option repository flushed (nothing cached in the stand-in)");
	}
}
