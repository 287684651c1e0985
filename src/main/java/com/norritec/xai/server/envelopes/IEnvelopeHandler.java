package com.norritec.xai.server.envelopes;

import com.norritec.xai.common.XAI_Message;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * One request envelope format. It detects the format, extracts the body root and header
 * parameters, and wraps success and error responses. Implementations cast the context argument, so
 * pass only contexts created by the same handler.
 */
public interface IEnvelopeHandler {
	/**
	 * Request envelope parm map key for "XMLFilesVersion".
	 */
	public static final String XML_FILES_VERSION_REQUEST_PARM = "XMLFilesVersion";

	/**
	 * Request envelope parm map key for "trace".
	 */
	public static final String TRACE_REQUEST_PARM = "trace";

	/**
	 * Request envelope parm map key for "debug".
	 */	
	public static final String DEBUG_REQUEST_PARM = "debug";

	/**
	 * Verify if handler can interpret the XML request received.
	 * @param pRootElement First tag received by server engine
	 * @return  True if the request input is handled by this class, false otherwise.
	 */
	public boolean isHandled(Element pRootElement); 

	/**
	 * Gets the request root element reference.
	 * @param pContext Parser context that handles the request XML input parse.
	 * @return Root element reference or null if no request available, with error set in message.
	 * @throws com.norritec.xai.server.envelopes.EnvelopeException  -If a validation error inside
	 * the request body occurs.
	 */
	public Element getBodyRootElement(IRequestEnvelopeContext pContext)throws EnvelopeException;

	/**
	 * Creates a request envelope context used to store the relevant info from the request.
	 * @param pRootElement First tag received by server engine
	 * @return Reference to request envelope context
	 */
	public IRequestEnvelopeContext getRequestEnvelopeContext(Element pRootElement);

	/**
	 *  Gets a request parameter value received in the request header or body.
	 *  @param pContext The parser context that handles the request XML input parse.
	 *  @param pParmName The requested parameter name
	 *  @return If handlers implementation has stored the parameter, its value, otherwise null.
	 */
	public String getRequestParameter(IRequestEnvelopeContext pContext, String pParmName);

	/**
	 * Wraps the successful response body XML with header tags.
	 * @param pContext Envelope parser context.
	 * @param pResponseXML Response inside envelope XML.
	 * @return XML Response including header tags.
	 */
	public String wrapResponse(IRequestEnvelopeContext pContext, String pResponseXML);

	/**
	 * Wraps an error response by adding the header tags.
	 * @param pContext Envelope parser context.
	 * @param pMsg The error message, passed after obtaining the appropriate handler class.
	 * @param pAdditionalData Data associated with the error if it exists; otherwise, null.
	 * @return XML Error response including header tags.
	 */
	public String  wrapErrorResponse(IRequestEnvelopeContext pContext,
								 	 XAI_Message pMsg,
									 Map pAdditionalData);

	/**
	 * Gets a name space that will be used to build the fault node,
	 * to be inserted in the XML response. 
	 * @param pContext Envelope parser context. 
	 * @return Name space info
	 */
	public IFaultNameSpaceInfo getFaultNameSpaceInfo(IRequestEnvelopeContext pContext);

	/**
	 * Return handler implementation description.
	 * @return Description of hannlder class.
	 */                                   
	public String getDescription();

	/**
	 * Verify if server must return error response as Http 500.
	 * @return True if server must return error response as Http 500, false otherwise. 
	 */ 
	public boolean shouldSendErrorAsHttp500();
	
	/**
	 * Gets target namespace defined in a request envelope.
	 * @param context Envelope parser context.
	 * @return request envelope target namesapce defined in request, or <code>null</code> if it is missing.
	 */
	public String getRequestNamespace(IRequestEnvelopeContext context);
}
