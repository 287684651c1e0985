package com.norritec.xai.schema;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node of a W3C schema, read from an xsd:element or xsd:attribute (and, for an xsd:element
 * ref, from the referring element too). The children are those of its inline xsd:complexType:
 * first the attributes, then the elements of its xsd:sequence, xsd:all or xsd:choice.
 *
 */
class W3CSchemaNode implements ISchemaNode {
	private String oName = null;
	private String oFullName = null;
	private int oNodeType = Node.ELEMENT_NODE;
	private Map oAttributes = new HashMap();
	private W3CSchemaNode oFirstChild = null;
	private W3CSchemaNode oNextSibling = null;

	/**
	 * Reads the node and, recursively, its children.
	 * @param pSchemaMap the xsd:element children of the schema by name.
	 * @param pDeclaration the xsd:element or xsd:attribute of the node.
	 * @param pReference the xsd:element ref that refers to the declaration; null for the others.
	 * @param pParentFullName the full name of the parent; "" for the root.
	 */
	W3CSchemaNode(Map pSchemaMap, Element pDeclaration, Element pReference, String pParentFullName) throws XAI_Exception {
		oName = pDeclaration.getAttribute("name");
		if (pParentFullName == null || pParentFullName.length() == 0)
			oFullName = oName;
		else
			oFullName = pParentFullName + "." + oName;
		if (pDeclaration.getNodeName().equals("xsd:attribute"))
			oNodeType = Node.ATTRIBUTE_NODE;

		// The attributes written on the declaration, then those of the reference, which win.
		copyAttributes(pDeclaration);
		if (pReference != null)
			copyAttributes(pReference);

		// The type is the type attribute, else the base of an inline simple type; its prefix is dropped.
		Element Restriction = XMLUtilSupport.getChildElement(
				XMLUtilSupport.getChildElement(pDeclaration,"xsd:simpleType"),"xsd:restriction");
		String Type = pDeclaration.getAttribute("type");
		if (Type.length() == 0 && Restriction != null)
			Type = Restriction.getAttribute("base");
		Element MaxLength = XMLUtilSupport.getChildElement(Restriction,"xsd:maxLength");
		oAttributes.put("@type",Type.substring(Type.indexOf(':') + 1));
		oAttributes.put("@maxLength",(MaxLength == null) ? "" : MaxLength.getAttribute("value"));
		oAttributes.put("@defaultValue",getAttributeValue("default"));
		Element ComplexType = XMLUtilSupport.getChildElement(pDeclaration,"xsd:complexType");
		if (oNodeType == Node.ELEMENT_NODE) {
			oAttributes.put("@contentType",(ComplexType == null) ? "textOnly" : "eltOnly");
			oAttributes.put("@required",getAttributeValue("minOccurs").equals("0") ? "no" : "yes");
		}
		else {
			oAttributes.put("@required",getAttributeValue("use").equals("required") ? "yes" : "no");
		}
		// A size attribute gives the number of occurrences, else maxOccurs does: "unbounded" gives "0".
		if (getAttributeValue("size").length() == 0) {
			String MaxOccurs = getAttributeValue("maxOccurs");
			if (MaxOccurs.equals("unbounded"))
				oAttributes.put("size","0");
			else
				if (!MaxOccurs.equals("1"))
					oAttributes.put("size",MaxOccurs);
		}

		if (ComplexType != null) {
			// Attributes come first: the callers write them into the start tag of the element.
			List Children = new ArrayList();
			List Elements = new ArrayList();
			addChildren(pSchemaMap,ComplexType,Children,Elements);
			Children.addAll(Elements);
			W3CSchemaNode PreviousChild = null;
			for (int i = 0; i < Children.size(); i++) {
				W3CSchemaNode Child = (W3CSchemaNode)Children.get(i);
				if (PreviousChild == null)
					oFirstChild = Child;
				else
					PreviousChild.oNextSibling = Child;
				PreviousChild = Child;
			}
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
				pAttributes.add(new W3CSchemaNode(pSchemaMap,CurrElement,null,oFullName));
			}
			else
				if (NodeName.equals("xsd:element")) {
					String Ref = CurrElement.getAttribute("ref");
					if (Ref.length() == 0) {
						pElements.add(new W3CSchemaNode(pSchemaMap,CurrElement,null,oFullName));
					}
					else {
						Element Declaration = (Element)pSchemaMap.get(Ref.substring(Ref.indexOf(':') + 1));
						if (Declaration == null)
							throw new XAI_Exception(new XAI_Message(1021));
						pElements.add(new W3CSchemaNode(pSchemaMap,Declaration,CurrElement,oFullName));
					}
				}
				else
					if (NodeName.equals("xsd:sequence") || NodeName.equals("xsd:all") || NodeName.equals("xsd:choice"))
						addChildren(pSchemaMap,CurrElement,pAttributes,pElements);
		}
	}

	private void copyAttributes(Element pElement) {
		NamedNodeMap Attributes = pElement.getAttributes();
		for (int i = 0; i < Attributes.getLength(); i++)
			oAttributes.put(Attributes.item(i).getNodeName(),Attributes.item(i).getNodeValue());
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
		for (W3CSchemaNode Child = oFirstChild; Child != null; Child = Child.oNextSibling) {
			if (Child.oName.equals(pChildName))
				return Child;
		}
		return null;
	}
}
