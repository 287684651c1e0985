package com.norritec.xai.schema;

/**
 * A schema read by XMLSchemaFactory: the tree of its nodes and the properties of the schema.
 *
 */
public interface IXMLSchema {

	/**
	 * Returns the node of the root element.
	 */
	ISchemaNode getRootElement();

	/**
	 * Returns the value of a schema property (W3C: targetNamespace), null when it is not set.
	 */
	String getProperyValue(String pPropertyName);
}
