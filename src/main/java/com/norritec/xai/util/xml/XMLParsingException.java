package com.norritec.xai.util.xml;

/* Thrown when a text or a URI cannot be parsed into a DOM document */
public class XMLParsingException extends Exception {

    public XMLParsingException(String pMsg) {
        super(pMsg);
    }
}
