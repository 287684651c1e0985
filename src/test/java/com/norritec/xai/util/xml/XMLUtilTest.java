package com.norritec.xai.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilTest {

	private final IXMLUtil xmlUtil = XMLFactory.createXMLUtil();

	@Test
	public void parsesEscapesAndFindsChildren() throws Exception {
		Document doc = xmlUtil.getDomDocumentFromString(
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:x\"><SOAP-ENV:Body><A>1</A></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		Element root = doc.getDocumentElement();
		assertEquals("SOAP-ENV", xmlUtil.getElementNameSpace(root));
		Element body = xmlUtil.getChildElement(root, "SOAP-ENV:Body");
		assertEquals("1", xmlUtil.getChildElement(body, "A").getTextContent());
		assertNull(xmlUtil.getChildElement(body, "B"));
		assertNull(xmlUtil.getChildElement(null, "A"));
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;",
			xmlUtil.convertXMLSpecialCharacters("a<b> & \"c\" 'd'"));
	}

	@Test(expected = XMLParsingException.class)
	public void textThatIsNotXMLFails() throws Exception {
		xmlUtil.getDomDocumentFromString("not xml");
	}
}
