package com.norritec.xai.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * What the nodes of both schema kinds share: the name and full name, the node type, the
 * attributes read from the declaration and its reference, and the chain of children.
 *
 */
abstract class SchemaNode implements ISchemaNode {
	private String oName = null;
	private String oFullName = null;
	private int oNodeType = Node.ELEMENT_NODE;
	private Map oAttributes = new HashMap();
	private SchemaNode oFirstChild = null;
	private SchemaNode oNextSibling = null;

	/**
	 * @param pDeclaration the declaration of the node; an attribute node when named pAttributeTag.
	 * @param pReference the element that refers to the declaration, or null.
	 * @param pParentFullName the full name of the parent; null or "" for the root.
	 */
	SchemaNode(Element pDeclaration, Element pReference, String pParentFullName, String pAttributeTag) {
		oName = pDeclaration.getAttribute("name");
		if (pParentFullName == null || pParentFullName.length() == 0)
			oFullName = oName;
		else
			oFullName = pParentFullName + "." + oName;
		if (pDeclaration.getNodeName().equals(pAttributeTag))
			oNodeType = Node.ATTRIBUTE_NODE;

		// The attributes written on the declaration, then those of the reference, which win.
		copyAttributes(pDeclaration);
		if (pReference != null)
			copyAttributes(pReference);
	}

	private void copyAttributes(Element pElement) {
		NamedNodeMap Attributes = pElement.getAttributes();
		for (int i = 0; i < Attributes.getLength(); i++)
			oAttributes.put(Attributes.item(i).getNodeName(),Attributes.item(i).getNodeValue());
	}

	void putAttributeValue(String pAttributeName, String pValue) {
		oAttributes.put(pAttributeName,pValue);
	}

	/**
	 * A size attribute gives the number of occurrences, else maxOccurs does: pUnbounded gives "0".
	 */
	void setSize(String pUnbounded) {
		if (getAttributeValue("size").length() == 0) {
			String MaxOccurs = getAttributeValue("maxOccurs");
			if (MaxOccurs.equals(pUnbounded))
				oAttributes.put("size","0");
			else
				if (!MaxOccurs.equals("1"))
					oAttributes.put("size",MaxOccurs);
		}
	}

	void setChildren(List pChildren) {
		SchemaNode PreviousChild = null;
		for (int i = 0; i < pChildren.size(); i++) {
			SchemaNode Child = (SchemaNode)pChildren.get(i);
			if (PreviousChild == null)
				oFirstChild = Child;
			else
				PreviousChild.oNextSibling = Child;
			PreviousChild = Child;
		}
	}

	public String getName() {
		return oName;
	}

	public String getFullName() {
		return oFullName;
	}

	public String getAttributeValue(String pAttributeName) {
		String Value = (String)oAttributes.get(pAttributeName);
		return (Value == null) ? "" : Value;
	}

	public int getNodeType() {
		return oNodeType;
	}

	public ISchemaNode getFirstChild() {
		return oFirstChild;
	}

	public ISchemaNode getNextSibling() {
		return oNextSibling;
	}

	public ISchemaNode getChild(String pChildName) {
		for (SchemaNode Child = oFirstChild; Child != null; Child = Child.oNextSibling) {
			if (Child.oName.equals(pChildName))
				return Child;
		}
		return null;
	}
}
