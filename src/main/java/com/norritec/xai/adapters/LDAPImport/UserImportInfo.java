package com.norritec.xai.adapters.LDAPImport;

/**
 * This class stores the user name.
 * 
 */
class UserImportInfo extends CDXEntityImportInfo {
    // Construct the import info with related object type and name
    protected UserImportInfo(String pUserName) {
        // super constructor, object type 1 is user
        super(ICDXEntity.ENTITY_TYPE_USER);
        // The name is stored as given, with no null or empty check.
        setName(pUserName);
    }
}
