/*
 * Checks the factory failures that hold for any schema kind, and holds assertFails, which the
 * schema node tests share.
 */
package com.norritec.xai.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norritec.xai.common.XAI_Exception;

import org.junit.Test;

/**
 * The failures of XMLSchemaFactory that do not depend on the schema kind.
 */
public class XMLSchemaFactoryTest {

	static final String SCHEMA_DIR = "src/test/resources/schemas/";

	@Test
	public void otherRootNameIsAnUnknownFormat() {
		XAI_Exception e = assertFails(SCHEMA_DIR + "OtherPrefix.xsd", 1021);
		assertEquals("The schema format is not supported", e.getMessage());
	}

	@Test
	public void unreadableFileFails() {
		assertFails(SCHEMA_DIR + "Missing.xsd", 1001);
	}

	/**
	 * Expects createXMLSchema to throw an XAI_Exception with the given message number, and returns
	 * it so that callers can check its text. fail throws, so the return after it exists only to
	 * satisfy the compiler.
	 */
	static XAI_Exception assertFails(String pFileName, int pMessageNumber) {
		try {
			XMLSchemaFactory.createXMLSchema(pFileName);
		}
		catch (XAI_Exception e) {
			assertEquals(pMessageNumber, e.getXAIMessage().getMessageNumber());
			return e;
		}
		fail("No XAI_Exception for " + pFileName);
		return null;
	}
}
