/*
 * Stand-in for the host application framework's MessageParameters: the list of raw string
 * parameters of a server message.
 */
package com.norritec.base.domain.common.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered raw string parameters of a message.
 */
public class MessageParameters
{
	private final List<String> oRawStrings = new ArrayList<String>();

	public MessageParameters()
	{
	}

	public void addRawString(String pValue)
	{
		oRawStrings.add(pValue);
	}
}
