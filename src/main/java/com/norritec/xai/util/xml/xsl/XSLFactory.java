package com.norritec.xai.util.xml.xsl;

/* Creates the XSL helper */
public class XSLFactory {

    public static IXSLUtil createXSLUtil() throws XSLUtilException {
        return new XSLUtilImpl();
    }
}
