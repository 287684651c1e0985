package com.norritec.xai.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Reads src/test/resources/schemas/BillSearch.xsd through XMLSchemaFactory and walks its nodes.
 * Paths are relative to the project directory.
 */
public class W3CSchemaNodeTest {

	static final String SCHEMA_DIR = "src/test/resources/schemas/";

	private static ISchemaNode root() throws Exception {
		return XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "BillSearch.xsd").getRootElement();
	}

	@Test
	public void childrenAreTheAttributesThenTheElements() throws Exception {
		String[] names = {"version", "Header", "Bill", "Note"};
		int[] types = {Node.ATTRIBUTE_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE, Node.ELEMENT_NODE};
		ISchemaNode root = root();
		assertEquals("BillSearch", root.getName());
		ISchemaNode node = root.getFirstChild();
		for (int i = 0; i < names.length; i++, node = node.getNextSibling()) {
			assertEquals(names[i], node.getName());
			assertEquals(types[i], node.getNodeType());
		}
		assertNull(node);
		assertEquals("mode", root.getChild("Header").getFirstChild().getName());
	}

	@Test
	public void fullNameIsTheDottedPathFromTheRoot() throws Exception {
		assertEquals("BillSearch", root().getFullName());
		assertEquals("BillSearch.Header.accountId", root().getChild("Header").getChild("accountId").getFullName());
		assertEquals("BillSearch.Bill.amount", root().getChild("Bill").getChild("amount").getFullName());
	}

	@Test
	public void contentTypeIsEltOnlyForAComplexType() throws Exception {
		assertEquals("eltOnly", root().getAttributeValue("@contentType"));
		assertEquals("eltOnly", root().getChild("Bill").getAttributeValue("@contentType"));
		assertEquals("textOnly", root().getChild("Note").getAttributeValue("@contentType"));
		assertEquals("textOnly", root().getChild("Header").getChild("accountId").getAttributeValue("@contentType"));
	}

	@Test
	public void typeIsTypeOrRestrictionBaseWithoutPrefix() throws Exception {
		assertEquals("string", root().getChild("Note").getAttributeValue("@type"));
		assertEquals("decimal", root().getChild("Bill").getChild("amount").getAttributeValue("@type"));
		assertEquals("string", root().getChild("Header").getChild("accountId").getAttributeValue("@type"));
		assertEquals("", root().getAttributeValue("@type"));
	}

	@Test
	public void maxLengthIsTheRestrictionFacet() throws Exception {
		assertEquals("10", root().getChild("Header").getChild("accountId").getAttributeValue("@maxLength"));
		assertEquals("", root().getChild("Note").getAttributeValue("@maxLength"));
	}

	@Test
	public void requiredIsUseRequiredForAttributesAndMinOccursForElements() throws Exception {
		assertEquals("yes", root().getChild("Header").getChild("mode").getAttributeValue("@required"));
		assertEquals("no", root().getChild("version").getAttributeValue("@required"));
		assertEquals("no", root().getChild("Header").getChild("accountId").getAttributeValue("@required"));
		assertEquals("yes", root().getChild("Note").getAttributeValue("@required"));
	}

	@Test
	public void defaultValueIsDefault() throws Exception {
		assertEquals("1", root().getChild("version").getAttributeValue("@defaultValue"));
		assertEquals("none", root().getChild("Note").getAttributeValue("@defaultValue"));
		assertEquals("", root().getChild("Header").getAttributeValue("@defaultValue"));
	}

	@Test
	public void sizeIsSizeElseMaxOccurs() throws Exception {
		assertEquals("5", root().getChild("Note").getAttributeValue("size"));
		assertEquals("0", root().getChild("Bill").getAttributeValue("size"));
		assertEquals("", root().getChild("Header").getAttributeValue("size"));
	}

	@Test
	public void referenceReadsTheReferredElement() throws Exception {
		ISchemaNode bill = root().getChild("Bill");
		assertEquals("pageBody", bill.getAttributeValue("internalElementType"));
		assertEquals("select BILL_ID from BILL", bill.getAttributeValue("SQL"));
		assertEquals("BILL_ID", bill.getAttributeValue("uniqueId"));
		assertEquals("bigDecimal", bill.getChild("amount").getAttributeValue("dataType"));
	}

	@Test
	public void targetNamespaceIsAProperty() throws Exception {
		IXMLSchema schema = XMLSchemaFactory.createXMLSchema(SCHEMA_DIR + "BillSearch.xsd");
		assertEquals("urn:norritec:test", schema.getProperyValue("targetNamespace"));
		assertNull(schema.getProperyValue("elementFormDefault"));
	}

	@Test
	public void rootNotFoundFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "NoRoot.xsd", 1021);
	}

	@Test
	public void referenceToNoElementFails() {
		XMLSchemaFactoryTest.assertFails(SCHEMA_DIR + "BadReference.xsd", 1021);
	}
}
