package com.norritec.xai.servlet;

import com.norritec.shared.common.Base64Encoder;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;
import com.norritec.xai.server.IEnvRequestContext;
import com.norritec.xai.server.RequestContextException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *  Create a servlet specific environment context object.  This is used for instance to get the user id from the servlet container.
 *  It finds the user through headers, the SOAP security header or the basic authentication mechanism of servlets.
 */

public class ServletEnvRequestContext implements IEnvRequestContext
	{
	private static final Logger logger = LoggerFactory.getLogger(ServletEnvRequestContext.class);
	private HttpServletRequest servletRequest;
	private Document requestDocument = null;


	/**
     * Return a string describing the request from this particular environment. If there is
     * an origin ip address, that will be placed in the string (if possible).
     * @return String - a string representation of the Request Information.
     */

	public String getRequestInfoString()
		{
		String user = servletRequest.getRemoteUser();
		
		if (user == null) user = "Not Available";
		
		return "Origin IP:" + servletRequest.getRemoteAddr() + " "+
			"user: " + user + " XML length:" + servletRequest.getContentLength();
		}

	/**
     * Get the request XML. It is taken from the "requestXML" parameter, then from the "requestXML" attribute,
     * and otherwise read from the body of the request as UTF-8.
     *
     * @return  String - the XML constituting the request (possibly null if no XML passed)
     * @throws RequestContextException Thrown if there is some error getting the XML from the request. The message 
     *    contained in the RequestException will display some information about the error. 
     */

	public String getRequestXML() throws RequestContextException
		{
		// attempt to get the parameter from the servlet
		String stringXmlRequest = servletRequest.getParameter("requestXML");

		if (stringXmlRequest != null) return stringXmlRequest;
		
		// If we don't find it then check to see if it came in as request attribute
		stringXmlRequest = (String)servletRequest.getAttribute("requestXML");
		if (stringXmlRequest != null) return stringXmlRequest;
		
		// otherwise read it from the body of the request
		try
			{
            stringXmlRequest = getXMLFromRawData(stringXmlRequest);
            return stringXmlRequest;
			}
		catch (IOException e)
			{
			throw new RequestContextException(e.toString());	
			}
		}

	public Document getRequestDocument() throws RequestContextException, DocumentException
		{
		if (requestDocument == null)
			{
			String requestXML = getRequestXML();
			if (requestXML == null) throw new RequestContextException("No request XML passed");
			requestDocument = createReader().read(new StringReader(requestXML));
			}
			
		return requestDocument;
		}

	/**
	 * Create an XML reader that does not resolve external entities.
	 */
	private static SAXReader createReader()
		{
		SAXReader reader = new SAXReader();
		try
			{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
		catch (SAXException e)
			{
			logger.warn("Unable to disable external entities on XML parser", e);
			}
		return reader;
		}

	/**
	 * get the xml from the raw data, based on http protocol
	 * 
	 */
	private String getXMLFromRawData(String stringXmlRequest)
		throws IOException, UnsupportedEncodingException
		{
		//Read the body as UTF-8 if there is any content
		int requestXMLLength = servletRequest.getContentLength();
		if (requestXMLLength > 0)
			{
			char charInputXmlRequest[] = new char[requestXMLLength];
			InputStream in = servletRequest.getInputStream();
			Reader reqReader = new InputStreamReader(in, "UTF-8");
			int readCount = 0;
			int readSoFarCount = 0;
			
			// make sure we read everything - this will prevent issues with some request objects
			while (readSoFarCount < requestXMLLength && readCount != -1)
				{
				// do the read - count number read so far
				readCount = reqReader.read(charInputXmlRequest, readSoFarCount, (requestXMLLength-readSoFarCount));
				if (readCount > 0)
					{
					readSoFarCount += readCount;
					}
				}
			stringXmlRequest = new String(charInputXmlRequest,0,readSoFarCount);
			
			}
			
		return stringXmlRequest;
		}

	/**
	* Get the user id as supplied by the client, if one was supplied.<br>
	* The user is taken from the XAIUser header (if it validates), then from the SOAP security header,
	* then from the servlet remote user and finally from the basic authentication header.
	*
	* @return Value for the user id, or null if none passed.
	*/

	public String getUser()
		{
		// return the user from the header if present
		// and validated
		String user = servletRequest.getHeader(UserValidation.USER_HEADER);
		
		if (user != null)
			{	
			// check if there is a userV header for validation
			String userValidationString = servletRequest.getHeader(UserValidation.VALIDATION_HEADER);
			if (userValidationString != null)
				{
				if (!UserValidation.isValid(user, userValidationString))
					user = null;
				}
			}
			
		// If the XAIUser user is empty then first check if the user
		// is in the SOAP XML that was passed along
		if (user == null) user = getUserFromSOAP();
		
		if (StringUtilities.isBlankOrNull(user)) user = servletRequest.getRemoteUser();

		if (StringUtilities.isBlankOrNull(user)) user = getUserFromAuthorizationHeader();
		
		return user;

		}

	/**
	 * get the user from the basic authentication header
	 * @return the user id, or null if none found
	 */
	private String getUserFromAuthorizationHeader()
	{
		String headerString = servletRequest.getHeader("Authorization");
		if (headerString == null)
			{
				return null;
			}
			
		// parse the user from the string
		// format is Basic [base64(userid:password)]
		final int posAfterBasic = 6;			//position after "Basic "
		int iBasicPos = posAfterBasic;

		if (headerString.startsWith("Basic ") && headerString.length() >= posAfterBasic+1)
			{
			//Get rid of the Basic in the front
			iBasicPos = headerString.indexOf(" ");
			if (iBasicPos == -1) return null;
			iBasicPos++;
			headerString = Base64Encoder.decode(headerString.substring(iBasicPos));
			int iSeperator = headerString.indexOf(':');
			if (iSeperator < 0) return null;
			return (headerString.substring(0,iSeperator));
			}
		return null;
	}
	/**
	 * Extract the user id (if any) from the SOAP headers 
	 * @return the user id, or null if it could not be extracted
	 */

	private String getUserFromSOAP() {
		try {
			WebServiceUserTokenAuthExtractor webServiceAuthExtractor = new WebServiceUserTokenAuthExtractor(getRequestDocument());
			return webServiceAuthExtractor.getUserId();
		} catch (Exception e) {
			logger.warn("Unexpected error trying to extract userId from message",e);
			return null;
		}
	}

	/**
	 * This allows the servlet to set the actual servlet request
	 * 
	 * @param servletRequest
	 */
	protected void setRequest(HttpServletRequest servletRequest)
		{
		this.servletRequest = servletRequest;
		}


	/**
	 * Get the staging id for this request if one is available.
	 * 
	 * @return String containing the staging id
	 */
	public String getUploadStagingId()
		{
        return servletRequest.getParameter("uploadStagingId");
		}
    /**
     * Return the id of the message this request replies to, if supplied.
     *
     * @return  String - the "replyToMessageId" request parameter.
     */
    public String getReplyToMessageId() {
        return servletRequest.getParameter("replyToMessageId");
    }


	}
