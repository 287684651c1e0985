package com.norritec.xai.registry;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.util.xml.XMLFactory;
import com.norritec.xai.util.xml.XMLParsingException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The XAI registry read from an XML file: a tree of objects, each with an id, string attributes
 * and named collections of objects. The file has the form UpdatableExtParms.toXML writes:
 * <pre>
 * &lt;Object Id="Root"&gt;
 *   &lt;List name="Options"&gt;
 *     &lt;Object Id="defaultUser" value="SYSUSER" /&gt;
 *   &lt;/List&gt;
 * &lt;/Object&gt;
 * </pre>
 * The document element is the root object, reached through REGISTRY_ROOT.
 */
public class XAI_Registry {

	private static final String OBJECT_ELEMENT = "Object";
	private static final String LIST_ELEMENT = "List";
	private static final String ID_ATTRIBUTE = "Id";
	private static final String LIST_NAME_ATTRIBUTE = "name";

	/** Stands for the root object of any registry; getCollectionIterator resolves it. */
	public static final XAI_Registry_Object REGISTRY_ROOT = new XAI_Registry_Object(null);

	private XAI_Registry_Object oRoot;

	/**
	 * Reads the registry file.
	 * 
	 * @param pUri URI or file path of the registry file
	 * @throws XAI_Exception when the file cannot be read or its root is not an Object element
	 */
	public XAI_Registry(String pUri) throws XAI_Exception {

		Document doc = null;
		try {
			doc = XMLFactory.createXMLUtil().getDomDocumentFromUri(pUri);
		} catch (XMLParsingException e) {
			throw new XAI_Exception(new XAI_Message(1001,
					"Registry " + pUri + " could not be read. " + e.getMessage()));
		}

		Element root = doc.getDocumentElement();
		if ( !root.getNodeName().equals(OBJECT_ELEMENT) ) {
			throw new XAI_Exception(new XAI_Message(1001,
					"Registry " + pUri + " has root " + root.getNodeName() + ", not " + OBJECT_ELEMENT));
		}
		oRoot = new XAI_Registry_Object(root);
	}

	/**
	 * Returns the collections of the given object; REGISTRY_ROOT gives those of the root object.
	 */
	public Iterator getCollectionIterator(XAI_Registry_Object pObject) {

		XAI_Registry_Object object = (pObject == REGISTRY_ROOT) ? oRoot : pObject;

		List collections = new ArrayList();
		for ( Element list : getChildElements(object.oElement, LIST_ELEMENT) ) {
			collections.add(new XAI_Registry_Collection(list));
		}
		return collections.iterator();
	}

	public static String getObjectId(XAI_Registry_Object pObject) {
		return pObject.oElement.getAttribute(ID_ATTRIBUTE);
	}

	/**
	 * Returns the attributes of the given object, its Id left out.
	 */
	public static Iterator getAttribueIterator(XAI_Registry_Object pObject) {

		List attributes = new ArrayList();
		NamedNodeMap attrList = pObject.oElement.getAttributes();
		for ( int i = 0; i < attrList.getLength(); i++ ) {
			Attr attr = (Attr) attrList.item(i);
			if ( !attr.getName().equals(ID_ATTRIBUTE) ) {
				attributes.add(new XAI_Registry_Attribute(attr));
			}
		}
		return attributes.iterator();
	}

	public static String getEntityName(XAI_Registry_Attribute pAttribute) {
		return pAttribute.oAttr.getName();
	}

	public static String getEntityName(XAI_Registry_Collection pCollection) {
		return pCollection.oElement.getAttribute(LIST_NAME_ATTRIBUTE);
	}

	public static String getAttributeValue(XAI_Registry_Attribute pAttribute) {
		return pAttribute.oAttr.getValue();
	}

	/**
	 * Returns the objects of the given collection.
	 */
	public static Iterator getObjectIterator(XAI_Registry_Collection pCollection) {

		List objects = new ArrayList();
		for ( Element object : getChildElements(pCollection.oElement, OBJECT_ELEMENT) ) {
			objects.add(new XAI_Registry_Object(object));
		}
		return objects.iterator();
	}

	private static List<Element> getChildElements(Element pParent, String pName) {

		List<Element> children = new ArrayList<Element>();
		for ( Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling() ) {
			if ( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(pName) ) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
