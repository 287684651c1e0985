package com.norritec.xai.stagingtable;

import com.norritec.xai.common.CorDaptixMessage;

/** Thrown by an IUploadedXMLRequestSource when it cannot give a request (or cannot start).
 * It carries the message to log (null lets the controller log its own default message) and
 * the XML the controller stores in place of the failed request.
 */
public class UploadedXMLRequestSourceException extends Exception {

	/** the message to log in the message log table.*/
	private CorDaptixMessage oCorDaptixMessage;
	/** the XML to store in the staging table for the failed request.*/
	private String oXMLForUpload;

	/** Constructor.*/
	public UploadedXMLRequestSourceException(CorDaptixMessage pCorDaptixMessage, String pXMLForUpload) {
		super();
		oCorDaptixMessage = pCorDaptixMessage;
		oXMLForUpload = pXMLForUpload;
	}

	public CorDaptixMessage getCorDaptixMessage() {
		return oCorDaptixMessage;
	}

	public String getXMLForUpload() {
		return oXMLForUpload;
	}
}
