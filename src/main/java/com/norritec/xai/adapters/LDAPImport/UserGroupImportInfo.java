package com.norritec.xai.adapters.LDAPImport;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class stores the user group name and list of userid to link/unlink to user group.
 * 
 */
class UserGroupImportInfo extends CDXEntityImportInfo {
    // Holds list of users to link to usergroup
    private HashMap oLinkToUserMap;

    // Holds list of users to unlink from usergroup
    private HashMap oUnlinkUserMap;

    // Construct the import info with related object type and name
    protected UserGroupImportInfo(String pGroupName) {
        // super constructor, object type 2 is user group
        super(ICDXEntity.ENTITY_TYPE_USER_GROUP);

        // Nothing keeps the two maps apart, so one user may be both linked and unlinked.
        oLinkToUserMap = new HashMap();
        oUnlinkUserMap = new HashMap();

        setName(pGroupName);
    }

    /**
     * Adds user name to link to user group
     */
    protected void link(String pUserToLink) {
        // The map serves as a set. A user added twice is kept once, and iteration follows hash
        // order, not the order of calls.
        oLinkToUserMap.put(pUserToLink, null);
    }

    /**
     * Adds user name to unlink from user group
     */
    protected void unlink(String pUserToUnlink) {
        oUnlinkUserMap.put(pUserToUnlink, null);
    }

    /**
     * Retrieves users list to link
     */
    protected Iterator getLinkToUserIdListIterator() {
        // Adding users while this iterator is in use may throw ConcurrentModificationException.
        return oLinkToUserMap.keySet().iterator();
    }

    /**
     * Retrieves users list to unlink
     */
    protected Iterator getUnlinkUserIdListIterator() {
        return oUnlinkUserMap.keySet().iterator();
    }
}
