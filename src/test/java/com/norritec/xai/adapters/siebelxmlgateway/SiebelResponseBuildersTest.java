package com.norritec.xai.adapters.siebelxmlgateway;

import static org.junit.Assert.assertEquals;

import com.norritec.xai.server.TestXAIServer;

import org.junit.Before;
import org.junit.Test;

/**
 * The three response builders on target services that answer several rows: the registry of
 * src/test/resources/siebel gives the shipped target services schemas with a row field that is an
 * element, and the response XSL SiebelRows.xsl, which turns the request the application-service
 * stand-in echoes into rows (dates as the request's dateTagFormat asks). Its envelope handler names
 * the gateway service SiebelGateway.
 */
public class SiebelResponseBuildersTest {

	private TestXAIServer xai;

	@Before
	public void start() throws Exception {
		xai = new TestXAIServer("src/test/resources/siebel/XAIParameterInfo.xml");
	}

	static String request(String pTag, String pService, String pMatches) {
		return "<" + pTag + "><buscomp id=\"1\">" + pService + "</buscomp>" + pMatches + "</" + pTag + ">";
	}

	static String match(String pField, String pValue) {
		return "<match field=\"" + pField + "\">" + pValue + "</match>";
	}

	static String status(String pField, String pText) {
		return "<?xml version=\"1.0\" ?>\n<siebel-xmlext-status>\n<status-code>4</status-code>\n<error-field>" + pField
				+ "</error-field>\n<error-text>" + pText + "</error-text>\n</siebel-xmlext-status>\n";
	}

	/** A row: its start tag, then field and value pairs. */
	static String row(String pStartTag, String... pFieldValues) {
		StringBuilder row = new StringBuilder(pStartTag).append('\n');
		for (int i = 0; i < pFieldValues.length; i += 2) {
			row.append("<value field=\"").append(pFieldValues[i]).append("\">").append(pFieldValues[i + 1]).append("</value>\n");
		}
		return row.append("</row>\n").toString();
	}

	static String rows(String... pRows) {
		return "<?xml version=\"1.0\" ?>\n<siebel-xmlext-query-ret>\n" + String.join("", pRows) + "</siebel-xmlext-query-ret>\n";
	}

	@Test
	public void queryOfEachKindAnswersTheRowsOfTheTarget() throws Exception {
		// SysQLView: one row a Record, every Record field (an absent one empty); values as answered:
		// no date format is asked for and booleans stay true/false. The Record follows a Summary.
		assertEquals(rows(
				row("<row id = \"1\">", "Id", "", "ContactId", "C1", "LastName", "Smith", "FirstName", "Ann", "City", "Leeds",
						"BirthDate", "2024-01-31", "Active", "true", "Phone", "555-0101"),
				row("<row id = \"2\">", "Id", "", "ContactId", "C2", "LastName", "Smith", "FirstName", "Bob &amp; Co", "City", "",
						"BirthDate", "2024-01-31", "Active", "false", "Phone", "")),
				xai.serve(request("siebel-xmlext-query-req", "SiebelContact", match("LastName", "Smith"))));
		// A response schema without a Record: no rows.
		assertEquals(rows(), xai.serve(request("siebel-xmlext-query-req", "SiebelContactNoRecord", match("LastName", "Smith"))));
		// CISPLUSG3 List: one row a list body element; the request asks for SiebelDate dates, and the
		// booleans true and false become Y and N while other text passes.
		assertEquals(rows(
				row("<row id=\"1\">", "accountId", "A1", "customerClass", "R&amp;S", "setUpDate", "01/31/2024", "active", "Y", "phone", "555-0101"),
				row("<row id=\"2\">", "accountId", "A2", "customerClass", "", "setUpDate", "01/31/2024", "active", "N", "phone", ""),
				row("<row id=\"3\">", "accountId", "A3", "customerClass", "", "setUpDate", "", "active", "yes", "phone", "")),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccountList",
						match("personId", "P1") + match("customerClass", "R&amp;S"))));
		// CorDaptix Read: the page body is the row.
		assertEquals(rows(
				row("<row id=\"1\">", "accountId", "A1", "customerClass", "RES", "setUpDate", "01/31/2024", "active", "N", "phone", "555-0101")),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccount", match("accountId", "A1"))));
	}

	@Test
	public void searchListsSearchTypeBeforeTheBodyFields() throws Exception {
		// CorDaptix with transactionType Search: no search header in the schema, so only the list body fields follow.
		assertEquals("<?xml version=\"1.0\" ?>\n<siebel-xmlext-fields-ret>\n<support field=\"searchType\"/>\n"
				+ "<support field=\"accountId\"/>\n<support field=\"customerClass\"/>\n<support field=\"setUpDate\"/>\n"
				+ "<support field=\"active\"/>\n<support field=\"phone\"/>\n</siebel-xmlext-fields-ret>\n",
				xai.serve(request("siebel-xmlext-fields-req", "SiebelAccountSearch", "")));
	}

	@Test
	public void faultInTheTargetResponseBecomesTheStatus() throws Exception {
		// The faultstring is the error field and ResponseText the text; a list of warnings gives
		// field Warning and the first Warning.
		assertEquals(status("Server Error", "Account FAULT is locked"),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccount", match("accountId", "FAULT"))));
		assertEquals(status("Warning", "Credit check pending"),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccount", match("accountId", "WARN"))));
	}
}
