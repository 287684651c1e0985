package com.norritec.xai.adapters.LDAPImport;

import java.util.HashMap;

/**
 * This class stores the metadata for userDefGroup and related service, pages and lists
 */
class UserGroupXAIRequestMetaData implements ICDXEntityXAIRequestMetaData {
    // Header field names 
    private HashMap oHeaderFieldsMap;
    // Related list of row names map
    private HashMap oListsRowNameMap;

    protected UserGroupXAIRequestMetaData() {
        oHeaderFieldsMap = new HashMap();    
        // Only the keys matter. A field counts as a header field only on an exact, case-sensitive
        // match with one of these four names.
        oHeaderFieldsMap.put("UserGroup", null);  
        oHeaderFieldsMap.put("CopyToUsrGrpID", null);
        oHeaderFieldsMap.put("AppServiceDescription", null);
        oHeaderFieldsMap.put("IncludeUsersSwitch", null);
        
        oListsRowNameMap = new HashMap();
        // Each list name maps to its row element name. Add an entry here when a new list is used,
        // or getRowName returns null for it.
        oListsRowNameMap.put("Ugp", "UgpRow");
        oListsRowNameMap.put("Asc", "AscRow");
        oListsRowNameMap.put("Ugs", "UgsRow");
        oListsRowNameMap.put("Ugu", "UguRow");
        oListsRowNameMap.put("Usa", "UsaRow");
    }    

    /**
     * Retrieves service name
     */
    public String getServiceName() {
        return "CDxUserGroupMaintenance";
    }

    /**
     * Retrieves page name
     */
    public String getPageName() {
        return "CDxUserGroupMaintenanceService";
    }

    /**
     * Retrieves page header name
     */
    public String getHeaderName() {
        return "CDxUserGroupMaintenanceHeader";
    }

    /**
     * Retrieves page body name
     */
    public String getPageBodyName() {
        return "CDxUserGroupMaintenanceDetails";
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
        // Every value stored is a String, so the cast holds. An unknown list gives null.
        return (String)oListsRowNameMap.get(pListName);
    }
}
