package com.norritec.xai.adapters.siebelxmlgateway;

import static com.norritec.xai.adapters.siebelxmlgateway.SiebelResponseBuildersTest.match;
import static com.norritec.xai.adapters.siebelxmlgateway.SiebelResponseBuildersTest.request;
import static com.norritec.xai.adapters.siebelxmlgateway.SiebelResponseBuildersTest.row;
import static com.norritec.xai.adapters.siebelxmlgateway.SiebelResponseBuildersTest.rows;
import static com.norritec.xai.adapters.siebelxmlgateway.SiebelResponseBuildersTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.xai.server.TestXAIServer;

import org.junit.Before;
import org.junit.Test;

/**
 * Siebel XML gateway requests on the shipped registry: the SiebelVBC envelope hands them to service
 * SiebelXMLGateway, whose targets are SiebelContact (SysQLView), SiebelAccountList (CISPLUSG3 List)
 * and SiebelAccount (CorDaptix Read).
 */
public class SiebelXMLGatewayTest {

	private TestXAIServer xai;

	@Before
	public void start() throws Exception {
		xai = new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO);
	}

	private String fields(String pService) throws Exception {
		return xai.serve(request("siebel-xmlext-fields-req", pService, ""));
	}

	private static String supported(String... pFields) {
		StringBuilder fields = new StringBuilder("<?xml version=\"1.0\" ?>\n<siebel-xmlext-fields-ret>\n");
		for (String field : pFields) {
			fields.append("<support field=\"").append(field).append("\"/>\n");
		}
		return fields.append("</siebel-xmlext-fields-ret>\n").toString();
	}

	@Test
	public void fieldsOfEachKind() throws Exception {
		// Request fields, then record fields, each name once; the reserved Updated and Id are left out.
		assertEquals(supported("LastName", "City", "ContactId", "FirstName", "BirthDate", "Active"), fields("SiebelContact"));
		// Header attributes and text elements, then the body's; element-only containers are no fields.
		assertEquals(supported("personId", "customerClass", "accountId", "setUpDate", "active"), fields("SiebelAccountList"));
		assertEquals(supported("accountId", "customerClass", "setUpDate", "active"), fields("SiebelAccount"));
	}

	@Test
	public void listAndReadAnswerARowOfTheValuesSent() throws Exception {
		// The request schemas carry the match values in a Row or PageBody, which the application
		// service stand-in answers as it receives them; booleans come back as Y and N.
		assertEquals(rows(row("<row id=\"1\">", "accountId", "A1", "customerClass", "R&amp;S", "setUpDate", "", "active", "Y")),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccountList", match("personId", "P1")
						+ match("accountId", "A1") + match("customerClass", "R&amp;S") + match("active", "true"))));
		assertEquals(rows(row("<row id=\"1\">", "accountId", "4711", "customerClass", "RES", "setUpDate", "", "active", "N")),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccount", match("accountId", "4711")
						+ match("customerClass", "RES") + match("active", "false"))));
	}

	@Test
	public void errorsAsTheGatewayAnswersThem() throws Exception {
		assertEquals(status(" Phone", "The field(s) doesn&apos;t exist in Service "), xai.serve(request("siebel-xmlext-query-req",
				"SiebelAccountList", match("personId", "P1") + match("Phone", "1"))));
		assertEquals(status("query", "Error getting query: Service NoSuchService is not defined"),
				xai.serve(request("siebel-xmlext-query-req", "NoSuchService", match("personId", "P1"))));
		// The target fails: a business object has no SEARCH action.
		assertEquals(status("query", "Error getting query: XAI error: Invalid business object action: &apos;SEARCH&apos;"),
				xai.serve(request("siebel-xmlext-query-req", "SiebelAccount", match("accountId", "A1") + match("transactionType", "SEARCH"))));
	}
}
