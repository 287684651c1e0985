package com.norritec.xai.adapters.LDAPImport;

import javax.naming.directory.Attributes;

/**
 * This class is used to hold information about a LDAP 
 * entry that caused a change in a CDX or location of CDX entity that 
 * should be updated (added/changed/deleted) with this LDAP entry
 * information.
 * 
 *
 */
class CDXEntityImportInfo {
	/**
	 * This member variable holds the name (ID) of CDX Extry that should be
	 * updated (added/changed/deleted) with this LDAP entry information.
	 */
	private String oName;
	
	/**
	 * This member variable holds CDX Entity action that should be performed 
	 * for CDX entity that should be updated with this LDAP entry information
	 * 
	 */
	private int oAction;
	
	/**
	 * This member variable holds reference to the LDAP entry
	 * information.
	 * 
	 */
	private Attributes oLDAPAttr;
	
	/**
	 * This member variable holds type of CDX Entity that should be updated 
	 * (added/changed/deleted) with this LDAP entry information.
	 * Valid types are
	 * <code>ICDXEntity.ENTITY_TYPE_USER</code> for CDX <code>User</code> entity, and
	 * <code>ICDXEntity.ENTITY_TYPE_USER_GROUP</code> for CDX <code>UserGroup</code> entity.
	 * 
	 */
	private int oEntityType;
	
	/**
	 * This member variable is set to true when
	 * CDX entity that should be updated is already defined in CDX 
	 * database.
	 * 
	 */
	private boolean oIsDefinedInCDX;
	
	/**
	 * This member variable holds reference to <code>LDAPEntry</code> 
	 * object that can be used to process links from other
	 * linked LDAP entries.
	 * 
	 */
	private LDAPEntry oLDAPEntry;
	
	/**
	 * Class constructor.
	 * 
	 * @param pEntityType Entity type of CDX entity that should be updated 
	 * (added/changed/deleted) with this LDAP entry information.<BR>
	 * Valid types are
	 * <code>ICDXEntity.ENTITY_TYPE_USER</code> for CDX <code>User</code> entity, and
	 * <code>ICDXEntity.ENTITY_TYPE_USER_GROUP</code> for CDX <code>UserGroup</code> entity.
	 * 
	 */
	protected CDXEntityImportInfo(int pEntityType) {
		// Entity type is fixed here and has no setter. Every other member starts as null, 0 or
		// false until its setter is called. An action of 0 matches none of the
		// ICDXEntityXAIRequest ACTION_ constants.
		oEntityType = pEntityType;
	}
	
	/**
	 * This method returns value of the <code>oName</code>
	 * member variable.
	 * 
	 * @return Value of the <code>oName</code> member variable.
	 * 
	 */
	protected String getName() {
		return oName;
	}
	
	/**
	 * This method sets value of the <code>oName</code>
	 * member variable.
	 * 
	 * @param pName Value to assign to the <code>oName</code> 
	 * member variable.
	 */
	protected void setName(String pName) {
		// No check is made here; null and empty names are stored as given.
		oName = pName;
	}

	/**
	 * This method returns value of the <code>oAction</code>
	 * member variable.
	 * 
	 * @return Value of the <code>oAction</code> member variable.
	 * 
	 */
	protected int getAction() {
		return oAction;
	}
	
	/**
	 * This method sets value of the <code>oAction</code>
	 * member variable.
	 * 
	 * @param pAction Value to assign to the <code>oAction</code> 
	 * member variable.
	 */
	protected void setAction(int pAction) {
		// Stored as given, with no check against the ACTION_ constants.
		oAction = pAction;
	}
	
	/**
	 * This method reutrns <code>oLDAPAttr</code> member variable
	 * which holds reference to the attributes belonging to the LDAP entry
	 * that changed CDX entity that should be updated with this information.
	 * 
	 * @return Value of the <code>oLDAPAttr</code> member variable.
	 * 
	 */
	protected Attributes getLDAPAttributes() {
		return oLDAPAttr;
	}
	
	/**
	 * This method sets value of the <code>oLDAPAttr</code>
	 * member variable.
	 * 
	 * @param pLDAPAttributes Value to assign to the <code>oLDAPAttr</code> 
	 * member variable.
	 */
	protected void setLDAPAttributes(Attributes pLDAPAttributes) {
		// Stores the reference only, so later changes to the Attributes object are seen through
		// getLDAPAttributes().
		oLDAPAttr = pLDAPAttributes;
	}
	
	/**
	 * This method returns value of the <code>oEntityType</code>
	 * member variable.
	 * 
	 * @return Value of the <code>oEntityType</code> member variable.
	 * 
	 */
	protected int getEntityType() {
		return oEntityType;
	}
	
	/**
	 * This method returns value of the <code>oIsDefinedInCDX</code>
	 * member variable.
	 * 
	 * @return Value of the <code>oIsDefinedInCDX</code> member variable.
	 * 
	 */
	protected boolean isDefinedInCDX() {
		return oIsDefinedInCDX;
	}
	
	/**
	 * This method sets value of the <code>oIsDefinedInCDX</code>
	 * member variable.
	 * 
	 * @param pIsDefinedInCDX Value to assign to the <code>oIsDefinedInCDX</code> 
	 * member variable.
	 */
	protected void setDefinedInCDX(boolean pIsDefinedInCDX) {
		// Stays false until set, so an entry not yet looked up reads as not defined in CDX.
		oIsDefinedInCDX = pIsDefinedInCDX;
	}
	
	/**
	 * This method returns value of the <code>oLDAPEntry</code>
	 * member variable.
	 * 
	 * @return Value of the <code>oLDAPEntry</code> member variable.
	 * 
	 */
	protected LDAPEntry getLDAPEntry() {
		return oLDAPEntry;
	}
	
	/**
	 * This method sets value of the <code>oLDAPEntry</code>
	 * member variable.
	 * 
	 * @param pLDAPEntry Value to assign to the <code>oLDAPEntry</code> 
	 * member variable.
	 */
	protected void setLDAPEntry(LDAPEntry pLDAPEntry) {
		// Stores the reference to the shared LDAPEntry; it is not copied.
		oLDAPEntry = pLDAPEntry;
	}
}
