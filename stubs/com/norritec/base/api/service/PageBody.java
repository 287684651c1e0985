/*
 * Stand-in for the host application framework's PageBody: the body values of a page service call,
 * kept in a map.
 */
package com.norritec.base.api.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Named body values of a page service call.
 */
public class PageBody
{
	private final Map<String, Object> oValues = new HashMap<String, Object>();

	public PageBody()
	{
	}

	public void put(String pName, Object pValue)
	{
		oValues.put(pName, pValue);
	}

	public Object get(String pName)
	{
		return oValues.get(pName);
	}

	/** The values as name=value pairs, for the log. */
	public String toString()
	{
		return oValues.toString();
	}
}
