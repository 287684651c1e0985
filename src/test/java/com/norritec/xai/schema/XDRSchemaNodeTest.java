package com.norritec.xai.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Reads src/test/resources/schemas/Account.xdr through XMLSchemaFactory and walks its nodes.
 * Paths are relative to the project directory.
 */
public class XDRSchemaNodeTest {

	static final String SCHEMA_DIR = "src/test/resources/schemas/";

	private static ISchemaNode root() throws Exception {
		return XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "Account.xdr").getRootElement();
	}

	@Test
	public void childrenAreTheReferencesInDocumentOrder() throws Exception {
		String[] names = {"id", "Name", "status", "Phone", "Address"};
		int[] types = {Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE};
		ISchemaNode root = root();
		assertEquals("Account", root.getName());
		assertEquals(Node.ELEMENT_NODE, root.getNodeType());
		ISchemaNode node = root.getFirstChild();
		for (int i = 0; i < names.length; i++, node = node.getNextSibling()) {
			assertEquals(names[i], node.getName());
			assertEquals(types[i], node.getNodeType());
		}
		assertNull(node);
	}

	@Test
	public void fullNameIsTheDottedPathFromTheRoot() throws Exception {
		ISchemaNode address = root().getChild("Address");
		assertEquals("Account", root().getFullName());
		assertEquals("Account.Address.line", address.getChild("line").getFullName());
		assertEquals("Account.Address.Line1", address.getChild("Line1").getFullName());
	}

	@Test
	public void getChildOfAnUnknownNameIsNull() throws Exception {
		assertNull(root().getChild("Missing"));
		assertNull(root().getChild("Name").getFirstChild());
	}

	@Test
	public void contentTypeIsContentElseTextOnlyForADataType() throws Exception {
		assertEquals("eltOnly", root().getAttributeValue("@contentType"));
		assertEquals("textOnly", root().getChild("Name").getAttributeValue("@contentType"));
		assertEquals("textOnly", root().getChild("Phone").getAttributeValue("@contentType"));
	}

	@Test
	public void typeAndMaxLengthAreDtAttributesOfTheDeclarationOrItsDatatype() throws Exception {
		ISchemaNode address = root().getChild("Address");
		assertEquals("string", root().getChild("Name").getAttributeValue("@type"));
		assertEquals("40", root().getChild("Name").getAttributeValue("@maxLength"));
		assertEquals("10", root().getChild("id").getAttributeValue("@maxLength"));
		assertEquals("number", address.getChild("line").getAttributeValue("@type"));
		assertEquals("string", address.getChild("Line1").getAttributeValue("@type"));
		assertEquals("30", address.getChild("Line1").getAttributeValue("@maxLength"));
		assertEquals("", root().getAttributeValue("@type"));
	}

	@Test
	public void requiredIsRequiredYesForAttributesAndMinOccursForElements() throws Exception {
		assertEquals("yes", root().getChild("id").getAttributeValue("@required"));
		assertEquals("no", root().getChild("status").getAttributeValue("@required"));
		assertEquals("yes", root().getChild("Address").getChild("line").getAttributeValue("@required"));
		assertEquals("yes", root().getChild("Name").getAttributeValue("@required"));
		assertEquals("no", root().getChild("Phone").getAttributeValue("@required"));
	}

	@Test
	public void defaultValueIsDefault() throws Exception {
		assertEquals("A", root().getChild("status").getAttributeValue("@defaultValue"));
		assertEquals("", root().getChild("id").getAttributeValue("@defaultValue"));
	}

	@Test
	public void sizeIsSizeElseMaxOccurs() throws Exception {
		assertEquals("3", root().getChild("Address").getAttributeValue("size"));
		assertEquals("0", root().getChild("Phone").getAttributeValue("size"));
		assertEquals("", root().getChild("Name").getAttributeValue("size"));
	}

	@Test
	public void otherKeysArePlainAttributesOfTheDeclaration() throws Exception {
		ISchemaNode address = root().getChild("Address");
		assertEquals("page", root().getAttributeValue("internalElementType"));
		assertEquals("select LINE1 from ADDR where ACCT_ID = @Account/id", address.getAttributeValue("SQL"));
		assertEquals("ADDR_ID", address.getAttributeValue("uniqueId"));
		assertEquals("string", root().getChild("Name").getAttributeValue("dataType"));
		assertEquals("", root().getChild("Name").getAttributeValue("internalElementType"));
	}

	@Test
	public void xdrSchemaHasNoProperties() throws Exception {
		assertNull(XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "Account.xdr").getProperyValue("targetNamespace"));
	}

	@Test
	public void rootNotFoundFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "NoRoot.xdr", 1021);
	}

	@Test
	public void referenceToNoElementTypeFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "BadReference.xdr", 1021);
	}
}
