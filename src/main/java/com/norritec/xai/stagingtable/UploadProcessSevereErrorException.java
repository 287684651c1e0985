package com.norritec.xai.stagingtable;

/** Thrown by XMLStagingTableUploadController when init or upload fails on a severe error;
 * the error that stopped it is kept as the original exception.
 */
public class UploadProcessSevereErrorException extends Exception {

	/** the error that stopped the upload process.*/
	private Throwable oOriginalException;

	/** The message is the original exception's toString.*/
	public UploadProcessSevereErrorException(Throwable pOriginalException) {
		super(pOriginalException.toString());
		oOriginalException = pOriginalException;
	}

	public Throwable getOriginalException() {
		return oOriginalException;
	}
}
