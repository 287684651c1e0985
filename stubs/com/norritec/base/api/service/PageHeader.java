/*
 * Stand-in for the host application framework's PageHeader: the header values of a page service
 * call, kept in a map.
 */
package com.norritec.base.api.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Named header values of a page service call.
 */
public class PageHeader
{
	private final Map<String, Object> oValues = new HashMap<String, Object>();

	public PageHeader()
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
}
