package com.norritec.xai.util.xml.xsl;

/* Thrown when the XSL helper cannot be had */
public class XSLUtilException extends Exception {

    public XSLUtilException(String pMsg) {
        super(pMsg);
    }
}
