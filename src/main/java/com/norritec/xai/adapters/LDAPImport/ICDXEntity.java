package com.norritec.xai.adapters.LDAPImport;

/** 
 * This interface defines methods that
 * must be implemented by CDX Service (ex., user and user group) classes classes.
 * Its main purpose is to provide common interface for all CDX service classes
 * for operations to that are common to all of them.
 * 
 *
 */
interface ICDXEntity {
	/**
	 * This constant values are used to specify CDX entity types. Valid
	 * types are:<BR>
	 * <code>ENTITY_TYPE_USER</code> for CDX <code>User</code> entity, and
	 * <code>ENTITY_TYPE_USER_GROUP</code> for CDX <code>UserGroup</code> entity
	 * 
	 */
	public static final int ENTITY_TYPE_USER = 1;
	/**
	 * LDAPEntry.CDX_ENTITY_TYPE_* and CDXEntity's metadata choice rely on these values. Any other
	 * int matches neither type.
	 */
	public static final int ENTITY_TYPE_USER_GROUP = 2;
	
	/** 
	 * This method returns <code>ICDXEntityXAIRequest</code> implementation
	 * object to be used to generate XAI XML request for the service with which
	 * this object is associated.
	 * 
	 * @return <code>ICDXEntityXAIRequest</code> implementation object to be used to
	 * generate LDAP Import XAI XML request.
	 */
	public ICDXEntityXAIRequest getXAIRequest();

	/**
	 * This method determines if returned error message is entry-does-not-exist
	 * message for this entity.  If it is, this method returns true. Otherwise,
	 * it returns false.
	 * 
	 * @param pCDXErrCategory Category number returned in the <code>ErrorCategory</code>
	 * element in the response service.  
	 * @param pCDXErrNumber Number returned in the <code>ErrorNumber</code>
	 * element in the response service.
	 * @return true if passed-in error defines entry does not exist error, false otherwise.
	 */
	public boolean isNotExistResponse(int pCDXErrCategory, int pCDXErrNumber);
}
