package com.norritec.xai.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Reads src/test/resources/schemas/Account.xdr through XMLSchemaFactory: no properties, and the
 * layout of its nodes that the jobs read. Paths are relative to the project directory.
 */
public class XDRSchemaNodeTest {

	static final String SCHEMA_DIR = "src/test/resources/schemas/";

	@Test
	public void nodesGiveTheLayoutTheJobsRead() throws Exception {
		IXMLSchema schema = XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "Account.xdr");
		assertNull(schema.getProperyValue("targetNamespace"));

		// The references in document order, those inside a group too.
		String[] names = {"id", "Name", "status", "Phone", "Address"};
		int[] types = {Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE};
		ISchemaNode root = schema.getRootElement();
		assertEquals("Account", root.getName());
		ISchemaNode node = root.getFirstChild();
		for (int i = 0; i < names.length; i++, node = node.getNextSibling()) {
			assertEquals(names[i], node.getName());
			assertEquals(types[i], node.getNodeType());
		}
		assertNull(node);
		ISchemaNode name = root.getChild("Name");
		ISchemaNode phone = root.getChild("Phone");
		ISchemaNode address = root.getChild("Address");

		// content, else textOnly for a data type.
		assertEquals("eltOnly", root.getAttributeValue("@contentType"));
		assertEquals("textOnly", phone.getAttributeValue("@contentType"));
		// dt: attributes of the declaration (one inside the ElementType for an attribute), else of its datatype.
		assertEquals("40", name.getAttributeValue("@maxLength"));
		assertEquals("number", address.getChild("line").getAttributeValue("@type"));
		assertEquals("30", address.getChild("Line1").getAttributeValue("@maxLength"));
		// required="yes" for attributes (the reference's too), minOccurs for elements.
		assertEquals("yes", root.getChild("id").getAttributeValue("@required"));
		assertEquals("no", root.getChild("status").getAttributeValue("@required"));
		assertEquals("yes", address.getChild("line").getAttributeValue("@required"));
		assertEquals("yes", name.getAttributeValue("@required"));
		assertEquals("no", phone.getAttributeValue("@required"));
		assertEquals("A", root.getChild("status").getAttributeValue("@defaultValue"));
		// size, else maxOccurs, "*" "0".
		assertEquals("3", address.getAttributeValue("size"));
		assertEquals("0", phone.getAttributeValue("size"));
		assertEquals("", name.getAttributeValue("size"));
	}

	@Test
	public void rootNotFoundOrReferenceToNoElementTypeFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "NoRoot.xdr", 1021);
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "BadReference.xdr", 1021);
	}
}
