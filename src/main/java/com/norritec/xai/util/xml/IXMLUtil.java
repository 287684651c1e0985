package com.norritec.xai.util.xml;

import com.norritec.xai.util.xml.xsl.IXSLUtil;
import com.norritec.xai.util.xml.xsl.XSLUtilException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*------------------------------- XMLUtil ------------------------------
//
//  Interface Name: IXMLUtil
//
//  Description:    This is the Public Interface for the XMLUtil helper class
//-------------------------------------------------------------------------------*/
public interface IXMLUtil {

    /* This converts XML special characters to their xml character equivalents */
    String convertXMLSpecialCharacters(String pStr);

    /* Looks up a named child element of the given node */
    Element getChildElement(Node pParentNode, String pElementName);

    /* Method used to parse and convert the XML string to a DOM Document object */
    Document getDomDocumentFromString(String pXML) throws XMLParsingException;

    /* Method used to parse and convert the content from the XML URI entered to a DOM Document Object. */
    Document getDomDocumentFromUri(String pUri) throws XMLParsingException;

    /* This returns the name space of the element */
    String getElementNameSpace(Element pElement);

    /* This converts a DOM formatted XML tree back into a string */
    String getXMLDOMTreeAsString(Node pRootNode);

    /* Gets the XSLUtil object */
    IXSLUtil getXSLUtil() throws XSLUtilException;

    /* This method runs a particular XPATH expression against a Node, and returns the resulting Node List */
    NodeList selectNodeList(Node pContextNode, String pXPATHExpression) throws XPATHException;

}
