package com.norritec.xai.server.envelopes;

/**
 * What the SOAP envelope handler keeps of a request: beside the body root and the parameters of
 * the header, the request's SOAP prefix, the header to echo and the body's name space.
 */
class SOAPRequestEnvelopeContextImpl extends DefaultRequestEnvelopeContextImpl
	{
		private String oSOAPNameSpace;
		private String oSOAPHeader;
		private String oTargetNamespace;

	String getSOAPNameSpace()
		{
		return oSOAPNameSpace;
		}

	void setSOAPNameSpace(String pSOAPNameSpace)
		{
		oSOAPNameSpace = pSOAPNameSpace;
		}

	String getSOAPHeader()
		{
		return oSOAPHeader;
		}

	void setSOAPHeader(String pSOAPHeader)
		{
		oSOAPHeader = pSOAPHeader;
		}

	String getTargetNamespace()
		{
		return oTargetNamespace;
		}

	void setTargetNamespace(String pTargetNamespace)
		{
		oTargetNamespace = pTargetNamespace;
		}
	}
