/*
 * Adds write methods to the read-only parameter set of IExternalParameters, so its id, string
 * values, list items, mapped objects and whole named lists can be changed.
 */
package com.norritec.xai.externalparameters;

/**
 * A parameter set that can be changed.
 */
public interface IUpdatableExternalParameters extends IExternalParameters {

	void setId(String pId);

	void setParameter(String pParmName, String pParmValue);

	void setListItem(String pListName, String pItemName, IExternalParameters pItem);

	void setObjectParameter(String pParmName, Object pValue);

	void addList(String pListName);

	void deleteList(String pListName);
}
