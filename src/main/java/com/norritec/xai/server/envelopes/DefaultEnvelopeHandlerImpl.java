/*
 * Handles requests whose root element tag is itself a known service name, with no envelope around
 * it. isHandled accepts a tag only if ServerUtil can build a service context for it.
 * getRequestEnvelopeContext stores that root element with an empty parameter map. Responses pass
 * through unchanged, and errors become bare status elements. Every context argument is cast to
 * DefaultRequestEnvelopeContextImpl, so passing another handler's context throws
 * ClassCastException.
 */
package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.server.ServiceContextInitException;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class is a request envelope handler class for
 * the default envelope, where the root element names the service.
 */
public class DefaultEnvelopeHandlerImpl implements IEnvelopeHandler {
	
	private static final String HANDLER_DESCRIPTION = "Default message envelope handler";
	
	private ServerUtil serverUtil;
	
	protected DefaultEnvelopeHandlerImpl(ServerUtil serverUtil) {
		this.serverUtil = serverUtil;
	}

	public Element getBodyRootElement(IRequestEnvelopeContext pContext) throws EnvelopeException {
		// This handler never sets the root element to null, but a null from the context is still
		// turned into an EnvelopeException carrying its stored body error message.
		Element rootElement = ((DefaultRequestEnvelopeContextImpl)pContext).getRequestRootElement();
		if (rootElement == null) {
			throw new EnvelopeException(((DefaultRequestEnvelopeContextImpl)pContext).getBodyErrMsg());
		}
		return rootElement;
	}	
	
	public String getDescription() {
		return HANDLER_DESCRIPTION;
	}
	
	public IFaultNameSpaceInfo getFaultNameSpaceInfo(IRequestEnvelopeContext pContext) {
		// The fault namespace is always the factory's SOAP default, whatever the context holds.
		return EnvelopeFactory.getDefaultNameSpaceInfo();
	}

	public IRequestEnvelopeContext getRequestEnvelopeContext(Element pRootElement) {
		DefaultRequestEnvelopeContextImpl result = new DefaultRequestEnvelopeContextImpl();
		result.setRequestRootElement(pRootElement);
		// The map starts empty, so getRequestParameter returns null until entries are put into it.
		result.setRequestParmMap(new HashMap());
		return result; 
	}	
	
	public String getRequestParameter(IRequestEnvelopeContext pContext, String pParmName) {
		return (String) (((DefaultRequestEnvelopeContextImpl)pContext).getRequestParmMap().get(pParmName));
	}
	
	public boolean isHandled(Element pRootElement) {
		String serviceName = pRootElement.getTagName();
		return isValidService(serviceName);
	}
	
	public String wrapErrorResponse(IRequestEnvelopeContext pContext,
									XAI_Message pMsg,
									Map pAdditionalData) {
		return buildErrorResponse(pMsg, pAdditionalData);
	}	
	
	public String wrapResponse(IRequestEnvelopeContext pContext, String pResponseXML) {
		return pResponseXML;
	}
	
	private boolean isValidService(String serviceName) {
		try {
			// The returned context is discarded: only whether ServiceContextInitException is
			// thrown decides validity, and other exceptions propagate to the caller.
			serverUtil.getServiceContext(serviceName);
			return true;
		} catch (ServiceContextInitException e) {
			return false;
		}
	}
	
	private String buildErrorResponse(XAI_Message pMsg, Map pAdditionalData) {
		Map additionalData;
		// With null or empty data, a new empty map is attached to the message, so the output is
		// just "<ResponseData  />".
		if (pAdditionalData == null || pAdditionalData.size() == 0) {
			additionalData = new HashMap();
			pMsg.setMessageData(additionalData);
		} else {
			additionalData = pAdditionalData;
		}
		StringBuffer addionalDataXML = new StringBuffer(100);
		addionalDataXML.append("<ResponseData");
		Iterator iter = additionalData.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry dataEntry = (Map.Entry) iter.next();
			// Entries are skipped unless both key and value are Strings; only values are escaped.
			// For example, {"f"→"x"} appends ' f="x" '.
			if ((dataEntry.getKey() instanceof String) && (dataEntry.getValue() instanceof String)) {
				addionalDataXML.append(' ').
						append(dataEntry.getKey()).
						append("=\"").
						append(XMLUtilSupport.convertXMLSpecialCharacters((String) dataEntry.getValue())).
						append("\" ");
			}
		}
		addionalDataXML.append(" />\n");	 
		// There is no enclosing root element: four sibling elements are returned, and wrapResponse
		// passes them on unchanged.
		String responseXML = 
				"<ResponseStatus>F</ResponseStatus>\n" +
				"<ResponseCode>" +   pMsg.getMessageNumber() + "</ResponseCode>\n"       +
				"<ResponseText>" + XMLUtilSupport.convertXMLSpecialCharacters(pMsg.getMessageText()) + "</ResponseText>\n" 	+	
				addionalDataXML.toString();
		return responseXML;
	}
		
	public boolean shouldSendErrorAsHttp500(){
		return false;
	}
		
	public String getRequestNamespace(IRequestEnvelopeContext context) {
		return null;
	}	
}
