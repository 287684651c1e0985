/*
 * Stand-in for the host application framework's ServerMessage: a plain bean of message category,
 * number and parameters (XAIServer serialises it with XStream).
 */
package com.norritec.shared.common;

import com.norritec.base.domain.common.message.MessageParameters;

import java.math.BigInteger;

/**
 * Message category, number and parameters.
 */
public class ServerMessage
{
	private BigInteger oCategory;
	private BigInteger oNumber;
	private MessageParameters oMessageParameters;

	public ServerMessage()
	{
	}

	public void setCategory(BigInteger pCategory)
	{
		oCategory = pCategory;
	}

	public void setNumber(BigInteger pNumber)
	{
		oNumber = pNumber;
	}

	public void setMessageParameters(MessageParameters pMessageParameters)
	{
		oMessageParameters = pMessageParameters;
	}
}
