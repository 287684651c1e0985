package com.norritec.xai.util.xml;

/* Thrown when an XPATH expression cannot be compiled or evaluated */
public class XPATHException extends Exception {

    public XPATHException(String pMsg) {
        super(pMsg);
    }
}
