package com.norritec.xai.util.xml.xsl;

/*------------------------------- TransformationException  ------------------------------
//
//  Class Name:     TransformationException
//
//  Description:    Specific Exception thrown if problems with Transforming from an oriignal Document
//                  to a transformed document (Thrown by the various transform methods in XSLUtil)
//
//-------------------------------------------------------------------------------*/
public class TransformationException extends Exception {
    
    /* Stores a refernce to the original exception (if any) */
    private Throwable oOriginalException = null;
    
    public TransformationException() {
        super();
    }
    
    public TransformationException(String pMsg) {
        super(pMsg);
    }
    
    /**
     * The message is the cause's toString, and the cause is kept for getOriginalException. A null
     * argument throws NullPointerException here.
     */
    public TransformationException(Throwable pOriginalException) {
        super(pOriginalException.toString());
        oOriginalException = pOriginalException;
    }
    
    /**
     * Returns null when built with the no-argument or message constructor.
     */
    public Throwable getOriginalException() {
        return oOriginalException;
    }
}
