package com.norritec.xai.adapters.LDAPImport;

import java.util.Map;

/*****************************************************************************
 *
 * This class contains the list of ldap entries and cdx entity types that are
 * defined in the adapter configuration.
 * An object from this class is set by the adapter init method.
 * This is the adapter context object.
 *
 ******************************************************************************/



class LDAPImportAdapterContext {

	   private Map oLDAPEntryMap;
	   private ICDXEntity[]     oCDXEntityList;
	   private int              oMaxReturnedResults;


	   protected Map getLDAPEntryMap(){
		   return oLDAPEntryMap;
	   }
	   protected void setLDAPEntryMap(Map pLDAPEntryMap){
		   oLDAPEntryMap = pLDAPEntryMap;
	   }

	   protected ICDXEntity[] getCDXEntityList(){
		   return oCDXEntityList;
	   }
	   protected void setCDXEntityList(ICDXEntity[] pCDXEntityList){
		   oCDXEntityList = pCDXEntityList;
	   }

	   protected int getMaxReturnedResults(){
		   return oMaxReturnedResults;
	   }
	   protected void setMaxReturnedResults(int pMaxReturned){
		   oMaxReturnedResults =pMaxReturned;
	   }


}
