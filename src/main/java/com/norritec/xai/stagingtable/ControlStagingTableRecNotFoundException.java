package com.norritec.xai.stagingtable;

/** Thrown by XMLStagingTableUploadController.init when CI_XML_STG_CTL has no record for the
 * control key; the controller reports it as an UploadProcessSevereErrorException.
 */
public class ControlStagingTableRecNotFoundException extends Exception {

	/** Constructor.*/
	public ControlStagingTableRecNotFoundException() {
		super();
	}
}
