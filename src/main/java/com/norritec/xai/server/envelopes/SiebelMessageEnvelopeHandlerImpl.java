package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is a request envelope handler class for
 * Siebel message envelopes.
 */
class SiebelMessageEnvelopeHandlerImpl implements IEnvelopeHandler {
	private static final String HANDLER_DESCRIPTION = "SiebelMessage envelope handler";

	private ServerUtil oServerUtil;	
	
	public SiebelMessageEnvelopeHandlerImpl(ServerUtil pServerUtil){
		oServerUtil = pServerUtil;
	}
	
	/**
	 * Overloading of method interface defined in IEnvelopeHandler
	 * @return    Request root document element into SiebelMessage tag.
	 * @exception EnvelopeException - If a validation error occurs inside
	 * 			  the request body.
	 */
	public Element getBodyRootElement(IRequestEnvelopeContext pContext)
                                throws EnvelopeException{
		// Unlike the SOAP handler, the context stores no error message, so a missing body always
		// reports message 1008.
		Element RootElement = ((SiebelMessageRequestEnvelopeContextImpl)pContext).getRequestRootElement();
		if (RootElement == null) {
			throw new EnvelopeException(new XAI_Message(1008));
		}
		return RootElement;
	}
	
	/**
	 * The implementation of this method in handler class must return description of
	 * envelope that it handles.
	 */
	public String getDescription(){
		return HANDLER_DESCRIPTION;
	}
	
	/**
	 * Gets a name space info to be used for fault node building.
	 */
	public IFaultNameSpaceInfo getFaultNameSpaceInfo(IRequestEnvelopeContext pContext){
		return EnvelopeFactory.getDefaultNameSpaceInfo();
	}

	/**
	 * Verify if handles request by ensuring this implementation is valid with this request type.
	 * @param pRootElement First tag received by server engine.
	 * @return True if the request input is handled by this class, false otherwise.
	 */
	public boolean isHandled(Element pRootElement) {
		// Exact tag name match, with no prefix or namespace check.
		String rootElementName = pRootElement.getTagName();
		if (rootElementName.equals("SiebelMessage")) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Creates a request envelope context used to store the relevant info from the request.
	 * @param pRootElement First tag received by server engine
	 * @return reference to request envelope context
	 */
	public IRequestEnvelopeContext getRequestEnvelopeContext(Element pRootElement){
	    // Body of incoming message start after "SiebelMessage" tag
	    Node DomNode;
	    // The first element child of the root is the body root. If there is none it stays null and
	    // is reported later by getBodyRootElement.
	    for (DomNode = pRootElement.getFirstChild();
	         DomNode !=null && DomNode.getNodeType() != Node.ELEMENT_NODE;
	         DomNode = DomNode.getNextSibling())
	         ;
	    // Create and return new context
	    SiebelMessageRequestEnvelopeContextImpl NewContext = new SiebelMessageRequestEnvelopeContextImpl();
	    // The wrapper element is kept so the response can copy its attributes.
	    NewContext.setSiebelMessageElement(pRootElement);
	    NewContext.setRequestRootElement((Element)DomNode);
	    return NewContext;
	}	

	/**
	 * @return null
	 */
	public String getRequestParameter(IRequestEnvelopeContext pContext, String pParmName){
		// This format carries no header parameters, so every lookup returns null.
		return null;
	}
	
	/**
	 * Gets a SiebelMessage tag, including attributes and namespace definition.
	 * @param pRequestSiebelMessageElement The request SiebelMessage element.
	 * @return XML SiebelMessage tag.
	 */
	private String getSiebelMessageTagAsString(Element pRequestSiebelMessageElement){
		// Rebuilds the request's opening tag, including its xmlns declarations, with values
		// escaped. For example, attribute a="1" gives <SiebelMessage a="1"  >.
		StringBuffer SiebelMessage = new StringBuffer("<SiebelMessage ");
		NamedNodeMap AttrList = pRequestSiebelMessageElement.getAttributes();
		if (AttrList != null) {
			for (int i = 0; i < AttrList.getLength(); i++) {
				Attr CurrAttr = (Attr) AttrList.item(i);
				String AttrValue = XMLUtilSupport.convertXMLSpecialCharacters(CurrAttr.getValue());
				SiebelMessage.append(CurrAttr.getName()).
                              append("=\"").
                              append(AttrValue).  
                              append("\" ");
			}
		}
		SiebelMessage.append(" >");
		return SiebelMessage.toString();
	}
	
	/**
	 * Wraps an Siebel MSG error response data adding the Siebel header, body and envelope tags.
	 * @param pContext Envelope parser context.
	 * @param pMsg The error message, passed after obtaining the appropriate handler class.
	 * @param pAdditionalData Data associated with the error if it exists; otherwise, null.
	 * @return Siebel MSG XML Error response
	 */
	public String wrapErrorResponse(IRequestEnvelopeContext pContext,
									XAI_Message pMsg,
									Map pAdditionalData) {
		// The error body is a SOAP-style fault using the default prefix. Its xmlns declaration
		// sits on the Fault element, because this wrapper declares no SOAP namespace.
		String ResponseXML = wrapResponse(pContext,
										  SOAPEnvelopeHandlerImpl.buildErrorResponse(oServerUtil, 
										  											 getFaultNameSpaceInfo(pContext),
										  		 								     pMsg,
										  		 								     pAdditionalData));
		return ResponseXML;
	}		

	/**
	 *	Wraps the service response with the SiebelMessage tag stored into parsing context.
	 *	@param pContext Envelope parser context.
	 *	@param pResponseXML Service XML response.
	 * 	@return The Siebel MSG XML response.
	 */
	public String wrapResponse(IRequestEnvelopeContext pContext, String pResponseXML){
		Element SiebelMessageElement = ((SiebelMessageRequestEnvelopeContextImpl)pContext).getSiebelMessageElement();
		// The response is inserted directly after the opening tag, with no separator.
		String WrappedResponse = "<?xml version=\"1.0\" ?>\n" +
								 getSiebelMessageTagAsString(SiebelMessageElement) +
								 pResponseXML + 
								 "</SiebelMessage>";
		return WrappedResponse;
	}

	/**
	 * Verify if server must return error response as Http 500.
	 */
	public boolean shouldSendErrorAsHttp500() {
		// Errors are always sent with the normal HTTP status.
		return false;
	}
	
	public String getRequestNamespace(IRequestEnvelopeContext context) {
		// No target namespace is recorded for this format.
		return null;
	}
}
