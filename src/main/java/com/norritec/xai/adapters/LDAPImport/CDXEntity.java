package com.norritec.xai.adapters.LDAPImport;

/**
 * This class implements <code>ICDXEntity</code> interface to 
 * provide common methods to get request service 
 * <code>CDXEntityXAIRequest</code> object and check if response
 * is Enty-does-not-exist response. 
 * 
 *
 */
class CDXEntity implements ICDXEntity {
	/**
	 * This member variable holds static instance of <code>UserXAIRequestMetaData</code>
	 * object. It is assigned as XAI request meta data object when this Entity is
	 * User entity.
	 */
	private static ICDXEntityXAIRequestMetaData sUserMetaData = new UserXAIRequestMetaData();
	
	/**
	 * This member variable holds static instance of <code>UserGroupXAIRequestMetaData</code>
	 * object. It is assigned as XAI request meta data object when this Entity is
	 * UserGroup entity.
	 */
	private static ICDXEntityXAIRequestMetaData sGroupMetaData = new UserGroupXAIRequestMetaData();
	
	/**
	 * This member variable holds CDX Entity type of this object.
	 * Valid types are
	 * <code>ICDXEntity.ENTITY_TYPE_USER</code> for CDX <code>User</code> entity, and
	 * <code>ICDXEntity.ENTITY_TYPE_USER_GROUP</code> for CDX <code>UserGroup</code> entity.
	 * 
	 */
	private int oCDXEntityType;
	
	/**
	 * This member variable holds instancdes of CDX Entity XAI request meta data
	 * object.
	 * 
	 */
	private ICDXEntityXAIRequestMetaData oEntityMetaData;
	
	/**
	 * Constructor of this object. This method saves entity type and assigns
	 * XAI request meata data object.
	 * 
	 * @param pCDXEntityType CDX entity type. Please see <code>oCDXEntityType</code> member 
	 * variable for more information.
	 */
	protected CDXEntity(int pCDXEntityType) {
		oCDXEntityType = pCDXEntityType;
		// The two metadata objects are shared static instances, so every entity of a type uses the
		// same one. Any other type leaves oEntityMetaData null, and that null is passed on to each
		// request built by getXAIRequest().
		if (pCDXEntityType == ENTITY_TYPE_USER) {
			oEntityMetaData = sUserMetaData; 
		} else if (pCDXEntityType == ENTITY_TYPE_USER_GROUP) {
			oEntityMetaData = sGroupMetaData;
		}
	}
	
	/**
	 * Please see <code>ICDXEntity</code> for description of this method.
	 * 
	 */
	public ICDXEntityXAIRequest getXAIRequest() {
	    // Each call returns a new request, so fields set on one request never carry over to
	    // another.
	    return new CDXEntityXAIRequest(oEntityMetaData);
	}
	
	/**
	 * Please see <code>ICDXEntity</code> for description of this method.
	 * 
	 */
	public boolean isNotExistResponse(int pCDXErrCategory, int pCDXErrNumber) {
	    // Error category 2, number 261 is treated as entity-does-not-exist.
		if (pCDXErrCategory == 2 && pCDXErrNumber == 261) {
			return true;
		}
	    return false;
	}
}
