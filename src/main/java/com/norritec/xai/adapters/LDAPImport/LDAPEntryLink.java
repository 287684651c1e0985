package com.norritec.xai.adapters.LDAPImport;

import com.norritec.xai.externalparameters.IExternalParameters;

/**
 * This class contains LDAP search information for the other LDAP entries.
 * It is used to hold search information for LDAP entries linked to 
 * an LDAP entry.
 * 
 *
 */
class LDAPEntryLink {
	/**
	 * This constants holds name for attributes of this class.
	 * 
	 */
	private static final String LINKING_LDAP_ATTR_PARM_NAME = "linkingLDAPAttr";
	private static final String LINKING_LDAP_SEARCH_FILTER_PARM_NAME = "linkingSearchFilter";
	private static final String LINKING_LDAP_SEARCH_SCOPE_PARM_NAME = "linkingSearchScope";
	private static final String LINKED_LDAP_ENTITY_PARM_NAME = "linkedToLDAPEntity";
	
	/**
	 * These constants defines values that are valid for the <code>LINKED_LDAP_ENTITY_PARM_NAME</code>
	 * parameter. These values dictate that current entry parameter mapping defines
	 * LDAP user entry or LDAP user group entry.
	 * 
	 */
	private static final String LDAP_ENTITY_USER = "User";
	/**
	 * "Group" differs from LDAPEntry's "UserGroup". The comparison is case-sensitive against
	 * linkedToLDAPEntity.
	 */
	private static final String LDAP_ENTITY_GROUP = "Group";

	/**
	 * Name of the LDAPEntry linked to by this object.
	 * 
	 */
	private String oLinkedToLDAPEntityName;

	/**
	 * This member variable holds CDX entity type of CDX entity to which
	 * this LDAP entry link points to.
	 * 
	 */
	private int oLinkedToCDXEntityType;
	
	/**
	 * Linking LDAP attribute name used by the LDAP entry that links this LDAPEntryLink
	 * to the currently selected element.
	 * 
	 */
	private String oLinkingLDAPAttr;
	
	/**
	 * Linking LDAP search filter to use to match the LDAP entry that links
	 * linked LDAP entry to the currently selected LDAP entry.
	 * 
	 */
	private String oLinkingSearchFilter;
	
	/**
	 * Search scope to use for searching for the linked LDAP entry.
	 * Valid values are:<BR>
	 * onelevel -- search only within immediate children of the lo object
	 * subtree -- search within all children of the lo object.
	 *  
	 */
	private String oLinkingSearchScope;
	
	/**
	 * This class constructor.
	 * 
	 * @param pLDAPEntryParms Reference to <code>IExternalParameters</code> object
	 * that contains parameters of this object.
	 */
	protected LDAPEntryLink(IExternalParameters pLDAPEntryParms) {
	    /* Save name of the entry linked to by this object and it's search info
	     */
	    
		oLinkingLDAPAttr = pLDAPEntryParms.getParameterValue(LINKING_LDAP_ATTR_PARM_NAME);
		oLinkingSearchFilter = pLDAPEntryParms.getParameterValue(LINKING_LDAP_SEARCH_FILTER_PARM_NAME);
		// There is no default here, unlike LDAPEntry's "onelevel", so the scope is null when not
		// configured.
		oLinkingSearchScope = pLDAPEntryParms.getParameterValue(LINKING_LDAP_SEARCH_SCOPE_PARM_NAME);

		// The same value is both returned as the linked entry name and used to pick the CDX entity
		// type below.
		oLinkedToLDAPEntityName = pLDAPEntryParms.getParameterValue(LINKED_LDAP_ENTITY_PARM_NAME);

		// A null value throws NullPointerException. Any value other than "User" or "Group" leaves
		// the type 0, which matches neither CDX entity type.
		if (oLinkedToLDAPEntityName.equals(LDAP_ENTITY_USER)) {
		    oLinkedToCDXEntityType = LDAPEntry.CDX_ENTITY_TYPE_USER;
		} else if (oLinkedToLDAPEntityName.equals(LDAP_ENTITY_GROUP)) {
		    oLinkedToCDXEntityType = LDAPEntry.CDX_ENTITY_TYPE_USER_GROUP;
		}
	}
	
	/**
	 * This method returns name of the LDAP entry linked to 
	 * by this object.
	 * 
	 * @return Name of the LDAP entry linked to by this  object.
	 */
	protected String getLinkedLDAPEntityName() {
		return oLinkedToLDAPEntityName;
	}

	/**
	 * This method returns linking LDAP attribute name that is used by the 
	 * LDAP entry linking LDAP entry linked to by this object.
	 * 
	 * @return Linking LDAP attribute name of the LDAP entry linked to by this object.
	 */
	protected String getLinkingLDAPAttr() {
		return oLinkingLDAPAttr;
	}
	
	/**
	 * This method returns search filter to use to find an LDAP entry that 
	 * points to the currently selected LDAP entry that is linked by this link.
	 * 
	 * @return Search filter to use to find an LDAP entry that 
	 * points to the currently selected LDAP entry that is linked by this link.
	 */
	protected String getLinkingSearchFilter() {
		return oLinkingSearchFilter;
	}

	/**
	 * This method returns search scope to use to find an LDAP entry for 
	 * the entry that is linked by this link.
	 * 
	 * @return Search scope to use to find an LDAP entry from the LDAP entry linked by this link.
	 */
	protected String getLinkingSearchScope() {
		return oLinkingSearchScope;
	}
	
	/**
	 * This method returns CDX entity type that the entry linked by this detail object converted to.
	 * 
	 * @return CDX entity type that the entry linked by this detail object converted to.
	 */
	protected int getLinkedCDXEntityType() {
	    return oLinkedToCDXEntityType;
	}
}
