package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;

import java.util.Map;

/**
 * Thrown when a request to a service fails, with the data that the error response carries.
 */
public class RequestExecutionException extends XAI_Exception {

	public RequestExecutionException(XAI_Message pMsg) {
		super(pMsg);
	}

	public RequestExecutionException(XAI_Message pMsg, Map pAdditionalData) {
		super(pMsg);
		getAdditionalData().putAll(pAdditionalData);
	}
}
