package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Envelope handler for Siebel XML Gateway generated messages.
 */
 
class SiebelXMLGatewayEnvelopeHandlerImpl implements IEnvelopeHandler
	{
		private static final String HANDLER_DESCRIPTION = "Siebel XML Gateway envelope handler";
		private static final String	DEFAULT_GATEWAY_SERVICE_NAME = "SiebelXMLGateway"; //Can be overridden by an optional parameter
		private String oSiebelXMLGatewayServiceName;
	
	/**
	 * Constructor - 
	 * 
	 * @param pHandlerParms	The external parameters defines for this handler.
	 */
	public SiebelXMLGatewayEnvelopeHandlerImpl(IExternalParameters pHandlerParms)
		{
		String GatewayServiceName;
		
		GatewayServiceName = pHandlerParms.getParameterValue("GatewayServiceName");
		if (GatewayServiceName == null || GatewayServiceName.equals("")) 
			oSiebelXMLGatewayServiceName = DEFAULT_GATEWAY_SERVICE_NAME;
		else 
			oSiebelXMLGatewayServiceName = GatewayServiceName;
		}

	/**
	 * Return the element that contains the raw body for the request. 
	 * Siebel XML Gateway has an extra element, added when the context is created.
     * @param	pContext	Context information gathered from the request envelope creation.
     * @return XML element holding the base of request. 
 	 */	
    public Element getBodyRootElement(IRequestEnvelopeContext pContext) throws EnvelopeException
    	{
		SiebelXMLGatewayRequestEnvelopeContextImpl Context = (SiebelXMLGatewayRequestEnvelopeContextImpl) pContext;
		return Context.getRequestRootElement();
    	}
    
    /**
     * Return the human-readable description of this SOAP Envelope Handler.
     * @return Description of this object.
     */
    public String getDescription()
    	{
		return HANDLER_DESCRIPTION;
    	}

    /**
     * Return the proper namespace info for faults on this particular envelope.
     * @param	pContext	Context information gathered from the request envelope creation.
	 * @return	Instance of namespace information for the fault.
     */
	public IFaultNameSpaceInfo getFaultNameSpaceInfo(IRequestEnvelopeContext pContext)
		{
		return EnvelopeFactory.getDefaultNameSpaceInfo();
		}
    /**
     * Give the particular envelope handler a chance to override the namespace of a fault.
     * @param	pContext	Context information gathered from the request envelope creation.
     * @return String namespace, or null if no override.
     */
	public String getRequestNamespace(IRequestEnvelopeContext pContext)
		{
		return null;
		}

	/**
	 * Create the hint block passed to the {@link IEnvelopeHandler} so it does not need to parse the request if not necessary.
     * @param pRootEle	The raw element to extract from.
     * @return	The context information in a envelope handler specific implementation.
     */
	public IRequestEnvelopeContext getRequestEnvelopeContext(Element pRootEle)
		{
		SiebelXMLGatewayRequestEnvelopeContextImpl NewContext;
		
		// Wrap the root element in a new element named after the gateway service.
		NewContext = new SiebelXMLGatewayRequestEnvelopeContextImpl();
		Element ServiceNameElement = pRootEle.getOwnerDocument().createElementNS(null, oSiebelXMLGatewayServiceName);
		ServiceNameElement.appendChild(pRootEle);
		NewContext.setRequestRootElement(ServiceNameElement);
		
		return NewContext;
		}

	/**
     * Get the requested request parameter from the current context.
     * @param	pContext	Context information gathered from the request envelope creation.
     * @return Value of the parameter, or null if not supplied.
     */
	public String getRequestParameter(IRequestEnvelopeContext pContext, String pParmName)
		{
		return null; 
		}

    /**
     * Return true if the passed in XML is opened, understood and should be processed by the handler.
     * Here that is the case when the root tag name starts with "siebel-xmlext".
     * @param	pRootEle	The root element of the XML structure.
     * @return true if the handler can process the XML., false if it doesn't.
     */
    public boolean isHandled(Element pRootEle)
    	{
    	if (pRootEle.getTagName().startsWith("siebel-xmlext"))
    		return true;
    	
    	return false;
    	}

    /**
     * Wrap up an error structure to return to the user. This will be placed in the output XML structure.
     * This is the envelope output created with an error, wrapped in the response envelope.
     * @param	pContext			Context information gathered from the request envelope creation.
     * @param	pMsg				Error message to place in response.
     * @param	pAdditionalData		Additional Key/Value data supplied in the message. May be null if no data.
     * @return String to return to user. 
     */
    public String wrapErrorResponse(IRequestEnvelopeContext pContext, XAI_Message pMsg, Map pAdditionalData)
    	{
		String ResponseXML;
		ResponseXML =
		"<?xml version=\"1.0\" ?>\n" +
		"<siebel-xmlext-status>\n" +
		"<status-code>4</status-code>\n" +
		"<error-text>XAI Error " + pMsg.getMessageNumber() + ":" + XMLUtilSupport.convertXMLSpecialCharacters(pMsg.getMessageText()) + "</error-text>\n" +
		"</siebel-xmlext-status>";

		return ResponseXML;
    	}

	/**
     * Prepare normal output with the gather data in the response. This may be returned as the response to the request.
     * Here the response XML is only prefixed with an XML declaration.
     * @param	pContext			Context information gathered from the request envelope creation.
     * @param	pResponseXML		Response XML to send back as response.
     * @return String to return.
     */
    public String wrapResponse(IRequestEnvelopeContext pContext, String pResponseXML)
    	{
		return "<?xml version=\"1.0\" ?>\n" +
				pResponseXML;
    	}

	public boolean shouldSendErrorAsHttp500()
		{
		return false;
		}

	}
