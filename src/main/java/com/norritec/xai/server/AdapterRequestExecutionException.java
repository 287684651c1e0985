package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;

/**
 * Thrown by an adapter when it cannot run a request.
 */
public class AdapterRequestExecutionException extends XAI_Exception {

	private String oText;

	public AdapterRequestExecutionException(XAI_Message pMsg) {
		super(pMsg);
	}

	/**
	 * The text reaches the caller as the generic message 1001; getMessage gives the text itself,
	 * so an adapter that rethrows it does not wrap it twice.
	 */
	public AdapterRequestExecutionException(String pMsg) {
		super(new XAI_Message(1001, pMsg));
		oText = pMsg;
	}

	public String getMessage() {
		return oText != null ? oText : super.getMessage();
	}
}
