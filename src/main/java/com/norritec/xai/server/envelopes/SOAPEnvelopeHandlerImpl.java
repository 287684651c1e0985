package com.norritec.xai.server.envelopes;

import com.norritec.shared.common.StringUtilities;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class is a request envelope handler class for
 * SOAP envelopes.
 */
class SOAPEnvelopeHandlerImpl implements IEnvelopeHandler {
	
	/**
     * Name of default name space used in SOAP fault node.
     */
    protected static final String DEFAULT_SOAP_NAME_SPACE = "SOAP-ENV";
    
    /**
     * Default SOAP name space uri.
     */
    protected static final String DEFAULT_SOAP_NAME_SPACE_URI = "urn:schemas-xmlsoap-org:envelope";

	/**
	 * Initial capacity for the echoed header only; the buffer still grows as needed.
	 */
	private static final int HEADER_INIT_BUFFER_SIZE = 420;
	/**
	 * Initial buffer size for <code>StringBuffer</code> objects
	 * in charge to handle fault response building.
	 */
	private static final int INIT_BUFFER_SIZE = 310;
	
	private static final String HANDLER_DESCRIPTION = "SOAP envelope handler";
	
	/**
	 * Shared by the default and other handlers as their fault namespace.
	 */
	private static final IFaultNameSpaceInfo SOAP_NAME_SPACE_INFO = 
							new FaultNameSpaceInfoImpl(DEFAULT_SOAP_NAME_SPACE, DEFAULT_SOAP_NAME_SPACE_URI);
	
	private ServerUtil oServerUtil;
	private String oSOAPNameSpaceURI;
	
	/**
	 * A blank or missing "uri" parameter falls back to the default URI. The same URI is required
	 * by isHandled and declared by wrapResponse.
	 */
	public SOAPEnvelopeHandlerImpl(ServerUtil pServerUtil, IExternalParameters pHandlerParms) {
		oServerUtil = pServerUtil;
		String uriParm = pHandlerParms.getParameterValue("uri");
		if (StringUtilities.isBlankOrNull(uriParm)) {
			oSOAPNameSpaceURI = DEFAULT_SOAP_NAME_SPACE_URI;
		} else {
			oSOAPNameSpaceURI = uriParm;
		}
	}
	
	/**
	 * Builds the necessary XML to handle the response error message.
	 * @param pMsg The error message.
	 * @param pAdditionalData Additional data attached to the message or null.
	 * @return String to be sent to request originator.
	 */
	protected static String buildErrorResponse(ServerUtil pServerUtil,
											   IFaultNameSpaceInfo pNameSpaceInfo,
											   XAI_Message pMsg,
											   Map pAdditionalData) {
		// Unpacks the namespace info. The definition, if non-empty, is written on the Fault
		// element.
		return buildErrorResponse(pServerUtil,
								  pNameSpaceInfo.getNameSpace(),
								  pNameSpaceInfo.getNameSpaceDefinition(),
								  pMsg,
								  pAdditionalData);
	}	
	private static String buildErrorResponse(ServerUtil pServerUtil,
										     String pSOAPNameSpace, 
										     String pSOAPNameSpaceDefinition,
											 XAI_Message pMsg,
											 Map pAdditionalData){
		Map additionalData;
		// Same side effect as the default handler: with no data, an empty map is attached to pMsg.
		if (pAdditionalData == null || pAdditionalData.size() == 0) {
			additionalData = new HashMap();
			pMsg.setMessageData(additionalData);
		} else {
			additionalData = pAdditionalData;
		}
		StringBuffer addionalDataXML = new StringBuffer(INIT_BUFFER_SIZE);
		addionalDataXML.append("<ResponseData");
		Iterator dataIterator = additionalData.entrySet().iterator();
		while (dataIterator.hasNext()) {
			Map.Entry dataEntry = (Map.Entry) dataIterator.next();
			if ((dataEntry.getKey() instanceof String) && (dataEntry.getValue() instanceof String)) {
				addionalDataXML.append(' ').
						append(dataEntry.getKey()).
						append("=\"").
						append(XMLUtilSupport.convertXMLSpecialCharacters((String) dataEntry.getValue())).
						append("\" ");
			}
		}
		addionalDataXML.append(" />\n");	 
		String sErrorType;
		// The fault code follows the server error flag. With prefix "SOAP-ENV" and a server error
		// this gives <faultcode>SOAP-ENV:Server</faultcode> and <faultstring>Server
		// Error</faultstring>.
		if (pServerUtil.isServerError() == true) {
			sErrorType = "Server";
		} else {
			sErrorType = "Client";
		}
		// The definition is empty when called from wrapErrorResponse, because the Envelope already
		// declares the prefix.
		String responseXML = 
				"<" + pSOAPNameSpace + ":Fault " + pSOAPNameSpaceDefinition +" >\n" +
				"<faultcode>"+ pSOAPNameSpace + ":"+ sErrorType + "</faultcode>\n"		 +
				"<faultstring>"+ sErrorType + " Error</faultstring>\n"		 			 +
				"<detail>\n" 														 	 +
				"<ResponseStatus>F</ResponseStatus>\n" 									 +
				"<ResponseCode>" +   pMsg.getMessageNumber() + "</ResponseCode>\n"  	 +
				"<ResponseText>" + XMLUtilSupport.convertXMLSpecialCharacters(pMsg.getMessageText()) + "</ResponseText>\n" +	
				addionalDataXML.toString() 										 		 +
				"</detail>\n"														 	 +				
				"</" + pSOAPNameSpace + ":Fault>\n"									 	 +				
				"";
		return responseXML;
	}
	
	/**
	 * Overloading of method interface defined in IEnvelopeHandler
	 * @return    Rrequest root document element into Body tag.
	 * @exception EnvelopeException - If a validation error occurs inside
	 * 			  the request body.
	 */
	public Element getBodyRootElement(IRequestEnvelopeContext pContext)throws EnvelopeException{
		Element rootElement = ((SOAPRequestEnvelopeContextImpl)pContext).getRequestRootElement();
		if (rootElement == null) {
			throw new EnvelopeException(((SOAPRequestEnvelopeContextImpl)pContext).getBodyErrMsg());
		}
		return rootElement;
	}
	
	/**
	 * The implementation of this method in handler class must return description of
	 * implemented envelope.
	 */
	public String getDescription() {
		return HANDLER_DESCRIPTION;
	}
	
	/**
	 * Gets a name space info to be used for fault node building.
	 */
	public IFaultNameSpaceInfo getFaultNameSpaceInfo(IRequestEnvelopeContext pContext){
		return new FaultNameSpaceInfoImpl(((SOAPRequestEnvelopeContextImpl)pContext).getSOAPNameSpace(),
										  null); // no xmlns declaration on the Fault; the envelope declares it
	}

    /**
     * Creates a request envelope context used to store the relevant info from the request.
     * @param pRootElement First tag received by server engine
     * @return reference to request envelope context 
     */
    public IRequestEnvelopeContext getRequestEnvelopeContext(Element pRootElement){
	    XAI_Message bodyErrMsg = null;
	    // Body and Header are looked up as "prefix:Body" and "prefix:Header" using the root's
	    // prefix; a blank prefix falls back to "SOAP-ENV".
	    String requestSoapNameSpace = oServerUtil.getXMLUtil().getElementNameSpace(pRootElement);
	    if (StringUtilities.isBlankOrNull(requestSoapNameSpace) == true) {
	    	requestSoapNameSpace = DEFAULT_SOAP_NAME_SPACE;
	    }
	    Element currElement = oServerUtil.getXMLUtil().getChildElement(pRootElement, requestSoapNameSpace + ":Body");
	    Node domNode;
	    if (currElement != null) {
	        // Skips text and comment nodes; the first element inside Body is the request root.
	        for (domNode = currElement.getFirstChild(); domNode !=null && domNode.getNodeType() != Node.ELEMENT_NODE; domNode = domNode.getNextSibling());
	        // Body errors (1008 for an empty Body, 1007 for no Body) are not thrown here. They are
	        // kept in the context and raised later by getBodyRootElement.
	        if (domNode == null) {
	            bodyErrMsg = new XAI_Message(1008);
	        }
	    } else {
	        domNode = null;
	        bodyErrMsg = new XAI_Message(1007);
	    }

	    // Create and return new context
	    SOAPRequestEnvelopeContextImpl newContext = new SOAPRequestEnvelopeContextImpl();
	    newContext.setSOAPNameSpace(requestSoapNameSpace);
	    newContext.setRequestRootElement((Element) domNode);
	    // Null when the body has no element, so getRequestNamespace then returns null.
	    newContext.setTargetNamespace(domNode == null ? null : domNode.getNamespaceURI()); // store the namespace defined for the body
	    newContext.setRequestParmMap(new HashMap());
	    newContext.setBodyErrMsg(bodyErrMsg);
	    // The header is read after the parameter map exists, because setInfoFromHeader writes into
	    // that map.
	    currElement = oServerUtil.getXMLUtil().getChildElement(pRootElement, requestSoapNameSpace + ":Header");
	    setInfoFromHeader(currElement, newContext);
	    return newContext;
	}

    /**
     * Gets a request parameter value received in SOAP header.
     *  @param pContext The parser context that handles the request XML input parse.
     *  @param pParmName The requested parameter name
     *  @return If request parameter value, null otherwise (no parameter).
     */
	public String getRequestParameter(IRequestEnvelopeContext pContext, String pParmName){
		return (String)(((SOAPRequestEnvelopeContextImpl)pContext).getRequestParmMap().get(pParmName));
	}
	
	/**
	 * Gets a constant SOAP name space info, used to build the fault error node.
	 * @return SOAP name space info.
	 */
	protected static IFaultNameSpaceInfo getSOAPNameSpaceInfo() {
		return SOAP_NAME_SPACE_INFO;
	}
	
	/**
	 * Verify if handles request by ensuring this implementation is valid with this request type.
	 * @param pRootElement First tag received by server engine
	 * @return True if the request input is handled by this class, false otherwise.
	 */
	public boolean isHandled(Element pRootElement) {
		boolean isSOAP = false;
		String elementName = pRootElement.getTagName();
	    // Quick reject: an unprefixed "Envelope" tag is never handled.
	    if (elementName.indexOf(":Envelope") < 0) {
	    	return isSOAP;
	    }
	    String nameSpace = oServerUtil.getXMLUtil().getElementNameSpace(pRootElement);
	    // getAttribute returns "" for a missing declaration, so an undeclared prefix never matches
	    // the configured URI.
	    String nameSpaceValue = pRootElement.getAttribute("xmlns:" + nameSpace);
	    return (nameSpaceValue.equals(oSOAPNameSpaceURI));
	}
	
	/**
	 * Sets the info obtained from SOAP header.
	 * @param pHeaderElement Root for the header data.
	 * @param pContext Current context or null.
	 */
	private void setInfoFromHeader(Element pHeaderElement, SOAPRequestEnvelopeContextImpl pContext){
		// CorrelationId and SOAPActionVersion are echoed back in the response header. Trace and
		// Debug only go into the parameter map.
		StringBuffer tempHeader = new StringBuffer(INIT_BUFFER_SIZE);
		StringBuffer header = new StringBuffer(HEADER_INIT_BUFFER_SIZE);
		Element currElement = oServerUtil.getXMLUtil().getChildElement(pHeaderElement, "CorrelationId");
		if (currElement != null) {
			Node domNode = currElement.getFirstChild();
			String value;
			// Only a Text first child counts. An empty element or any other first node gives "".
			if (domNode != null && (domNode instanceof Text)) {
				value = ((Text) domNode).getData();
			} else {
				value = new String("");
			}
			tempHeader.append("<CorrelationId>").
			   		  append(XMLUtilSupport.convertXMLSpecialCharacters(value)).
			   		  append("</CorrelationId>\n");
		}
		currElement = oServerUtil.getXMLUtil().getChildElement(pHeaderElement, "SOAPActionVersion");
		if (currElement != null) {
			Node domNode = currElement.getFirstChild();
			String value;
			if (domNode != null && (domNode instanceof Text)) {
				value = ((Text) domNode).getData();
			} else {
				value = new String("");
			}
			// Set attribute XMLFilesVersion
			pContext.getRequestParmMap().put(IEnvelopeHandler.XML_FILES_VERSION_REQUEST_PARM,
											 value);
			tempHeader.append("<SOAPActionVersion>").
			   		  	append(XMLUtilSupport.convertXMLSpecialCharacters(value)).
			   		  	append("</SOAPActionVersion>");
		}
		currElement = oServerUtil.getXMLUtil().getChildElement(pHeaderElement, "Trace");
		if (currElement != null) {
			Node domNode = currElement.getFirstChild();
			String value;
			if (domNode != null && (domNode instanceof Text)) {
				value = ((Text) domNode).getData();
			} else {
				value = new String("");
			}
			// Set attribute trace
			pContext.getRequestParmMap().put(IEnvelopeHandler.TRACE_REQUEST_PARM, value);
		}	
		currElement = oServerUtil.getXMLUtil().getChildElement(pHeaderElement, "Debug");
		if (currElement !=	null) {
			Node domNode = currElement.getFirstChild();
			String value;
			if (domNode != null && (domNode instanceof Text)) {
				value = ((Text) domNode).getData();
			} else {
				value = new String("");
			}
			// Set attribute debug
			pContext.getRequestParmMap().put(IEnvelopeHandler.DEBUG_REQUEST_PARM, value);
		}
		// A Header element is built only when there is something to echo. Otherwise the stored
		// header is "" and wrapResponse adds nothing.
		if (tempHeader.length() > 0) {
			header.append('<').
	   			   append(pContext.getSOAPNameSpace()).
	   			   append(":Header>\n").
	   			   append(tempHeader).
	   			   append("</").
	   			   append(pContext.getSOAPNameSpace()).
	   			   append(":Header>\n");
		}
		pContext.setSOAPHeader(header.toString());
	}
		
	/**
	 * Wraps an error response data adding the SOAP header, body and envelope tags.
	 * @param pContext Envelope parser context.
	 * @param pMsg The error message, passed after obtaining the appropriate handler class.
	 * @param pAdditionalData Data associated with the error if it exists; otherwise, null.
	 * @return SOAP XML Error response
	 */
	public String wrapErrorResponse(IRequestEnvelopeContext pContext, XAI_Message pMsg, Map pAdditionalData) {
		// Passes "" as the definition because the wrapping Envelope declares the prefix.
		String soapNameSpace = ((SOAPRequestEnvelopeContextImpl)pContext).getSOAPNameSpace();
		String responseXML = wrapResponse(pContext,
										 	 buildErrorResponse(oServerUtil,
										 	 			  		soapNameSpace,
										 	 					"",
										 	 					pMsg,
										 	 					pAdditionalData));
		return responseXML;
	}
	
	/**
	 * 	Wraps the service response with the header, body and envelope tags stored into parsing context.
	 *	@param  pContext Envelope parser context.
	 *	@param pResponseXML Service XML response placed inside the body.
	 * 	@return						The SOAP XML response.
	 */
	public String wrapResponse(IRequestEnvelopeContext pContext, String pResponseXML) {
		String soapNameSpace = ((SOAPRequestEnvelopeContextImpl)pContext).getSOAPNameSpace();
		String soapHeader = ((SOAPRequestEnvelopeContextImpl)pContext).getSOAPHeader();
		StringBuffer wrappedResponse = new StringBuffer(INIT_BUFFER_SIZE);
		// The response reuses the request's prefix but declares the configured URI, e.g.
		// <SOAP-ENV:Envelope xmlns:SOAP-ENV="uri">, then the header, then <SOAP-ENV:Body >.
		wrappedResponse.append("<?xml version=\"1.0\" ?>\n").
						append("<").
						append(soapNameSpace).
						append(":Envelope xmlns:").
						append(soapNameSpace).
						append("=\"").
						append(oSOAPNameSpaceURI).
						append("\">\n").
						append(soapHeader).
						append('<').			
						append(soapNameSpace).
						append(":Body >\n").
						append(pResponseXML).
						append("</").
						append(soapNameSpace).
						append(":Body >\n").
						append("</").
						append(soapNameSpace).
						append(":Envelope>\n");
		return wrappedResponse.toString();	
	}

	/**
	 * Verify if server must return error response as Http 500.
	 */
	public boolean shouldSendErrorAsHttp500() {
		String sendErrorAsHttp500 = oServerUtil.getServerOption("sendErrorAsHttp500");
		// The option is trimmed and compared case-insensitively, so " y " gives true. A null or
		// any other value gives false.
		if (sendErrorAsHttp500 != null &&  "Y".equals(sendErrorAsHttp500.trim().toUpperCase())) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getRequestNamespace(IRequestEnvelopeContext context) {
		// The target namespace is the namespace URI of the first element in Body, or null.
		return ((SOAPRequestEnvelopeContextImpl) context).getTargetNamespace();
	}
}
