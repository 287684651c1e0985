package com.norritec.xai.server.envelopes;

import org.w3c.dom.Element;

/**
 * This is a "hint block" to speed envelope handling.
 */
class SiebelXMLGatewayRequestEnvelopeContextImpl implements IRequestEnvelopeContext
	{
		private Element oRequestRootElement;
		private String oSoapNameSpace;
		/**
	 * Get the Element form of the raw XML, extracted from the request envelope by the envelope handler.  Used to speed up the response.
	 * @return	The body element to process, instead of parsing the request.
	 */
	Element getRequestRootElement()
		{
		return oRequestRootElement;
		}

	/**
	 * Get the namespace from the SOAP envelope root element on the request. For getting faults and error messages
	 * back to caller.
	 * @return	The name space to be used.
	 */
	String getSoapNameSpace() 
		{
		return oSoapNameSpace;
		}
	
	void setRequestRootElement(Element pRequestRootElement)
		{
		oRequestRootElement = pRequestRootElement;
		}
		
	void setSoapNameSpace(String pSoapNameSpace)
		{
		oSoapNameSpace = pSoapNameSpace;
		}
		
	}
