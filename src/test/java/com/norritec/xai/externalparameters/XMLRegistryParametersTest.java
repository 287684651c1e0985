/*
 * Loads parameter-info files, and the XML registry they point to, through the external parameter
 * factory, the same way the server does. Checks lookups of plain values, list items and nested
 * lists, the include in a parameter info, failures on bad input, and which set wins in a merge.
 * Each test reads the files again, so nothing is shared between tests except the two path
 * constants.
 */
package com.norritec.xai.externalparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Reads parameter infos and the XML registry of src/test/resources/registry through
 * ExternalParameterFactory, as the server does. Paths are relative to the project directory.
 */
public class XMLRegistryParametersTest {

	/**
	 * Ends in a slash so file names can be appended; the expected uri below is built the same way.
	 */
	static final String REGISTRY_DIR = "src/test/resources/registry/";
	static final String PARM_INFO = REGISTRY_DIR + "XAIParameterInfo.xml";

	@Test
	public void registryGivesOptionsListItemsAndNestedLists() throws Exception {
		IExternalParameters parms = ExternalParameterFactory.createExternalParameterObject(PARM_INFO);

		assertEquals("Root", parms.getId());
		// The registry root has id Root and no plain parameters; all its content sits in named
		// lists.
		assertEquals(0, parms.getParametersList().length);
		assertEquals("SYSUSER", parms.getListParameterItem("Options", "defaultUser").getParameterValue("value"));
		assertEquals("date", parms.getListParameterItem("Formats", "LDAPDate").getParameterValue("type"));
		// A list the registry does not define gives null, not an empty iterator.
		assertNull(parms.getListParameterIterator("Services"));

		// Nested lists are reached by chaining getListParameterItem: adapter LDAPImport, then its
		// LDAPEntries item User, then its attribute mapping expirationDate, whose id equals its
		// list key.
		IExternalParameters entry = parms.getListParameterItem("Adapters", "LDAPImport")
			.getListParameterItem("LDAPEntries", "User");
		assertEquals("ou=people,dc=example,dc=com", entry.getParameterValue("baseDN"));
		IExternalParameters mapping = entry.getListParameterItem("LDAPCDXAttrMappings", "expirationDate");
		assertEquals("expirationDate", mapping.getId());
		assertEquals("accountExpires", mapping.getParameterValue("ldapAttr"));
	}

	@Test
	public void parameterInfoTakesIncludedDocument() throws Exception {
		IExternalParameters info = ExternalParameterFactory.getParametersInfo(PARM_INFO);

		assertEquals("XML", info.getParameterValue("type"));
		assertEquals(REGISTRY_DIR + "XAIRegistry.xml", info.getParameterValue("uri"));
		assertEquals("testServer", info.getParameterValue("serverName"));
		// includedVariable is defined only in the included document, so finding it shows the
		// include was read into the parameter info.
		assertEquals("fromInclude",
			info.getListParameterItem("ParameterVariables", "includedVariable").getParameterValue("value"));
	}

	@Test
	public void wrongRootFails() {
		assertFails(REGISTRY_DIR + "WrongRoot.xml", "Given XML is not XAI parameter info");
	}

	@Test
	public void missingSourceFails() {
		assertFails(REGISTRY_DIR + "NoSource.xml", "Source element not found");
	}

	@Test
	public void missingRegistryFails() {
		try {
			ExternalParameterFactory.createExternalParameterObject(REGISTRY_DIR + "MissingRegistry.xml");
			fail("no exception");
		} catch (ExternalParametersException e) {
			// Only the part of the message that names the missing file is checked, so the rest of
			// the text may differ.
			assertEquals(true, e.getMessage().contains("NoSuchRegistry.xml could not be read"));
		}
	}

	@Test
	public void mergeTakesEarlierSetFirst() throws Exception {
		IExternalParameters info = ExternalParameterFactory.getParametersInfo(PARM_INFO);
		IExternalParameters registry = ExternalParameterFactory.createExternalParameterObject(PARM_INFO);

		// The info is given first, so where both sets hold an item its values win: defaultUser
		// comes out as ADHOCUSER, not the registry's SYSUSER. Items such as language and the
		// Amount format still come through.
		IExternalParameters merged = ExternalParameterFactory.mergeParameters("Merged", info, registry);

		assertEquals("Merged", merged.getId());
		assertEquals("XML", merged.getParameterValue("type"));
		assertEquals("ADHOCUSER", merged.getListParameterItem("Options", "defaultUser").getParameterValue("value"));
		assertEquals("ENG", merged.getListParameterItem("Options", "language").getParameterValue("value"));
		assertEquals("Amount", merged.getListParameterItem("Formats", "Amount").getId());
	}

	/**
	 * Expects creation from pParmInfo to fail with exactly pMessage; returning normally fails the
	 * test.
	 */
	private static void assertFails(String pParmInfo, String pMessage) {
		try {
			ExternalParameterFactory.createExternalParameterObject(pParmInfo);
			fail("no exception");
		} catch (ExternalParametersException e) {
			assertEquals(pMessage, e.getMessage());
		}
	}
}
