package com.norritec.xai.externalparameters;

/**
 * Exception raised while building or reading external parameters.
 */
public class ExternalParametersException extends Exception {
    //One level of embedding is tolerable.
    private Throwable oEmbeddedException = null;

public ExternalParametersException() {
	super();
}//ExternalParametersException()


public ExternalParametersException(String pMsg) {
	super(pMsg);
}//ExternalParametersException()


/**
 * The cause is kept only in oEmbeddedException for getEmbeddedException. It is not passed to
 * super, so getCause returns null.
 */
public ExternalParametersException(String pMsg, Throwable pExc) {
	super(pMsg);
    this.oEmbeddedException = pExc;
}//ExternalParametersException()

    
	public Throwable getEmbeddedException() {return this.oEmbeddedException;}
}
