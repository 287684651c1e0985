/*
 * Stand-in for the host application framework's XaiInService_Id: the id value of an XAI inbound
 * service.
 */
package com.norritec.base.domain.xai.xaiInService;

/**
 * Id of an XAI inbound service.
 */
public class XaiInService_Id
{
	private final String oIdValue;

	public XaiInService_Id(String pIdValue)
	{
		oIdValue = pIdValue;
	}

	public String getIdValue()
	{
		return oIdValue;
	}
}
