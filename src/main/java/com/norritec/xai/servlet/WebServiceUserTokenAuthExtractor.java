/*
 * Reads a WS-Security UsernameToken from a dom4j request document, parsed from a string when given
 * text, and exposes the user id, password, password type and SOAP envelope namespace. Each
 * constructor first builds the prefix map by trying the known wsse namespaces in order until one
 * selects a Username node, then runs extractInfo, which fills the fields through XPath lookups
 * that all share that map. The fields are set once during construction and the getters only read
 * them, while getSoapNamespace queries the document on each call.
 */
package com.norritec.xai.servlet;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;
import org.xml.sax.SAXException;

/**
 * Extracts the WS-Security UsernameToken information (user, password and password type)
 * and the SOAP namespace from a request document.
 */
public class WebServiceUserTokenAuthExtractor {
	private static final Logger logger = LoggerFactory.getLogger(WebServiceUserTokenAuthExtractor.class);
	private static final String WSSE_NAMESPACES[] = {
		"http://www.docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
	    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
	    "http://schemas.xmlsoap.org/ws/2002/07/secext",
		"http://www.w3.org/2001/XMLSchema-instance"};
	
	/**
	 * These empty-string defaults stay in place when no username token is found, so the getters
	 * return "" rather than null.
	 */
	private String userId ="";
	private String password ="";
	private String passwordType ="";
	private boolean isAuthInfoSupplied = false;

	private final Document document;

	private final Map<String,String> namespaceMap;

	public WebServiceUserTokenAuthExtractor(Document request) {
		this.document = request;
		this.namespaceMap = createNamespaceMap();
		extractInfo();
	}
	
	public WebServiceUserTokenAuthExtractor(String requestXML) { 
		try  {
			// A parse failure is wrapped through LoggedException.wrap with this class's logger and
			// thrown, so no object is built from unreadable XML.
			this.document = createReader().read(new StringReader(requestXML));
		} catch (DocumentException e) {
			throw LoggedException.wrap(logger, "Unexpected DocumentException",e);
		}
		this.namespaceMap = createNamespaceMap();
		extractInfo();
	}

	/**
	 * Create an XML reader that does not resolve external entities.
	 */
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// External general and parameter entities and external DTD loading are turned off; if the
		// parser rejects a feature, only a warning is logged and the reader is still returned.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn("Unable to disable external entities on XML parser", e);
		}
		return reader;
	}
	
	/**
	 * extract the info from the document, and populate it all before returning
	 */
	@SuppressWarnings("unchecked")
	private void extractInfo()  {
		/*
		 * We have to handle the following SOAP namespaces:
		 * 
		 * 		<wsse:Security soap:mustUnderstand="1" xsi:type="xsd:anyType" xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
		 *		<wsse:Security soap:mustUnderstand="1" xsi:type="xsd:anyType" xmlns:wsse="http://www.docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
		 *		<wsse:Security soap:mustUnderstand="1" xsi:type="xsd:anyType" xmlns:wsse="http://schemas.xmlsoap.org/ws/2002/07/secext">
		 *
		 * The "wsse" prefix is mapped to whichever of these matched in createNamespaceMap.
		 */ 
		String userNode = getWsseValue("//wsse:UsernameToken/wsse:Username");

		// A missing or blank username leaves isAuthInfoSupplied false and the user id, password
		// and password type as empty strings.
		isAuthInfoSupplied = StringUtilities.notEmptyOrBlank(userNode);
		if ( isAuthInfoSupplied ) {

			String extractedUserId = getWsseValue("//wsse:UsernameToken/wsse:Username");
			userId = StringUtilities.isBlankOrNull(extractedUserId) ? "" : extractedUserId;

			String extractedPassword = getWsseValue("//wsse:UsernameToken/wsse:Password");
			password = StringUtilities.isBlankOrNull(extractedPassword) ? "" : extractedPassword;

			String extractedPasswordType = getWsseValue("//wsse:UsernameToken/wsse:Password/@Type");
			// When the Type attribute is absent or blank, the password type falls back to
			// "PasswordText".
			passwordType = StringUtilities.isBlankOrNull(extractedPasswordType)? "PasswordText": extractedPasswordType;

		}
	}

	private Map<String,String> createNamespaceMap()  {
		
		Map<String,String> theMap = new HashMap<String,String>();
		
		boolean foundIt = false;
		/*
		 * try each known wsse namespace until one finds a username token
		 */
		for (String ns : WSSE_NAMESPACES) {
			// The same map object is reused, so each pass overwrites the "wsse" entry. For
			// example, if the document uses the second namespace, the first lookup selects nothing
			// and returns null, the second returns non-null, and the loop stops with that
			// namespace mapped.
			theMap.put("wsse",ns);
			String userNode = getWsseValue("//wsse:UsernameToken/wsse:Username",theMap);
			// A Username element with empty text still counts as found, because null means only
			// that no node was selected.
			if ( userNode != null ) {
				foundIt = true;
				break;
			}
		}
		/*
		 * none matched: fall back to the first namespace
		 */
		if ( !foundIt )  {
			// Without this reset, the map would keep the last namespace tried.
			theMap.put("wsse",WSSE_NAMESPACES[0]);
		}
		
		return theMap;
	}
	
	private String getWsseValue(String xpathString)  {
		return getWsseValue(xpathString,namespaceMap);
	}
	
	@SuppressWarnings("unchecked")
	private String getWsseValue(String xpathString, Map<String,String> namespaces)  {
		/*see if it exists first*/
		XPath xpath = new DefaultXPath(xpathString);
		xpath.setNamespaceURIs(namespaces);

        List nodes = xpath.selectNodes( document );
        String value = null;
        // Checking for selected nodes first lets a missing node give null rather than the empty
        // string that an XPath string value yields for an empty node set.
        if ( !nodes.isEmpty() )
        	value = xpath.valueOf(document);
        
		return  value;
	}
	
	public String getPassword() {
		return password;
	}
	public String getPasswordType() {
		return passwordType;
	}
	public String getUserId() {
		return userId;
	}
	public boolean isAuthInfoSupplied() {
		return isAuthInfoSupplied;
	}
	@SuppressWarnings("unchecked")
	public String getSoapNamespace()  {
		// local-name() matches an Envelope root in any namespace, so both SOAP 1.1 and 1.2 roots
		// are found.
		XPath xpath = new DefaultXPath("/*[local-name() = \"Envelope\"]");
		xpath.setNamespaceURIs(namespaceMap);
		
		
		List nodes = xpath.selectNodes( document );
		// This value is returned when the root element is not named Envelope.
		String value = "urn:schemas-xmlsoap-org:envelope"; //assume a valid namespace
        if ( !nodes.isEmpty() ) {
        	Element element = (Element)nodes.get(0);
        	value = element.getNamespaceURI();
        } 
        
		return value;
	}

	public String getWsseNamespace() {
		String value = namespaceMap.get("wsse");
		if ( StringUtilities.isBlankOrNull(value) ) {
			value =  WSSE_NAMESPACES[0];
		}
			
		return namespaceMap.get("wsse");
	}
}
