/*
 * Stand-in for the host application framework's XaiInService entity: only its property names,
 * used to name a bind value.
 */
package com.norritec.base.domain.xai.xaiInService;

/**
 * XAI inbound service entity.
 */
public final class XaiInService
{
	private XaiInService()
	{
	}

	/** Property names of the entity. */
	public static final class properties
	{
		public static final String xaiInServiceName = "xaiInServiceName";

		private properties()
		{
		}
	}
}
