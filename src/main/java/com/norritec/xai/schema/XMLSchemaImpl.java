/*
 * Holds a schema's root node and its map of schema-level properties, both set once by the
 * constructor and returned exactly as given.
 */
package com.norritec.xai.schema;

import java.util.Map;

/**
 * Implement IXMLSchema interface. 
 *
 */
class XMLSchemaImpl implements IXMLSchema {
	private ISchemaNode oSchemaRootNode = null;
	private Map oSchemaPropertyMap = null;

	/**
	 * Protected constructor.
	 */
	protected XMLSchemaImpl(ISchemaNode pSchemaRootElement,Map pSchemaProperyMap) {
		oSchemaRootNode = pSchemaRootElement;
		oSchemaPropertyMap = pSchemaProperyMap;
	}

	public ISchemaNode getRootElement() {
		return oSchemaRootNode;
	}

	/**
	 * Yields null for a property name that is not in the map.
	 */
	public String getProperyValue(String pPropertyName) {
		return (String)oSchemaPropertyMap.get(pPropertyName);
	}

}
