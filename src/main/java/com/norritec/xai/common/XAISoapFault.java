package com.norritec.xai.common;

/**
 * Thrown with the fault response that the servlet returns as it is.
 */
public class XAISoapFault extends Exception {

	private final String oResponseXML;

	public XAISoapFault(String pResponseXML) {
		super("SOAP fault");
		oResponseXML = pResponseXML;
	}

	public String getReponseXML() {
		return oResponseXML;
	}
}
