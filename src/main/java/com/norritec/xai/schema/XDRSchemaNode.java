package com.norritec.xai.schema;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of an XDR schema. An element node is read from its ElementType and the element that
 * refers to it, an attribute node from its AttributeType and the attribute that refers to it.
 * The children are the element and attribute references of the ElementType (also those inside a
 * group), in document order.
 *
 */
class XDRSchemaNode extends SchemaNode {

	/**
	 * Reads the node and, recursively, its children.
	 * @param pSchemaMap the ElementType children of the schema by name and its AttributeType children by "@" + name.
	 * @param pDeclaration the ElementType or AttributeType of the node.
	 * @param pReference the element or attribute that refers to the declaration; null for the root.
	 * @param pParentFullName the full name of the parent; null for the root.
	 */
	XDRSchemaNode(Map pSchemaMap, Element pDeclaration, Element pReference, String pParentFullName) throws XAI_Exception {
		super(pDeclaration,pReference,pParentFullName,"AttributeType");

		// dt:type and dt:maxLength are read from the declaration, else from its datatype child.
		Element DataType = XMLUtilSupport.getChildElement(pDeclaration,"datatype");
		String Type = pDeclaration.getAttribute("dt:type");
		if (Type.length() == 0 && DataType != null)
			Type = DataType.getAttribute("dt:type");
		String MaxLength = pDeclaration.getAttribute("dt:maxLength");
		if (MaxLength.length() == 0 && DataType != null)
			MaxLength = DataType.getAttribute("dt:maxLength");
		putAttributeValue("@type",Type);
		putAttributeValue("@maxLength",MaxLength);
		putAttributeValue("@defaultValue",getAttributeValue("default"));
		if (getNodeType() == Node.ELEMENT_NODE) {
			// Without a content attribute an element is textOnly when it has a data type, else mixed.
			String Content = pDeclaration.getAttribute("content");
			if (Content.length() == 0)
				Content = (Type.length() > 0) ? "textOnly" : "mixed";
			putAttributeValue("@contentType",Content);
			putAttributeValue("@required",getAttributeValue("minOccurs").equals("0") ? "no" : "yes");
		}
		else {
			putAttributeValue("@required",getAttributeValue("required").equals("yes") ? "yes" : "no");
		}
		setSize("*");

		if (getNodeType() == Node.ELEMENT_NODE) {
			List Children = new ArrayList();
			addChildren(pSchemaMap,pDeclaration,pDeclaration,Children);
			setChildren(Children);
		}
	}

	/**
	 * Adds a node for each element and attribute reference under pParent. A reference whose type
	 * names no declaration raises message 1021.
	 */
	private void addChildren(Map pSchemaMap, Element pElementType, Element pParent, List pChildren) throws XAI_Exception {
		for (Node CurrNode = pParent.getFirstChild(); CurrNode != null; CurrNode = CurrNode.getNextSibling()) {
			if (CurrNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element CurrElement = (Element)CurrNode;
			String TypeName = CurrElement.getAttribute("type");
			Element Declaration = null;
			if (CurrNode.getNodeName().equals("element")) {
				Declaration = (Element)pSchemaMap.get(TypeName);
			}
			else
				if (CurrNode.getNodeName().equals("attribute")) {
					// An AttributeType inside the ElementType comes before one of the schema.
					Declaration = getAttributeType(pElementType,TypeName);
					if (Declaration == null)
						Declaration = (Element)pSchemaMap.get("@" + TypeName);
				}
				else {
					if (CurrNode.getNodeName().equals("group"))
						addChildren(pSchemaMap,pElementType,CurrElement,pChildren);
					continue;
				}
			if (Declaration == null)
				throw new XAI_Exception(new XAI_Message(1021));
			pChildren.add(new XDRSchemaNode(pSchemaMap,Declaration,CurrElement,getFullName()));
		}
	}

	private static Element getAttributeType(Element pElementType, String pName) {
		for (Node CurrNode = pElementType.getFirstChild(); CurrNode != null; CurrNode = CurrNode.getNextSibling()) {
			if (CurrNode.getNodeType() == Node.ELEMENT_NODE && CurrNode.getNodeName().equals("AttributeType")
					&& ((Element)CurrNode).getAttribute("name").equals(pName))
				return (Element)CurrNode;
		}
		return null;
	}
}
