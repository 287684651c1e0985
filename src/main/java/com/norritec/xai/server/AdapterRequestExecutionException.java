package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;

/**
 * Thrown by an adapter when it cannot run a request.
 */
public class AdapterRequestExecutionException extends XAI_Exception {

	public AdapterRequestExecutionException(XAI_Message pMsg) {
		super(pMsg);
	}

	public AdapterRequestExecutionException(String pMsg) {
		super(pMsg);
	}
}
