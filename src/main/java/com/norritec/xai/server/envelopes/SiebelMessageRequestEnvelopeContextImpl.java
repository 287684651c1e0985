package com.norritec.xai.server.envelopes;

import org.w3c.dom.Element;

/**
 * This is a "hint block" to speed envelope handling.
 */
class SiebelMessageRequestEnvelopeContextImpl implements IRequestEnvelopeContext
	{
		private Element oRequestRootElement;
		private Element oSiebelMessageElement;
	/**
	 * Get the Element form of the raw XML, extracted from the request envelope by the envelope handler.  Used to speed up the response.
	 * @return	The body element to process, instead of parsing the request.
	 */
	Element getRequestRootElement()
		{
		return oRequestRootElement;
		}
	
	/**
	 * Get the Siebel message element form of the raw XML, only applicable for Siebel messages (for speed).  
	 * If it was not set, this is null.
	 * @return	The body element to process for Siebel messages, instead of parsing the request.
	 */
	Element getSiebelMessageElement()
		{
		return oSiebelMessageElement;
		}
	
	void setRequestRootElement(Element pRequestRootElement)
		{
		oRequestRootElement = pRequestRootElement;
		}
		
	void setSiebelMessageElement(Element pSiebelMessageElement)
		{
		oSiebelMessageElement = pSiebelMessageElement;
		}
		
	}
