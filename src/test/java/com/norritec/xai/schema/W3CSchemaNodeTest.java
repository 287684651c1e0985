package com.norritec.xai.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Reads src/test/resources/schemas/BillSearch.xsd through XMLSchemaFactory: its target namespace
 * and the layout of its nodes that the jobs read. Paths are relative to the project directory.
 */
public class W3CSchemaNodeTest {

	static final String SCHEMA_DIR = "src/test/resources/schemas/";

	@Test
	public void nodesGiveTheLayoutTheJobsRead() throws Exception {
		IXMLSchema schema = XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "BillSearch.xsd");
		assertEquals("urn:norritec:test", schema.getProperyValue("targetNamespace"));

		// The attributes, then the elements.
		String[] names = {"version", "Header", "Bill", "Note"};
		int[] types = {Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE};
		ISchemaNode root = schema.getRootElement();
		assertEquals("BillSearch", root.getName());
		ISchemaNode node = root.getFirstChild();
		for (int i = 0; i < names.length; i++, node = node.getNextSibling()) {
			assertEquals(names[i], node.getName());
			assertEquals(types[i], node.getNodeType());
		}
		assertNull(node);
		ISchemaNode header = root.getChild("Header");
		ISchemaNode accountId = header.getChild("accountId");
		ISchemaNode note = root.getChild("Note");
		ISchemaNode bill = root.getChild("Bill");
		assertEquals("mode", header.getFirstChild().getName());

		assertEquals("eltOnly", bill.getAttributeValue("@contentType"));
		assertEquals("textOnly", note.getAttributeValue("@contentType"));
		// Type or restriction base without prefix; maxLength the restriction facet.
		assertEquals("string", note.getAttributeValue("@type"));
		assertEquals("string", accountId.getAttributeValue("@type"));
		assertEquals("10", accountId.getAttributeValue("@maxLength"));
		// use="required" for attributes, minOccurs for elements.
		assertEquals("yes", header.getChild("mode").getAttributeValue("@required"));
		assertEquals("no", root.getChild("version").getAttributeValue("@required"));
		assertEquals("no", accountId.getAttributeValue("@required"));
		assertEquals("yes", note.getAttributeValue("@required"));
		assertEquals("none", note.getAttributeValue("@defaultValue"));
		// Size else maxOccurs, unbounded "0"; a reference reads the referred element too.
		assertEquals("5", note.getAttributeValue("size"));
		assertEquals("0", bill.getAttributeValue("size"));
		assertEquals("", header.getAttributeValue("size"));
		assertEquals("select BILL_ID from BILL", bill.getAttributeValue("SQL"));
	}

	@Test
	public void rootNotFoundOrReferenceToNoElementFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "NoRoot.xsd", 1021);
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "BadReference.xsd", 1021);
	}
}
