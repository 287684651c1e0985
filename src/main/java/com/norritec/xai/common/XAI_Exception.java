package com.norritec.xai.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The checked exception of the XAI server; it carries an XAI_Message and additional data that
 * the envelope handlers write in the error response.
 */
public class XAI_Exception extends Exception {

	private XAI_Message oMessage;
	private final Map oAdditionalData = new HashMap();

	public XAI_Exception() {
		super();
	}

	public XAI_Exception(String pMsg) {
		super(pMsg);
	}

	public XAI_Exception(XAI_Message pMsg) {
		super(pMsg.getMessageText());
		oMessage = pMsg;
	}

	public XAI_Message getXAIMessage() {
		return oMessage;
	}

	public Map getAdditionalData() {
		return oAdditionalData;
	}
}
