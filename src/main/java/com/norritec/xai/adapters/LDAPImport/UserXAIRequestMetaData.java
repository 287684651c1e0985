package com.norritec.xai.adapters.LDAPImport;

import java.util.HashMap;

/**
 * This class stores the metadata for User and related service, pages and lists
 */
class UserXAIRequestMetaData implements ICDXEntityXAIRequestMetaData {
    //Header Fields
    private HashMap oHeaderFieldsMap;
    // Related list of row names map
    private HashMap oListsRowNameMap;

    protected UserXAIRequestMetaData() {
        oHeaderFieldsMap = new HashMap();    
        // Only these two names are header fields. Every other field name is treated as body
        // content, and matching is exact and case-sensitive.
        oHeaderFieldsMap.put("User", null);  
        oHeaderFieldsMap.put("CopyToUserID", null);

        oListsRowNameMap = new HashMap();
        // This is the only list with a row name, so getRowName returns null for any other list
        // name.
        oListsRowNameMap.put("UserUsrGrp", "UserUsrGrpRow");
    }    

    /**
     * Retrieves service name
     */
    public String getServiceName() {
        return "CDxUserMaintenance";
    }

    /**
     * Retrieves page name
     */
    public String getPageName() {
        return "CDxUserMaintenanceService";
    }

    /**
     * Retrieves page header name
     */
    public String getHeaderName() {
        return "CDxUserMaintenanceHeader";
    }

    /**
     * Retrieves page body name
     */
    public String getPageBodyName() {
        return "CDxUserMaintenanceDetails";
    }

    /**
     * Returns if the field name in header of the page or not
     */
    public boolean isHeaderField(String pFieldName) {
        return oHeaderFieldsMap.containsKey(pFieldName);
    }

    /**
     * Retrieves corresponding row name for list name 
     */
    public String getRowName(String pListName) {
        return (String)oListsRowNameMap.get(pListName);
    }
}
