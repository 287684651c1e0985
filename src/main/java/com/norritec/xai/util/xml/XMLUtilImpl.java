package com.norritec.xai.util.xml;

import com.norritec.xai.util.xml.xsl.IXSLUtil;
import com.norritec.xai.util.xml.xsl.XSLFactory;
import com.norritec.xai.util.xml.xsl.XSLUtilException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/*------------------------------- XMLUtil ------------------------------
 //
 //  Class Name:     XMLUtil
 //
 //  Description:    This class is used to perform different XML related
 //                  conversions , parsing etc.
 //
 //-------------------------------------------------------------------------------*/
class XMLUtilImpl implements IXMLUtil {

    /* This is used to store the reference to the XSL Util instance */
    private IXSLUtil oXSLUtil = null;

    /* This is used to store a thread local DocumentBuilderFactory which we use per thread */
    private ThreadLocal<DocumentBuilderFactory> oDocumentBuilderFactoryHolder = new ThreadLocal<DocumentBuilderFactory>();

    /* This little private method actually does the recursing to convert the DOM into a string */
    private static void convertDOMNodeToStringBuffer(Node pNode, StringBuffer pStrBuf) {
        // Rebuilds markup by hand. Nodes outside the switch, such as comments and CDATA sections,
        // produce no output.
        switch (pNode.getNodeType()) {
        case Node.DOCUMENT_FRAGMENT_NODE:
            for (Node currNode = pNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling()) {
                convertDOMNodeToStringBuffer(currNode, pStrBuf);
            }
            break;
        case Node.DOCUMENT_NODE:
            // Only the document element is written. Nodes beside the root, such as a top-level
            // processing instruction, are left out.
            convertDOMNodeToStringBuffer(((Document) pNode).getDocumentElement(), pStrBuf);
            break;
        case Node.ELEMENT_NODE:
            // A space always follows the element name and each attribute. <a x="1"/> becomes <a
            // x="1" ></a>, and <b/> becomes <b ></b>.
            pStrBuf.append('<').append(pNode.getNodeName()).append(' ');
            NamedNodeMap attrList = pNode.getAttributes();
            for (int i = 0; i < attrList.getLength(); i++) {
                Attr currAttr = (Attr) attrList.item(i);
                pStrBuf.append(currAttr.getName()).append("=\"")
                        .append(XMLUtilSupport.convertXMLSpecialCharacters(currAttr.getValue())).append("\" ");
            }
            pStrBuf.append('>');
            for (Node currNode = pNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling()) {
                convertDOMNodeToStringBuffer(currNode, pStrBuf);
            }
            pStrBuf.append("</").append(pNode.getNodeName()).append('>');
            break;
        case Node.TEXT_NODE:
            pStrBuf.append(XMLUtilSupport.convertXMLSpecialCharacters(((Text) pNode).getData()));
            break;
        case Node.PROCESSING_INSTRUCTION_NODE: {
            pStrBuf.append("<?").append(((ProcessingInstruction) pNode).getTarget()).append(' ')
                    .append(((ProcessingInstruction) pNode).getData()).append(" ?>\n");
        }
        // A processing instruction falls through to here, which adds nothing more after its text.
        default:
            // Unknown node types are ignored
        }
    }

    /* This converts XML special characters to their xml character equivalents */
    public String convertXMLSpecialCharacters(String pStr) {
        return XMLUtilSupport.convertXMLSpecialCharacters(pStr);
    }

    /* Looks up a named child element of the given node */
    public Element getChildElement(Node pParentNode, String pElementName) {
        return XMLUtilSupport.getChildElement(pParentNode, pElementName);
    }

    /* This returns the name space of the element */
    public String getElementNameSpace(Element pElement) {
        return XMLUtilSupport.getElementNameSpace(pElement);

    }

    /**
     * This private method returns a documentbuilder for building a dom
     * Document
     * 
     */
    private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder docBuilder = null;
        try {
            // DocumentBuilderFactory is not guaranteed thread-safe. Each thread gets its own
            // factory, configured once, and every call gets a new builder.
            DocumentBuilderFactory docBuilderFactory = oDocumentBuilderFactoryHolder.get();
            if (docBuilderFactory == null) {
                docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setNamespaceAware(true);
                // Do not resolve external entities
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Turning these features off keeps the parser from fetching external entity
                // content referenced by the input.
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                oDocumentBuilderFactoryHolder.set(docBuilderFactory);
            }
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw e;
        }

        return docBuilder;
    }

    /* Method used to parse and convert the XML string to a DOM Document object */
    public Document getDomDocumentFromString(String pXML) throws XMLParsingException {
        Document domDoc = null;
        try {
            // Get a DOM Doc builder so we can parse this XML and get a DOM Doc
            // Parse the XML and get a reference to the Document Root (ie. Doc Element)
            StringReader xmlStringReader = new StringReader(pXML);
            InputSource xmlInputSource = new InputSource(xmlStringReader);
            // A null pXML fails when the StringReader is created. Like any parse error, it comes
            // back as XMLParsingException carrying only the cause's text.
            domDoc = getDocumentBuilder().parse(xmlInputSource);
        } catch (Exception e) {
            throw new XMLParsingException(e.toString());
        }
        return domDoc;
    }

    /* Method used to parse and convert the content from the XML URI entered to a DOM Document Object. */
    public Document getDomDocumentFromUri(String pUri) throws XMLParsingException {
        Document domDoc = null;
        try {
            // Get a DOM Doc builder so we can parse this XML and get a DOM Doc
            // Parse the XML and get a reference to the Document Root (ie. Doc Element)
            domDoc = getDocumentBuilder().parse(pUri);
        } catch (Exception e) {
            throw new XMLParsingException(e.toString());
        }
        return domDoc;
    }

    /* This converts a DOM formatted XML tree back into a string */
    public String getXMLDOMTreeAsString(Node pRootNode) {
        if (pRootNode != null) {
            // The number is only a starting capacity. The buffer grows as needed.
            StringBuffer result = new StringBuffer(1972);
            convertDOMNodeToStringBuffer(pRootNode, result);
            return result.toString();
        } else {
            // A null root gives an empty string, not an exception.
            return "";
        }
    }

    /* Gets the XSLUtil object */
    public IXSLUtil getXSLUtil() throws XSLUtilException {
        // Created on first use and reused by later calls on this instance.
        if (oXSLUtil == null) {
            oXSLUtil = XSLFactory.createXSLUtil();
        }

        return oXSLUtil;
    }

    /* This method runs a particular XPATH expression against a Node, and returns the resulting Node List */
    public NodeList selectNodeList(Node pContextNode, String pXPATHExpression) throws XPATHException {
        // A new factory and XPath are made on every call, so no XPath object is shared between
        // threads.
        XPathFactory factory = XPathFactory.newInstance();

        XPath path = factory.newXPath();

        NodeList nodeList = null;
        try {
            XPathExpression expression = path.compile(pXPATHExpression);

            // The expression is compiled on every call. A syntax error and an evaluation error
            // both surface as XPATHException.
            nodeList = (NodeList) expression.evaluate(pContextNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XPATHException(e.toString());
        }
        return nodeList;
    }

}
