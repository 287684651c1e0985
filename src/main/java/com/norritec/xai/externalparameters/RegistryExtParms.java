package com.norritec.xai.externalparameters;

import com.norritec.xai.registry.XAI_Registry;
import com.norritec.xai.registry.XAI_Registry_Attribute;
import com.norritec.xai.registry.XAI_Registry_Collection;
import com.norritec.xai.registry.XAI_Registry_Object;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 *  Holds set of name/value objects and name/id/list collection
 *  This is the class for configuration loaded from the registry
 */

class RegistryExtParms implements IExternalParameters {

	private String                             oId = null;
	private Map                                oSimpleParameterMap = null;
	private Map                                oListParameterMap = null;
	
	
	
	/**
	 * RegistryExtParms constructor
	 */
	protected RegistryExtParms(XAI_Registry   pRegistry,
			                  XAI_Registry_Object pRegistryObject) {
		
		
		// The registry root has no object id of its own, so it is reported as "Root".
		if ( pRegistryObject == XAI_Registry.REGISTRY_ROOT ) {
			oId = "Root";
		}
		else
			oId = XAI_Registry.getObjectId(pRegistryObject).trim();

		oSimpleParameterMap = new HashMap();
		
		// Attributes are read only for non-root objects, so the root's simple parameter map stays
		// empty. Collections below are still loaded for every object, root included.
		if( pRegistryObject != XAI_Registry.REGISTRY_ROOT ) {

			Iterator registryEntityIterator = 
				XAI_Registry.getAttribueIterator( pRegistryObject );

			XAI_Registry_Attribute registryAttr = null;

			while ( registryEntityIterator.hasNext() ) {

				registryAttr = (XAI_Registry_Attribute)registryEntityIterator.next();

				// Names are trimmed here and lookups trim their argument, so padded names still
				// match. If two names are equal after trimming, the last value read is kept.
				oSimpleParameterMap.put(
						XAI_Registry.getEntityName(registryAttr).trim(),
						                         XAI_Registry.getAttributeValue(registryAttr));
			}		
		
		}
		
		oListParameterMap = new HashMap();
		
		Iterator registryEntityIterator = pRegistry.getCollectionIterator ( 
				pRegistryObject );

		while ( registryEntityIterator.hasNext() ) {

			XAI_Registry_Collection registryCollection = 
				(XAI_Registry_Collection)registryEntityIterator.next();

			Map objectMap = new HashMap();
			
			Iterator registryObjectIterator = 
				XAI_Registry.getObjectIterator( registryCollection );
			
			while ( registryObjectIterator.hasNext() ) {
				
				XAI_Registry_Object registryObject = (XAI_Registry_Object)registryObjectIterator.next();

				// Each collection member becomes a nested RegistryExtParms, so this constructor
				// loads the whole subtree below this object eagerly.
				IExternalParameters newExtParm = new RegistryExtParms ( pRegistry,
						                                                registryObject ); 
				
				objectMap.put ( XAI_Registry.getObjectId(registryObject).trim(),
						                                                  newExtParm );
				
			}
			
            oListParameterMap.put ( XAI_Registry.getEntityName( registryCollection ).trim(),
            		                objectMap );
		}
		
	}
	
	public String getId(){
		
		return oId;
	}
	

	/**
	 * Method getListParameterItem.
	 * Returns configuration object for a given configuration list item. 
	 * Key is the id attribute of the configuration section.
	 *  
	 * @param  pListParmName The configuration list parameter name 
	 * @param  pId The configuration item identifier
	 *  
	 * @return The configuration item object
	 */
	
	public IExternalParameters getListParameterItem (
			   String pListParmName,
			   String pId ) {

		Map      listMap = null;
		IExternalParameters listItem = null;
		// Both arguments must be non-null, since each is trimmed. An unknown list or item id
		// yields null.
		listMap = (Map)oListParameterMap.get( pListParmName.trim() );
		
		if ( listMap != null ){
		   listItem = (IExternalParameters) listMap.get (pId.trim() );	
		}
		
		return  listItem;
	}
	
	
	
	/**
	 * Method getListParameterIterator.
	 * Returns an iterator for the configuration objects in a given list.
	 *  
	 * @param  pListParmName The configuration list parameter name 
	 *  
	 * @return The configuration list iterator
	 */

	public Iterator getListParameterIterator (
			   String pListParmName ){

		Map     listMap = null;
		Iterator listIterator = null;
		listMap = (Map)oListParameterMap.get( pListParmName.trim() );
		
		if ( listMap != null ){
		   // An unknown list yields null rather than an empty iterator, so callers must check
		   // before iterating. Items come in HashMap order, not registry order.
		   listIterator = listMap.values().iterator();	
		}
		
		return  listIterator;
	}


	/**
	 * Method getObjectParameter.
	 * @param pMappedObjectName
	 * @return Always null
	 */
	public Object getObjectParameter (String pMappedObjectName) { return null; }
	
	/**
	 * Method getParametersList .
	 * Returns the list of simple (non-map) configuration parameters  
	 *  
	 * @return The parameter name list
	 */
	
	public String[] getParametersList() {

       // toArray fills this presized array, so the result holds exactly the parameter names.
       String[] parmList = new String[oSimpleParameterMap.size()];

       Set keySet = oSimpleParameterMap.keySet();

		return  (String[])keySet.toArray(parmList);
		
	}
	
	/**
	 * Method getParameterValue  
	 * 
	 * @param pParmName
	 * @return String
	 */
	
	public String getParameterValue (
			   String pParmName) {
		
		return (String)oSimpleParameterMap.get( pParmName.trim() );
	}
	

	/**
	 * Method toXML .
	 * Not used by the registry implementation 
	 * 
	 * @return An empty string
	 */
	
	public String toXML() {

		return "";
	}





}
