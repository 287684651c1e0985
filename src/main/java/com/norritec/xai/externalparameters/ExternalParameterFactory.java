package com.norritec.xai.externalparameters;

import com.norritec.shared.common.StringUtilities;
import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.externalparameters.db.CorDaptixDBExtParmsFactory;
import com.norritec.xai.registry.XAI_Registry;
import com.norritec.xai.util.xml.IXMLUtil;
import com.norritec.xai.util.xml.XMLFactory;
import com.norritec.xai.util.xml.XMLParsingException;
import com.norritec.xai.util.xml.XPATHException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Static factory class to build external parameter objects.  The value of using
 * a static factory class is that it allows the List Parameter implementation
 * to be hidden from the external parameter implementation.  In other words, 
 * if more than one implementation of the List parameter is needed, it can be
 * implemented without requiring extensive changes to client code.
 */
public class ExternalParameterFactory {

	/** Source type attribute names */
	private static final String SOURCE_TYPE_PARM_NAME = "type";

	/** If Source is XML, then need URI to get information from */
	private static final String XML_URI_PARM_NAME = "uri";

	/** The database URL */
	private static final String DATABASE_URL_PARM_NAME = "jdbcURL";

	/** The CorDaptix database user */
	private static final String DATABASE_USER_PARM_NAME = "databaseUser";
	
	/** The CorDaptix database user's password */
	private static final String DATABASE_USER_PASSWORD_PARM_NAME = "databaseUserPassword";
	
	/** The CorDaptix database user's encrypted password */
	private static final String DATABASE_ENCRYPTED_USER_PASSWORD_PARM_NAME = "databaseUserPasswordEnc";
	

	/** The CorDaptix user */
	private static final String CORDAPTIX_USER_PARM_NAME = "CorDaptixUser";

	/** The CorDaptix language */
	private static final String CORDAPTIX_USER_LANG_PARM_NAME = "CorDaptixLanguage";

	/** Types of XAI parameter source information */
	private static final String SOURCE_TYPE_ORACLE = "ORACLE";
	private static final String SOURCE_TYPE_DB2 = "DB2";
	private static final String SOURCE_TYPE_MSSQL = "MSSQL";
	private static final String SOURCE_TYPE_XML = "XML";
	private static final String SOURCE_TYPE_CORDAPTIX = "CORDAPTIX";

	/** The find the paramater info Processing Instruction */
	private static final String FIND_XAI_PROCESSING_INSTRUCTION_XPATH = 
		"//processing-instruction('XAI')";

	/** The include processing instruction */
	private static final String INCLUDE_URL_PREFIX = "includeURL=";

	/**
	 * Factory method used to create extenral parameter implementation.
	 */
	public static final IExternalParameters createExternalParameterObject(
			String parametersInfo)
		throws ExternalParametersException
{
		// The parameter document is read and parsed on every call. getParametersInfo always sets
		// "type" upper-cased and rejects unknown types, so exact matches suffice and only XML
		// reaches the registry branch.
		IExternalParameters parmInfo = getParametersInfo(parametersInfo);

		/** Check type of source */
		String sourceType = parmInfo.getParameterValue(SOURCE_TYPE_PARM_NAME);

		IExternalParameters newExtParm = null;

		if(sourceType.equals(SOURCE_TYPE_ORACLE)
				|| sourceType.equals(SOURCE_TYPE_DB2)
				|| sourceType.equals(SOURCE_TYPE_MSSQL)
				|| sourceType.equals(SOURCE_TYPE_CORDAPTIX)) 
		{
			CorDaptixDBExtParmsFactory dbFactory = 
				new CorDaptixDBExtParmsFactory();
				newExtParm = 
					dbFactory.buildExternalParametersObject(
					parmInfo);

		} else { //Otherwise the source is an XAI xml registry
			String registryURI = 
				parmInfo.getParameterValue(XML_URI_PARM_NAME);

			XAI_Registry registry = null;
			try {
				registry = new XAI_Registry(registryURI);
			} catch (XAI_Exception e) {
				//Only the message of the caught exception is passed on.
				throw new ExternalParametersException(e.getMessage());
			}//end try

			newExtParm = new RegistryExtParms(
					registry, 
					XAI_Registry.REGISTRY_ROOT);
		}//end if

		return newExtParm;
	}//createExternalParameterObject (finished)

	/**
	 * Factory method used to create an updatable extenral parameter 
	 * implementation.
	 */
	public static final IUpdatableExternalParameters 
		createUpdatableExternalParameterObject()
{
		// Each call returns a new, empty object.
		return new UpdatableExtParms();
	}//createUpdatableExternalParameterObject (finished)

/**
 * Method used to read the XAI parameter information from the XML document
 * found at the given URI.
 * @param pParametersInfo java.lang.String - URI of the parameter info XML
 */
public static final IExternalParameters getParametersInfo(
	String	pParametersInfo) 
	throws ExternalParametersException
{
	try {
		IXMLUtil xmlUtil = XMLFactory.createXMLUtil();
			
		
		/** Get the actual parameter parameter info*/
		Document parmDoc = xmlUtil.getDomDocumentFromUri(
				pParametersInfo);
						
		//Now search the document and replace all include processing
		//instructions with the included documents
		processInclude(parmDoc, xmlUtil);
		
		/** 
		 * the Map used for pure KEY->VALUE mapping
		 */
		IUpdatableExternalParameters parmInfo =
			createUpdatableExternalParameterObject();

		// Runs after includes are expanded, so elements brought in by an include are found by the
		// child lookups below.
		parmDoc.normalize();
		Element currElement = parmDoc.getDocumentElement();
		// The root element must be named exactly XAIParameterInfo, case-sensitive.
		if(!currElement.getNodeName()
			.equals("XAIParameterInfo") )
{
			throw new ExternalParametersException(
				"Given XML is not XAI parameter info");
		}//end if

		/** check for any parm options */
		currElement = 
			xmlUtil.getChildElement(currElement, "ParmOptions");
		
		if(currElement != null) {
			NamedNodeMap attrList = currElement.getAttributes();
			if(attrList != null) {
				Attr currAttr = null;
				// Each ParmOptions attribute becomes a simple parameter of the same name. A value
				// set later under the same name, such as "type", replaces it.
				for(int i = 0; i < attrList.getLength(); i++) {
					currAttr = (Attr) attrList.item(i);
					parmInfo.setParameter(
						currAttr.getName(),
						currAttr.getValue());
				}//end for
			}//end if
		}//end if
		
		/** Now get the source information */
		currElement = xmlUtil.getChildElement(
			parmDoc.getDocumentElement(), "Source");
		if(currElement == null) {
			throw new ExternalParametersException(
				"Source element not found");
		}//end if

		// Upper-cased so the type matches in any case, and the upper-cased form is what is stored
		// under "type".
		String sourceType = 
			currElement.getAttribute(SOURCE_TYPE_PARM_NAME).toUpperCase();

		/** Process database details */
		if(sourceType.equals(SOURCE_TYPE_ORACLE) 
				|| sourceType.equals(SOURCE_TYPE_DB2) 
				|| sourceType.equals(SOURCE_TYPE_MSSQL))
{
			parmInfo.setParameter(DATABASE_URL_PARM_NAME,
					currElement.getAttribute(DATABASE_URL_PARM_NAME)
					);
			parmInfo.setParameter(DATABASE_USER_PARM_NAME,
					currElement.getAttribute(DATABASE_USER_PARM_NAME)
			);
			parmInfo.setParameter(DATABASE_USER_PASSWORD_PARM_NAME,
					currElement.getAttribute(DATABASE_USER_PASSWORD_PARM_NAME)
			);
			parmInfo.setParameter(DATABASE_ENCRYPTED_USER_PASSWORD_PARM_NAME,
					currElement.getAttribute(DATABASE_ENCRYPTED_USER_PASSWORD_PARM_NAME)
			);
		/** Process XML registry details */
		} else if(sourceType.equals(SOURCE_TYPE_XML)) {
			parmInfo.setParameter(XML_URI_PARM_NAME,
				currElement.getAttribute(XML_URI_PARM_NAME));
		/** Get CorDaptix details */
		} else if(sourceType.equals(SOURCE_TYPE_CORDAPTIX)) {
			parmInfo.setParameter(CORDAPTIX_USER_PARM_NAME,
				currElement.getAttribute(CORDAPTIX_USER_PARM_NAME));
			parmInfo.setParameter(CORDAPTIX_USER_LANG_PARM_NAME,
				currElement.getAttribute(CORDAPTIX_USER_LANG_PARM_NAME));
		/** If the source is not one the ones listed above, then dump out
		 * a general message.
		 */
		} else {
		    // The message shows the attribute as written, not upper-cased.
		    throw new ExternalParametersException("Source type \"" 
				+ currElement.getAttribute(SOURCE_TYPE_PARM_NAME)
				+ "\" is unknown");
		
		}//end if

		// Set after the Source attributes, so it overrides a ParmOptions attribute named "type".
		parmInfo.setParameter(SOURCE_TYPE_PARM_NAME, sourceType);

		/** Now parameter information */
		currElement = xmlUtil.getChildElement(
			parmDoc.getDocumentElement(),
			"ParameterVariables");
		if(currElement != null) {
			// Only direct ParameterVariable children with a non-blank name are kept. Each becomes
			// a list item with that name as id and its value under "value".
			Node currNode = currElement.getFirstChild();
			while(currNode != null) {
				if(	(currNode.getNodeType() == Node.ELEMENT_NODE) 
						&& (currNode.getNodeName().equals("ParameterVariable") )
				) {
					/** Now create a map of simple parameters */
					String name = ((Element)currNode).
						getAttribute("name");
					String value = ((Element)currNode).
						getAttribute("value");
					if(!StringUtilities.isBlankOrNull(name)) {
						IUpdatableExternalParameters currParm =
							createUpdatableExternalParameterObject();
						currParm.setId(name);
						currParm.setParameter("value", value);
						parmInfo.setListItem(
								"ParameterVariables", name, currParm);
					}//end if
				}//end if
				currNode = currNode.getNextSibling();
			}//end while
		}//end if

		/** Now get static parameter information */
		Element adHocParmRoot = xmlUtil.getChildElement(
			parmDoc.getDocumentElement(), "AdHocParameters");
			
		/**
		 * Also accept the misspelled "AddHocParameters" element.
		 */ 
		if (adHocParmRoot == null){
			adHocParmRoot = xmlUtil.getChildElement(
					parmDoc.getDocumentElement(), "AddHocParameters");
		}
		
		/** if ad hoc parameters */
		if(adHocParmRoot != null) {
			// Each call reads one list element under the ad hoc root and stores its items under
			// the same list name, keyed by their "name" attribute.
			setAdHocParametersInfo(
				xmlUtil, 
				parmInfo, 
				adHocParmRoot,
				"Options",
				"Option",
				"name"
			);
			
			setAdHocParametersInfo(
				xmlUtil, 
				parmInfo,
				adHocParmRoot,
				"JNDIServers",
				"JNDIServer",
				"name"
			);

			setAdHocParametersInfo(
				xmlUtil, 
				parmInfo, 
				adHocParmRoot,
				"Senders",
				"Sender",
				"name"
			);
			setAdHocParametersInfo(
				xmlUtil, 
				parmInfo, 
				adHocParmRoot,
				"Receivers",
				"Receiver",
				"name"
			);

			setAdHocParametersInfo(
				xmlUtil, 
				parmInfo,
				adHocParmRoot,
				"JDBCConnections",
				"JDBCConnection",
				"name"
			);

			setAdHocParametersInfo(
					xmlUtil, 
					parmInfo,
					adHocParmRoot,
					"Adapters",
					"Adapter",
					"name"
				);
		}//end if
		return parmInfo;
} catch (XMLParsingException e) {
		// Only the parser's message is passed on.
		throw new ExternalParametersException(e.getMessage());
	}//end try
}//getParametersInfo

	/**
	 * This method merges the parameters from a list of ExtenralParameter
	 * objects.
	 */
	public static final IExternalParameters mergeParameters(
		String pParmId, IExternalParameters [] pExtparmList)
	{
		// Null entries in pExtparmList are skipped, and earlier entries win on conflicts.
		return new ExtParmMerger(pParmId, pExtparmList);
	}//mergeParameters()

	/**
	 * This method merges the parameters from two different ExtenralParameter
	 * objects.
	 */
	public static final IExternalParameters mergeParameters(
		String pParmId,
		IExternalParameters pExtparm1, IExternalParameters pExtparm2)
	{
		IExternalParameters [] parmList = new IExternalParameters[2];
		parmList[0] = pExtparm1;
		parmList[1] = pExtparm2;
		// pExtparm1 wins over pExtparm2, and either may be null.
		return new ExtParmMerger(pParmId, parmList);
	}//mergeParameters()

	/**
	 * This method merges the parameters from three different ExtenralParameter
	 * objects.
	 */
	public static final IExternalParameters mergeParameters(
		String pParmId, 
		IExternalParameters pExtparm1, IExternalParameters pExtparm2,
		IExternalParameters pExtparm3)
	{
		IExternalParameters [] parmList = new IExternalParameters[3];
		parmList[0] = pExtparm1;
		parmList[1] = pExtparm2;
		parmList[2] = pExtparm3;
		return new ExtParmMerger(pParmId, parmList);
	}//mergeParameters()

	/**
	 * Get given ad hoc parameter information and set into given parameter
	 * information updateable parameters object.
	 * @param pXMLUtil
	 * @param pParmInfo
	 * @param pAdHocParmRoot
	 * @param pListName
	 * @param pElementName
	 * @param pIdAttrName
	 */
	private static final void setAdHocParametersInfo(
		IXMLUtil pXMLUtil, IUpdatableExternalParameters pParmInfo,
		Element pAdHocParmRoot, String pListName,
		String pElementName, String pIdAttrName)
	{
		/** First get the element list */
		Element currElement =
			pXMLUtil.getChildElement(pAdHocParmRoot, pListName);
		// Items with a blank id attribute are skipped. Every attribute, the id included, becomes a
		// parameter of the item.
		if(currElement != null) {
			Node currNode = currElement.getFirstChild();
			while(currNode != null) {
				if( 	(currNode.getNodeType() == Node.ELEMENT_NODE) 
						&& (currNode.getNodeName().equals(pElementName) )
						) {
					/** Now create a map of simple parameters */
					String name = ((Element)currNode).
						getAttribute(pIdAttrName);
					if(!StringUtilities.isBlankOrNull(name)) {
						IUpdatableExternalParameters currParm =
							createUpdatableExternalParameterObject();
						currParm.setId(name);
						//Get all attributes for node
						NamedNodeMap attrList = currNode.getAttributes();
						if(attrList != null) {
							Attr currAttr = null;
							for(int i = 0; i < attrList.getLength(); i++) {
								currAttr = (Attr) attrList.item(i);
								currParm.setParameter(
									currAttr.getName(),
									currAttr.getValue());
							}//end for
						}//end if
						pParmInfo.setListItem(pListName, name, currParm);
						
						//Now handle any external elements that are 
						//children of this element
						if (pListName.equals("Adapters")) {
							setAdHocParametersInfo(
								pXMLUtil, 
								currParm,
								(Element)currNode,
								"LDAPEntries",
								"LDAPEntry",
								"name"
							);
						} else if (pListName.equals("LDAPEntries")) {
							setAdHocParametersInfo(
								pXMLUtil, 
								currParm,
								(Element)currNode,
								"LDAPCDXAttrMappings",
								"LDAPCDXAttrMapping",
								"cdxName"
							);
							setAdHocParametersInfo(
								pXMLUtil, 
								currParm,
								(Element)currNode,
								"LDAPEntryLinks",
								"LDAPEntryLink",
								"linkedToLDAPEntity"
							);							
						}//end if
					}//end if
				}//end if
				currNode = currNode.getNextSibling();
			}//end while
		}//end if
	}//setAdHocParametersInfo()

	/**
	 * This method processes the given XML document for include instructions--
	 * XAI processing instructions whose data starts with includeURL=--and
	 * replaces each include instruction with the document found at includeURL.
	 *
	 * @param pDoc org.w3c.dom.Document - The Document in which processing instructions
	 *		are to be replaced with their included information.
	 * @param pXMLUtil - The XML utility used to read the included documents.
	 */
	private static void processInclude(Document pDoc, IXMLUtil pXMLUtil) {
		String value = null;
		ProcessingInstruction currIncludeNode = null;
		NodeList includeNodeList = 
			null;
		// A failed XPath query is only printed. The document keeps its include instructions, and
		// no exception reaches the caller.
		try {
			includeNodeList = pXMLUtil.selectNodeList(
					pDoc,
					FIND_XAI_PROCESSING_INSTRUCTION_XPATH);
		} catch (XPATHException e) {
			System.out.println(
				"Error while processing XAI's parameter info include instructions."
				+ "No file will be included. Error is "
				+ e.getMessage()
			);
			e.printStackTrace();
			return;
		}//end try

		/** If we got back a valid node list, then process it */
		for(int i = 0; i < includeNodeList.getLength(); i++) {
			currIncludeNode = 
				(ProcessingInstruction)includeNodeList.item(i);
			value = currIncludeNode.getData();
			// Only XAI instructions whose data starts exactly with includeURL= are replaced;
			// others stay in the document.
			if(value.startsWith(INCLUDE_URL_PREFIX)) {
				value = value.substring(INCLUDE_URL_PREFIX.length());
			} else {
				value = null;
			}//end if
			
			if(value != null) {
				try {
					//If there is at least a 4 character length and the string
					//begins with a quote, then manually take the quotes out in
					//case the XML parser doesn't.
					if(	value.length() > 3
						&&  ( (value.charAt(0) == '"') | (value.charAt(0) == '\'') )
					) {
						// Example: data includeURL="a.xml" leaves a quoted "a.xml", trimmed here
						// to a.xml. Only the first character is checked; the last one is dropped
						// regardless.
						value = value.substring(1, value.length() - 1);
					}//end if
						
					Document incDoc = 
							pXMLUtil.getDomDocumentFromUri(value);
						
					DocumentFragment docFrag = 
						incDoc.createDocumentFragment();
					// The included root is moved into a fragment and deep-copied into pDoc with
					// importNode, since nodes of another document cannot be inserted directly.
					docFrag.appendChild(incDoc.getDocumentElement());
					Node incNode = pDoc.importNode(docFrag, true);
				
					Node parentNode = currIncludeNode.getParentNode();
					// The included root element takes the place of the instruction at the same
					// position.
					parentNode.replaceChild(incNode, currIncludeNode);
				} catch(XMLParsingException e) {
					// A failed include is only printed. The instruction stays, and the remaining
					// includes are still processed.
					System.out.println(
						"Error while processing XAI's parameter info include instruction"
						+ "with includeURL="
						+ value
						+ " . File will not be included. Error is "
						+ e.getMessage()
					);
					e.printStackTrace();
				}//end try
			}//end if
		}//end for
	}//processInclude()

}//end class
