package com.norritec.xai.schema;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.util.xml.IXMLUtil;
import com.norritec.xai.util.xml.XMLFactory;
import com.norritec.xai.util.xml.XMLParsingException;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A factory class to create XMLSchema objects.  
 *
 */
public class XMLSchemaFactory {

	// Create an XMLUtil object to perform utilization functions.
	private static IXMLUtil sXMLUtil = XMLFactory.createXMLUtil();

	/**
	 * Default constructor.
	 */
	public XMLSchemaFactory() {
		super();
	}
	/** Create the XMLSchema object that can be used to access the schema nodes and attributes. 
	 * @param pSchemaFullFileName the schema XDR/XSD file full pathname.
	 */
	public static IXMLSchema createXMLSchema(String pSchemaFullFileName) throws XAI_Exception {
		Document SchemaDoc = null;
		try {
			// Parse the Schema file.
			SchemaDoc = sXMLUtil.getDomDocumentFromUri(pSchemaFullFileName);
		}
		catch (XMLParsingException XMLParsingEx) {
			throw new XAI_Exception(new XAI_Message(1001,XMLParsingEx.getMessage()));
		}
		Element SchemaRoot = SchemaDoc.getDocumentElement();
		// Normalize the DOM tree to combine all adjacent nodes of type TEXT_NODE.
		SchemaRoot.normalize();		
		String SchemaRootElementName = SchemaRoot.getNodeName();
		IXMLSchema NewSchemaObject = null;
		// The prefixed root name selects the format: "Schema" is read as XDR and "xsd:schema" as
		// W3C. Any other name, including the same schema under another prefix, fails with message
		// 1021.
		if (SchemaRootElementName.equals("Schema"))
			NewSchemaObject = readXDRSchema(SchemaRoot);
		else
			if (SchemaRootElementName.equals("xsd:schema"))
				NewSchemaObject = readW3CSchema(SchemaRoot);
			else
				throw new XAI_Exception(new XAI_Message(1021));
		return NewSchemaObject;
	}

	private static IXMLSchema readXDRSchema(Element pRootElement) throws XAI_Exception {
		// Create the root element name and element type name index map.
		HashMap SchemaMap = new HashMap();

		// Only direct children of the root are indexed. Text, comment and other non-element nodes
		// are skipped.
		for (Node CurrNode = pRootElement.getFirstChild(); CurrNode != null; CurrNode = CurrNode.getNextSibling()) {
			if (CurrNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element CurrElement = (Element)CurrNode;
			String KeyOfNode = CurrElement.getAttribute("name");
			// AttributeType keys get an "@" prefix so that an attribute type and an element type
			// with the same name do not overwrite each other. Nodes other than AttributeType and
			// ElementType are not indexed.
			if (CurrNode.getNodeName().equals("AttributeType")) {
				KeyOfNode = "@" + KeyOfNode;
			}
			else {
				if (!CurrNode.getNodeName().equals("ElementType"))
					KeyOfNode =null;				
			}
			// A repeated name replaces the earlier entry in the map.
			if (KeyOfNode != null)
				SchemaMap.put(KeyOfNode,CurrNode);
		}		
		// The root must be named by b:root_reference and must match an indexed key, otherwise
		// message 1021 is raised.
		String RootElementName = pRootElement.getAttribute("b:root_reference");
		Element RootElement = (Element)SchemaMap.get(RootElementName);
		if (RootElement == null)
			throw new XAI_Exception(new XAI_Message(1021));

		// Read recursively all of the remaining elements of the schema and set them in the xdrElement 
		// member of the root element.
		ISchemaNode SchemaRootNode = null;
		try {
			SchemaRootNode = new XDRSchemaNode(SchemaMap,RootElement,null,null);
		}
		catch (XAI_Exception XAI_Ex) {
			throw XAI_Ex;
		}
		catch (Throwable e) {
			throw new XAI_Exception(new XAI_Message(e));
		}

		// XDR schemas carry no properties. The empty map makes getProperyValue return null instead
		// of failing.
		return new XMLSchemaImpl(SchemaRootNode,new HashMap());
	}

	private static IXMLSchema readW3CSchema(Element pRootElement) throws XAI_Exception {

		// Create the root element name and element type name index map.
		HashMap SchemaMap = new HashMap();

		for (Node CurrNode = pRootElement.getFirstChild(); CurrNode != null; CurrNode = CurrNode.getNextSibling()) {
			if (CurrNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element CurrElement = (Element)CurrNode;
			String KeyOfNode = CurrElement.getAttribute("name");
			// Only xsd:element children are indexed by name. A later duplicate replaces the
			// earlier one.
			if (CurrNode.getNodeName().equals("xsd:element"))
				SchemaMap.put(KeyOfNode,CurrNode);
		}		

		// Unlike XDR, the root here comes from an xsd:element child, not from an attribute.
		Element RootElement = sXMLUtil.getChildElement(pRootElement,"xsd:element");
		if (RootElement == null)
			throw new XAI_Exception(new XAI_Message(1021));

		// Read recursively all of the remaining elements of the schema and set them in the w3cElement 
		// member of the root element.
		ISchemaNode SchemaRootNode = null;
		try {
			SchemaRootNode = new W3CSchemaNode(SchemaMap,RootElement,null,"");			
		}
		catch (XAI_Exception XAI_Ex) {
			throw XAI_Ex;
		}
		catch (Throwable e) {
			throw new XAI_Exception(new XAI_Message(e));
		}

		// Read schema attributes.
		HashMap SchemaProperyMap = new HashMap();
		String Value = pRootElement.getAttribute("targetNamespace");		
		// targetNamespace is stored only when it is non-empty. Otherwise the property lookup
		// returns null.
		if (Value.length() > 0) {
			SchemaProperyMap.put("targetNamespace",Value);
		}
		
		return new XMLSchemaImpl(SchemaRootNode,SchemaProperyMap);
	}

	public static void main(String[] args) throws Exception {
		IXMLSchema schema = createXMLSchema("c:\\devuser\\java\\xai\\xml\\BillSearch.V1.3.5.xsd");
		ISchemaNode rootNode = schema.getRootElement();
		printNode(rootNode," ");
		
	}

	private static void printNode(ISchemaNode pNode,String pIndent) {
		String childIndent = pIndent+"   ";
		System.out.println(pIndent+pNode.getName()+" "+pNode.getAttributeValue("@required"));
		for (ISchemaNode child = pNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			printNode(child,childIndent);
		}
		
	}
}
