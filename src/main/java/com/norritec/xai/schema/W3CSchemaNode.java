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
 * A node of a W3C schema, read from an xsd:element or xsd:attribute (and, for an xsd:element
 * ref, from the referring element too). The children are those of its inline xsd:complexType:
 * first the attributes, then the elements of its xsd:sequence, xsd:all or xsd:choice.
 *
 */
class W3CSchemaNode extends SchemaNode {

	/**
	 * Reads the node and, recursively, its children.
	 * @param pSchemaMap the xsd:element children of the schema by name.
	 * @param pDeclaration the xsd:element or xsd:attribute of the node.
	 * @param pReference the xsd:element ref that refers to the declaration; null for the others.
	 * @param pParentFullName the full name of the parent; "" for the root.
	 */
	W3CSchemaNode(Map pSchemaMap, Element pDeclaration, Element pReference, String pParentFullName) throws XAI_Exception {
		super(pDeclaration,pReference,pParentFullName,"xsd:attribute");

		// The type is the type attribute, else the base of an inline simple type; its prefix is dropped.
		Element Restriction = XMLUtilSupport.getChildElement(
				XMLUtilSupport.getChildElement(pDeclaration,"xsd:simpleType"),"xsd:restriction");
		String Type = pDeclaration.getAttribute("type");
		if (Type.length() == 0 && Restriction != null)
			Type = Restriction.getAttribute("base");
		Element MaxLength = XMLUtilSupport.getChildElement(Restriction,"xsd:maxLength");
		putAttributeValue("@type",Type.substring(Type.indexOf(':') + 1));
		putAttributeValue("@maxLength",(MaxLength == null) ? "" : MaxLength.getAttribute("value"));
		putAttributeValue("@defaultValue",getAttributeValue("default"));
		Element ComplexType = XMLUtilSupport.getChildElement(pDeclaration,"xsd:complexType");
		if (getNodeType() == Node.ELEMENT_NODE) {
			putAttributeValue("@contentType",(ComplexType == null) ? "textOnly" : "eltOnly");
			putAttributeValue("@required",getAttributeValue("minOccurs").equals("0") ? "no" : "yes");
		}
		else {
			putAttributeValue("@required",getAttributeValue("use").equals("required") ? "yes" : "no");
		}
		setSize("unbounded");

		if (ComplexType != null) {
			// Attributes come first: the callers write them into the start tag of the element.
			List Children = new ArrayList();
			List Elements = new ArrayList();
			addChildren(pSchemaMap,ComplexType,Children,Elements);
			Children.addAll(Elements);
			setChildren(Children);
		}
	}

	/**
	 * Adds a node for each xsd:attribute and xsd:element under pParent. An xsd:element ref that
	 * names no xsd:element of the schema raises message 1021.
	 */
	private void addChildren(Map pSchemaMap, Element pParent, List pAttributes, List pElements) throws XAI_Exception {
		for (Node CurrNode = pParent.getFirstChild(); CurrNode != null; CurrNode = CurrNode.getNextSibling()) {
			if (CurrNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element CurrElement = (Element)CurrNode;
			String NodeName = CurrNode.getNodeName();
			if (NodeName.equals("xsd:attribute")) {
				pAttributes.add(new W3CSchemaNode(pSchemaMap,CurrElement,null,getFullName()));
			}
			else
				if (NodeName.equals("xsd:element")) {
					String Ref = CurrElement.getAttribute("ref");
					if (Ref.length() == 0) {
						pElements.add(new W3CSchemaNode(pSchemaMap,CurrElement,null,getFullName()));
					}
					else {
						Element Declaration = (Element)pSchemaMap.get(Ref.substring(Ref.indexOf(':') + 1));
						if (Declaration == null)
							throw new XAI_Exception(new XAI_Message(1021));
						pElements.add(new W3CSchemaNode(pSchemaMap,Declaration,CurrElement,getFullName()));
					}
				}
				else
					if (NodeName.equals("xsd:sequence") || NodeName.equals("xsd:all") || NodeName.equals("xsd:choice"))
						addChildren(pSchemaMap,CurrElement,pAttributes,pElements);
		}
	}
}
