package com.norritec.xai.schema;

/**
 * A node of a schema tree: an element or an attribute with its children in schema order.
 *
 */
public interface ISchemaNode {

	/**
	 * Returns the name of the element or attribute.
	 */
	String getName();

	/**
	 * Returns the names from the root down to this node joined by dots, for example "Root.List.code".
	 */
	String getFullName();

	/**
	 * Returns an attribute of the node: a derived key ("@contentType", "@type", "@maxLength",
	 * "@required", "@defaultValue", "size") or any attribute written on its declaration or
	 * reference. An absent attribute gives "".
	 */
	String getAttributeValue(String pAttributeName);

	/**
	 * Returns org.w3c.dom.Node.ELEMENT_NODE or org.w3c.dom.Node.ATTRIBUTE_NODE.
	 */
	int getNodeType();

	/**
	 * Returns the first child, null when there is none.
	 */
	ISchemaNode getFirstChild();

	/**
	 * Returns the next sibling, null when there is none.
	 */
	ISchemaNode getNextSibling();

	/**
	 * Returns the first child with the given name, null when there is none.
	 */
	ISchemaNode getChild(String pChildName);
}
