package com.norritec.xai.externalparameters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Merges several external parameter objects into one.  Earlier entries in
 * the list take precedence over later ones.
 */
class ExtParmMerger implements IExternalParameters {

	/**
	 * Null entries are dropped, so only the first oExtParmListLen slots are filled and the tail of
	 * the array stays null.
	 */
	private IExternalParameters [] oExtParmList;	
	private int oExtParmListLen;

	private String oParmId;
	private Map<String, String> oSimpleParameterMap;

	protected ExtParmMerger(String pParmId, IExternalParameters [] pExtParmList) {
		// pParmId must not be null.
		this.oParmId = pParmId.trim();
		oExtParmList = new IExternalParameters[pExtParmList.length];
		int j = 0;
		//Copy parameter listing to a internal array for processing.
		//and also rip out all of the null entries.
		for(int i = 0; i < pExtParmList.length; i++) {
			if(pExtParmList[i] != null) {
				oExtParmList[j] = pExtParmList[i];
				j++;
			}//end if
		}//end for
		oExtParmListLen = j; 

		//Copy simple parameters to local map, last first so earlier entries win
		oSimpleParameterMap = new HashMap<String, String>();
		String [] parmList;
		// Walks from last to first so that earlier entries overwrite later ones. If entries 0 and
		// 1 both define "x", entry 1 is put first and entry 0's value remains.
		for(int i = oExtParmListLen - 1; i >= 0; i--) {
			parmList = oExtParmList[i].getParametersList();
			for (int j1 = 0; j1 < parmList.length; j1++) {
				// Keys are stored trimmed, while the value is fetched with the name exactly as the
				// source listed it.
				oSimpleParameterMap.put(parmList[j1].trim(),oExtParmList[i].getParameterValue(parmList[j1]));
			}//end for
		}//end for
	}//ExtParmMerger()

	public String getId() {
		return oParmId;
	}//getId
	
	public IExternalParameters getListParameterItem(String listParmName, String itemId) {
		IExternalParameters item = null;
		itemId = itemId.trim();

		int i = 0;
		// The first entry that gives a non-null item wins; the result is null when none does.
		while((item == null) && (i < oExtParmListLen)) {
			item = oExtParmList[i].getListParameterItem(listParmName, itemId);
			i++;
		}//end while
		
		return item;
	}//getListParameterItem

	public Iterator getListParameterIterator(String pParmName) {
		Iterator parmIterator = null;
		int i = 0;
		// Same first-match rule as getListParameterItem.
		while((parmIterator == null) && (i < oExtParmListLen)) {
			parmIterator = oExtParmList[i].
				getListParameterIterator(pParmName);
			i++;
		}//end while
		return parmIterator;
	}//getListParameterIterator

	public Object getObjectParameter(String pParmName) {
		Object parmValue = null;
		int i = 0;

		//Walk through list of external parameters until a value is found or
		//the parameter list is exausted.
		while((parmValue == null) && (i < oExtParmListLen)) {
			parmValue = oExtParmList[i].getObjectParameter(pParmName);
			i++;
		}//end while

		return parmValue;
	}//getObjectParameter
	
	public String [] getParametersList() {
		String [] parmList = new String[oSimpleParameterMap.size()];
		Set<String> keySet = oSimpleParameterMap.keySet();
		// Names come back in HashMap order, not in source order.
		return keySet.toArray(parmList);
	}//getParametersList

	public String getParameterValue(String pParmName) {
		// Trimmed to match the trimmed keys stored by the constructor.
		return oSimpleParameterMap.get(pParmName.trim());
	}//getParameterValue

	public String toXML() {
		StringBuffer xmlBuf = new  StringBuffer(5000);
		xmlBuf.append("<MergedParms>\n");
		for(int i = 0; i < oExtParmListLen; i++) {
			xmlBuf.append("<ExternalParms order=\"")
				.append(i + 1)
				.append("\" >\n")
				.append(oExtParmList[i].toXML())
				.append("</ExternalParms>");
		}//end for
		xmlBuf.append("</MergedParms>\n");
		return xmlBuf.toString();
	}//toXML
}
