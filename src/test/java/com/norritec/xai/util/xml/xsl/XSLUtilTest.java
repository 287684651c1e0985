package com.norritec.xai.util.xml.xsl;

import static org.junit.Assert.assertEquals;

import com.norritec.xai.util.xml.IXMLUtil;
import com.norritec.xai.util.xml.XMLFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Node;

public class XSLUtilTest {

	private static String stylesheet(String pRoot) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output omit-xml-declaration=\"yes\"/>"
			+ "<xsl:template match=\"/\"><" + pRoot + "><xsl:value-of select=\"//A\"/></" + pRoot + "></xsl:template>"
			+ "</xsl:stylesheet>";
	}

	@Test
	public void transformsStringsAndNodesAndRefreshes() throws Exception {
		File xsl = File.createTempFile("xai", ".xsl");
		xsl.deleteOnExit();
		Files.write(xsl.toPath(), stylesheet("B").getBytes("UTF-8"));
		IXMLUtil xmlUtil = XMLFactory.createXMLUtil();
		IXSLUtil xslUtil = xmlUtil.getXSLUtil();

		assertEquals("<B>x</B>", xslUtil.transform(xsl.getPath(), "<R><A>x</A></R>"));
		Node result = xslUtil.transformNode(xsl.getPath(),
			xmlUtil.getDomDocumentFromString("<R><A>y</A></R>").getDocumentElement());
		assertEquals("B", result.getNodeName());
		assertEquals("y", result.getTextContent());

		// The compiled stylesheet is kept until it is refreshed.
		Files.write(xsl.toPath(), stylesheet("C").getBytes("UTF-8"));
		assertEquals("<B>x</B>", xslUtil.transform(xsl.getPath(), "<R><A>x</A></R>"));
		assertEquals(1, xslUtil.refresh(xsl.getPath()));
		assertEquals("<C>x</C>", xslUtil.transform(xsl.getPath(), "<R><A>x</A></R>"));
	}

	@Test(expected = TransformationException.class)
	public void missingStylesheetFails() throws Exception {
		XSLFactory.createXSLUtil().transform("no/such.xsl", "<R/>");
	}
}
