package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;

/**
 * Thrown when the envelope of a request is not valid.
 */
public class EnvelopeException extends XAI_Exception {

	public EnvelopeException(XAI_Message pMsg) {
		super(pMsg);
	}
}
