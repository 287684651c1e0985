package com.norritec.xai.common;

/**
 * A message of the application: category, number and parameters, as logged in CI_MSG_LOG.
 */
public class CorDaptixMessage {

	private final int oCategory;
	private final int oNumber;
	private final String[] oParameters;

	public CorDaptixMessage(int pCategory, int pNumber, String[] pParameters) {
		oCategory = pCategory;
		oNumber = pNumber;
		oParameters = pParameters;
	}

	public CorDaptixMessage(XAI_Message pMsg) {
		this(pMsg.getMessageCategory(), pMsg.getMessageNumber(), pMsg.getMessageParameters());
	}

	public int getCategory() {
		return oCategory;
	}

	public int getNumber() {
		return oNumber;
	}

	public String[] getParameters() {
		return oParameters;
	}
}
