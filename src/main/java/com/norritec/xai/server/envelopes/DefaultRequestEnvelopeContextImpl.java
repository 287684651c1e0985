/*
 * Mutable holder the default envelope handler fills for one request: the request root element, its
 * parameter map and a message for the body error. The accessors are package-private so that
 * handlers and SOAPRequestEnvelopeContextImpl in this package can reach them.
 */
package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Message;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * What the default envelope handler keeps of a request: its root and its parameters.
 */
class DefaultRequestEnvelopeContextImpl implements IRequestEnvelopeContext
	{
		private Element oRequestRootElement;
		private Map oRequestParmMap;
		/**
		 * Like the other two fields, this stays null until its setter stores a value.
		 */
		private XAI_Message oBodyErrMsg;

	Element getRequestRootElement()
		{
		return oRequestRootElement;
		}

	void setRequestRootElement(Element pRequestRootElement)
		{
		oRequestRootElement = pRequestRootElement;
		}

	Map getRequestParmMap()
		{
		return oRequestParmMap;
		}

	void setRequestParmMap(Map pRequestParmMap)
		{
		oRequestParmMap = pRequestParmMap;
		}

	XAI_Message getBodyErrMsg()
		{
		return oBodyErrMsg;
		}

	void setBodyErrMsg(XAI_Message pBodyErrMsg)
		{
		oBodyErrMsg = pBodyErrMsg;
		}
	}
