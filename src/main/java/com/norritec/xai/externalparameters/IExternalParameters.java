package com.norritec.xai.externalparameters;

import java.util.Iterator;

/**
 * A read-only set of parameters: an id, string values, named lists of parameter sets and mapped
 * objects.
 */
public interface IExternalParameters {

	String getId();

	String getParameterValue(String pParmName);

	IExternalParameters getListParameterItem(String pListParmName, String pItemId);

	/**
	 * Iterates the items of a list; null for an unknown list.
	 */
	Iterator getListParameterIterator(String pParmName);

	Object getObjectParameter(String pParmName);

	String[] getParametersList();

	String toXML();
}
