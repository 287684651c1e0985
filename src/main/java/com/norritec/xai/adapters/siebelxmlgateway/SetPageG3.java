/*
 * Builds an XML request from flat request field values, shaped by a request schema, sends it
 * through RequestServerUtil, and turns the XML response into Siebel-style query result rows. query
 * first calls buildRequestXML, which records each schema field name it visits in oSchemaFields,
 * then rejects any request field missing from that list, executes the request and checks the
 * response for a faultstring. mapResponseXML then indexes the response into oResponseMap under
 * dotted path keys, and buildSiebelResponse reads each page-body row's fields back out of that
 * map. The instance fields are reset by every query call, so concurrent calls on one instance
 * would overwrite each other's state.
 */
package com.norritec.xai.adapters.siebelxmlgateway;

import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.util.xml.IXMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SetPageG3 implements SetService {

    // members
    private HashMap oRequestFields;

    /**
     * Maps dotted path keys such as Svc.Row_1.id to the response element or attribute node at that
     * path; filled by mapResponseXML and read by buildSiebelResponse.
     */
    private HashMap oResponseMap;

    // constant values
    private static final int TYPE_UNKNWON = 0;

    private static final int TYPE_PAGE = 1;

    private static final int TYPE_PAGE_HEADER = 2;

    private static final int TYPE_PAGE_BODY = 3;

    private static final int TYPE_ROW = 4;

    private static final int TYPE_LIST = 5;

    private static final int TYPE_LIST_HEADER = 6;

    private static final int TYPE_LIST_BODY = 7;

    private static final int TYPE_SEARCH_HEADER = 8;

    private static final int TYPE_SEARCH_LIST = 9;

    /**
     * Data kinds start here, so values 10 to 16 come from the dataType attribute instead of
     * internalElementType.
     */
    private static final int FIRST_BASIC_TYPE = 10;

    private static final int TYPE_STRING = 10;

    private static final int TYPE_BIG_DECIMAL = 11;

    private static final int TYPE_BIG_INTEGER = 12;

    private static final int TYPE_BOOLEAN = 13;

    private static final int TYPE_DATE = 14;

    private static final int TYPE_TIME = 15;

    private static final int TYPE_DATE_TIME = 16;

    private String oQualifier;

    /**
     * Names of each attribute and text-only element buildRequestXML visited, whether or not a
     * value was supplied; query uses it to reject request fields the schema does not expose.
     */
    private Vector oSchemaFields;

    /**
     * True until buildRequestXML opens its first non-text element, so the date format attributes
     * land only on the outermost element; query sets it back to true before each build.
     */
    private boolean oFirstCallToBuild;

    /**
     * Attributes naming the date, date-time and time formats; the leading and trailing spaces keep
     * them apart from the tag name and from any attribute appended next.
     */
    private static final String TAG_FORMAT_STRING =

    " dateTagFormat='SiebelDate'"

    + " dateTimeTagFormat='SiebelDateTime'"

    + " timeTagFormat='SiebelTime' ";

    /**
     * Builds the request XML for the given schema node and its children.
     */
    private String buildRequestXML(ISchemaNode cNode, IXMLUtil pXMLUtil) {

        // Recursive: each call returns only the fragment for cNode, which the caller appends to
        // its own buffer.
        StringBuffer xmlRequest = new StringBuffer(1024);

        // get cNodes maxOccurs
        String cnums = "";

        boolean isArray = false;

        int cnum;

        Integer cocc = new Integer(0);

        cnums = cNode.getAttributeValue("size");

        // test if cNode is an array
        if (cnums != null && !cnums.equals("")) {

            cnum = Integer.parseInt(cnums);

            cocc = new Integer(0);

            isArray = true;

        } else {

            cnum = 1;

        }

        // if cNode is not an array or maxOccurs set to 0 --> maxOccurs equals
        // to 1
        if (cnum == 0) {

            cnum = 1;

        }

        boolean attributeFound = false;

        boolean elementFound = false;

        // treat cNode as array
        if (isArray) {

            cocc = new Integer(cocc.intValue() + 1);

        }

        // build XML Request
        if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            // An attribute yields a leading space and name="value", or nothing when the request
            // has no value for it; its name is added to oSchemaFields either way.
            String fieldValue;

            oSchemaFields.add(cNode.getName());

            // get request fields from xai
            fieldValue = (String) oRequestFields.get(cNode.getName());

            if (fieldValue != null) {

                xmlRequest.append(' ').append(cNode.getName()).append('=')

                .append('"')

                .append(pXMLUtil.convertXMLSpecialCharacters(fieldValue))

                .append('"');

            }

        } else {

            // test if cNode is a text only XML Element

            if (cNode.getAttributeValue("@contentType") // xai:element
                    // contentType
                    .equals("textOnly")) {

                // A text-only element becomes <name>value</name> with the value escaped, and is
                // likewise recorded even when no value is supplied.
                oSchemaFields.add(cNode.getName());

                String fieldValue;

                // get request field from xai
                fieldValue = (String) oRequestFields.get(cNode.getName());

                if (fieldValue != null) {

                    xmlRequest.append('<').append(cNode.getName()).append('>')

                    .append(
                                    pXMLUtil
                                            .convertXMLSpecialCharacters(fieldValue))

                            .append("</").append(cNode.getName()).append('>');

                }

            } else {

                // open the cNode tag
                xmlRequest.append('<').append(cNode.getName());

                // Only the first non-text element written in a build gets TAG_FORMAT_STRING, e.g.
                // <Svc dateTagFormat='SiebelDate' ...>.
                if (oFirstCallToBuild) {

                    xmlRequest.append(TAG_FORMAT_STRING);

                    oFirstCallToBuild = false;

                }

                // Children are visited in schema order up to, but not including, the first child
                // whose internalElementType is pageBody; that child and its later siblings are
                // left out of the request, so their field names never reach oSchemaFields.
                boolean firstElement = true;

                // loop through children and call the method for each child of
                // cNode
                for (ISchemaNode pNode = cNode.getFirstChild(); pNode != null

                && !pNode.getAttributeValue("internalElementType").equals(
                                        "pageBody"); pNode = pNode
                        .getNextSibling()) {

                    if (pNode.getNodeType() == Node.ATTRIBUTE_NODE) {

                        attributeFound = true;

                    } else {

                        // The start tag is closed just before the first element child, so
                        // attribute children listed ahead of it are written inside the tag.
                        if (firstElement) {

                            xmlRequest.append('>');

                            firstElement = false;

                        }

                        elementFound = true;

                    }

                    xmlRequest.append(buildRequestXML(pNode, pXMLUtil));

                }

                // With no element children the start tag is still open here, so it is closed
                // before the end tag, giving e.g. <Svc id="7"></Svc>.
                if (!elementFound) {

                    xmlRequest.append('>');

                } // end if

                // close cNode tag
                xmlRequest.append("</").append(cNode.getName()).append('>');

            }

        }

        // For an outermost Svc with attribute child id and text-only child Name and fields {id=7,
        // Name=Ann}, the result is <Svc, the format attributes, id="7">, then
        // <Name>Ann</Name></Svc>, with values escaped.
        return xmlRequest.toString();

    }

    /**
     * Appends one <value field="..."> line for each child of pNode that is an attribute, or a
     * text-only element. Each value is looked up under pCurrQualifier plus the child name.
     */
    private void buildSiebelResponse(ISchemaNode pNode,
            String pCurrQualifier, StringBuffer pResult, IXMLUtil pXMLUtil) {

        ISchemaNode pChildNode;

        String fieldValue;

        // Only direct children of pNode are read, and element-only children are skipped.
        for (pChildNode = pNode.getFirstChild(); pChildNode != null; pChildNode = pChildNode
                .getNextSibling()) {

            // The lookup key is the row qualifier plus the field name, e.g. qualifier X_1. and
            // field id give X_1.id, the key mapResponseXML stored for that row's id attribute.
            if (pChildNode.getNodeType() == Node.ATTRIBUTE_NODE ||

            pChildNode.getAttributeValue("@contentType").equals("textOnly")) {

                // get fieldValue from the hashtable
                fieldValue = getFieldValueFromXML(pChildNode, (Node) oResponseMap
                        .get(pCurrQualifier + pChildNode.getName()));

                // if no response was returned set fieldValue to an empty string
                if (fieldValue == null) {

                    // A field missing from the response still yields an empty value entry, so
                    // every row lists the same fields.
                    fieldValue = "";

                } else {

                    // convert special characters in xml Text
                    fieldValue = pXMLUtil.convertXMLSpecialCharacters(fieldValue);

                }

                // Boolean fields are rewritten to Y or N; any other text, including the empty
                // string for a missing value, passes through unchanged.
                if (getNodeInternalType(pChildNode) == TYPE_BOOLEAN) {

                    if (fieldValue.equals("true")) {

                        fieldValue = "Y";

                    } else

                    if (fieldValue.equals("false")) {

                        fieldValue = "N";

                    }

                }

                /*

                 * XML Response scheme:<value

                 * field="ElemName">fieldValue</value>

                 */

                pResult

                        .append("<value field=\"").append(

                                pChildNode.getName())

                        .append("\">").append(fieldValue)

                        .append("</value>\n");

            }

        }

    }

    /**
     * Returns null when there is no response node or when the field is an element-only element. A
     * text-only element gives the text of its element, and an attribute gives its value.
     */
    private String getFieldValueFromXML(ISchemaNode pFieldNode,
            Node pResponseNode) {

        String FieldValue = "";

        if (pResponseNode == null) {

            return null;

        }

        // An ELEMENT_NODE schema field reads the element's full text content; any other schema
        // node kind is treated as an attribute and the response node is cast to Attr.
        if (pFieldNode.getNodeType() == Node.ELEMENT_NODE) { // Element type

            if (pFieldNode.getAttributeValue("@contentType").equals("eltOnly")) {

                FieldValue = null;

            } else {

                FieldValue = pResponseNode.getTextContent();

            }

        } else { // Attribute type

            FieldValue = ((Attr) pResponseNode).getValue();

        }

        return FieldValue;

    }

    /**
     * Depth-first, pre-order search below pCurrElement for the first node whose
     * getNodeInternalType equals pInternalType; a child's subtree is searched before its next
     * sibling. pDepthLimit 1 checks only direct children and each recursion lowers it by one, so
     * 10 reaches ten levels down. Returns null when nothing matches.
     */
    private ISchemaNode getFirstNodeOfInternalType(int pInternalType,
            ISchemaNode pCurrElement, int pDepthLimit) {

        ISchemaNode WantedElement = null;

        ISchemaNode ChildNode;

        for (ChildNode = pCurrElement.getFirstChild(); (ChildNode != null)
                && (WantedElement == null); ChildNode = ChildNode
                .getNextSibling()) {

            if (getNodeInternalType(ChildNode) == pInternalType) {

                WantedElement = ChildNode;

            } else if (pDepthLimit > 1) {

                WantedElement = getFirstNodeOfInternalType(pInternalType,

                ChildNode, pDepthLimit - 1);

            }

        }

        return WantedElement;

    }

    /**
     * Unbounded depth-first search of DOM child nodes, which do not include attributes, for the
     * first node below pCurrElement in document order named pName; pCurrElement itself is not
     * tested, and null means no match.
     */
    private Node getNodeByName(Node pCurrElement, String pName) {

        Node WantedElement = null;

        Node ChildNode;

        for (ChildNode = pCurrElement.getFirstChild(); (ChildNode != null)
                && (WantedElement == null); ChildNode = ChildNode
                .getNextSibling()) {

            if (ChildNode.getNodeName().equals(pName)) {

                WantedElement = ChildNode;

            } else {

                WantedElement = getNodeByName(ChildNode, pName);

            }

        }

        return WantedElement;

    }

    /**
     * Classifies a schema node: an internalElementType longer than one character selects a
     * structural kind, otherwise the dataType attribute selects a value kind such as TYPE_BOOLEAN;
     * unmatched names give TYPE_UNKNWON.
     */
    private static int getNodeInternalType(ISchemaNode pElementNode) {

        String InternalTypeName = pElementNode

        .getAttributeValue("internalElementType");

        int InternalType;

        // Length, not emptiness, picks the branch, so a one-character internalElementType is also
        // treated as a data field.
        if (InternalTypeName.length() > 1) { // Internal Element Name

            if (InternalTypeName.equals("list")) {

                InternalType = TYPE_LIST;

            } else if (InternalTypeName.equals("listHeader")) {

                InternalType = TYPE_LIST_HEADER;

            } else if (InternalTypeName.equals("listBody")) {

                InternalType = TYPE_LIST_BODY;

            } else if (InternalTypeName.equals("row")) {

                InternalType = TYPE_ROW;

            } else if (InternalTypeName.equals("searchHeader")) {

                InternalType = TYPE_SEARCH_HEADER;

            } else if (InternalTypeName.equals("search")) {

                InternalType = TYPE_SEARCH_LIST;

            } else if (InternalTypeName.equals("pageHeader")) {

                InternalType = TYPE_PAGE_HEADER;

            } else if (InternalTypeName.equals("pageBody")) {

                InternalType = TYPE_PAGE_BODY;

            } else if (InternalTypeName.equals("page")) {

                InternalType = TYPE_PAGE;

            } else {

                InternalType = TYPE_UNKNWON;

            }

        } else { // dataType

            InternalTypeName = pElementNode.getAttributeValue("dataType");

            if (InternalTypeName.equals("string")) {

                InternalType = TYPE_STRING;

            } else if (InternalTypeName.equals("bigInteger")) {

                InternalType = TYPE_BIG_INTEGER;

            } else if (InternalTypeName.equals("boolean")) {

                InternalType = TYPE_BOOLEAN;

            } else if (InternalTypeName.equals("date")) {

                InternalType = TYPE_DATE;

            } else if (InternalTypeName.equals("bigDecimal")) {

                InternalType = TYPE_BIG_DECIMAL;

            } else if (InternalTypeName.equals("time")) {

                InternalType = TYPE_TIME;

            } else if (InternalTypeName.equals("dateTime")) {

                InternalType = TYPE_DATE_TIME;

            } else {

                InternalType = TYPE_UNKNWON;

            }

        }

        return InternalType;

    }

    /**
     * Counts every element named pNodeName anywhere below the document root, at any depth, and
     * query treats each one as a row.
     */
    private int getNumberOfRecords(Document pDoc, String pNodeName) {

        int NbrOfRecords = 0;

        Element Root = pDoc.getDocumentElement();

        NodeList list = Root.getElementsByTagName(pNodeName);

        NbrOfRecords = list.getLength();

        return NbrOfRecords;

    }

    /**
     * Collects the names of the field children of the page header and page
     * body of the request and response schemas.
     */
    public Vector init(Node pRequestXML, ISchemaNode pRequestSchemaRoot,
            ISchemaNode pResponseSchemaRoot, String pServiceName)
            throws SiebelException {

        // Names are returned in this order: request header, request body, response header,
        // response body, each name at most once because contains() is checked before every add.
        Vector listNodes = new Vector();

        ISchemaNode pageHeaderElement;

        ISchemaNode pageBodyElement;

        ISchemaNode ChildNode;

        /*

         * Get pageHeader and pageBody from request schema and get header and
         * body childs names

         */

        pageHeaderElement = getFirstNodeOfInternalType(TYPE_PAGE_HEADER,
                pRequestSchemaRoot, 10);

        // Both lookups search at most ten levels below the schema root; a missing header or body
        // is skipped.
        pageBodyElement = getFirstNodeOfInternalType(TYPE_PAGE_BODY,
                pRequestSchemaRoot, 10);

        // Process pageHeader
        if (pageHeaderElement != null) {

            for (ChildNode = pageHeaderElement.getFirstChild(); ChildNode != null; ChildNode = ChildNode
                    .getNextSibling()) {

                // A child counts as a field when it is a text-only element or an attribute;
                // children marked pageHeader or pageBody are excluded by the inner check.
                if (!listNodes.contains(ChildNode.getName())

                && (((ChildNode.getNodeType() == Node.ELEMENT_NODE) && (ChildNode
                        .getAttributeValue("@contentType").equals("textOnly"))) ||

                (ChildNode.getNodeType() == Node.ATTRIBUTE_NODE))) { // Attribute type

                    String nodeInternalType = ChildNode

                    .getAttributeValue("internalElementType");

                    if ((!nodeInternalType.equals("pageHeader"))

                    && (!nodeInternalType.equals("pageBody"))) {

                        listNodes.add(ChildNode.getName());

                    }

                }

            }

        }

        // Process pageBody
        if (pageBodyElement != null) {

            for (ChildNode = pageBodyElement.getFirstChild(); ChildNode != null; ChildNode = ChildNode
                    .getNextSibling()) {

                if (!listNodes.contains(ChildNode.getName())

                && (((ChildNode.getNodeType() == Node.ELEMENT_NODE) && (ChildNode
                        .getAttributeValue("@contentType").equals("textOnly"))) ||

                (ChildNode.getNodeType() == Node.ATTRIBUTE_NODE))) { // Attribute type

                    String nodeInternalType = ChildNode

                    .getAttributeValue("internalElementType");

                    if ((!nodeInternalType.equals("pageHeader"))

                    && (!nodeInternalType.equals("pageBody"))) {

                        listNodes.add(ChildNode.getName());

                    }

                }

            }

        }

        /*

         * Get pageHeader and pageBody from response schema and get header and
         * body childs names

         */

        pageHeaderElement = getFirstNodeOfInternalType(TYPE_PAGE_HEADER,
                pResponseSchemaRoot, 10);

        pageBodyElement = getFirstNodeOfInternalType(TYPE_PAGE_BODY,
                pResponseSchemaRoot, 10);

        // Process pageHeader
        if (pageHeaderElement != null) {

            for (ChildNode = pageHeaderElement.getFirstChild(); ChildNode != null; ChildNode = ChildNode
                    .getNextSibling()) {

                if (!listNodes.contains(ChildNode.getName())

                && (((ChildNode.getNodeType() == Node.ELEMENT_NODE) && (ChildNode
                        .getAttributeValue("@contentType").equals("textOnly"))) ||

                (ChildNode.getNodeType() == Node.ATTRIBUTE_NODE))) { // Attribute type

                    String nodeInternalType = ChildNode

                    .getAttributeValue("internalElementType");

                    if ((!nodeInternalType.equals("pageHeader"))

                    && (!nodeInternalType.equals("pageBody"))) {

                        listNodes.add(ChildNode.getName());

                    }

                }

            }

        }

        // Process pageBody
        if (pageBodyElement != null) {

            for (ChildNode = pageBodyElement.getFirstChild(); ChildNode != null; ChildNode = ChildNode
                    .getNextSibling()) {

                if (!listNodes.contains(ChildNode.getName())

                && (((ChildNode.getNodeType() == Node.ELEMENT_NODE) && (ChildNode
                        .getAttributeValue("@contentType").equals("textOnly"))) ||

                (ChildNode.getNodeType() == Node.ATTRIBUTE_NODE))) { // Attribute type

                    String nodeInternalType = ChildNode

                    .getAttributeValue("internalElementType");

                    if ((!nodeInternalType.equals("pageHeader"))

                    && (!nodeInternalType.equals("pageBody"))) {

                        listNodes.add(ChildNode.getName());

                    }

                }

            }

        }

        return listNodes;

    }

    /**
     * Stores each element and attribute of the response in oResponseMap under the node names of
     * its path joined by dots. A name already used at the same path gets _1, _2 and so on, so a
     * second Row under Svc maps to Svc.Row_1 and its children inherit that prefix, e.g.
     * Svc.Row_1.id. Text nodes are not stored; values are read later from the stored nodes.
     */
    private void mapResponseXML(Node pCurrNode, String pCurrQualifier) {

        int i = 0;

        if (pCurrNode != null) {

            String NewQualifier = pCurrQualifier + pCurrNode.getNodeName();

            String KeyInMap;

            // repeated names get a "_<n>" suffix
            for (KeyInMap = NewQualifier; oResponseMap

            .containsKey(KeyInMap); KeyInMap = NewQualifier + "_" + i) {

                // i is incremented before the suffix is built, so the first repeat gets _1, not
                // _0, matching the _i qualifiers query builds for row i.
                i++;

            }

            oResponseMap.put(KeyInMap, pCurrNode);

            KeyInMap += ".";

            if (pCurrNode.getNodeType() == Node.ELEMENT_NODE) { // Element Type

                NamedNodeMap Attributes = pCurrNode.getAttributes();

                // Attributes are mapped before child elements, each with the parent's key plus a
                // dot as qualifier.
                for (i = 0; i < Attributes.getLength(); i++) {

                    mapResponseXML(Attributes.item(i), KeyInMap);

                }

                for (Node ChildNode = pCurrNode.getFirstChild(); ChildNode != null; ChildNode = ChildNode

                .getNextSibling()) {

                    if (ChildNode.getNodeType() == Node.ELEMENT_NODE) { // Element Type

                        this.mapResponseXML(ChildNode, KeyInMap);

                    }

                }

            }

        }

    }

    /**
     * Sends the request built from the request fields and converts the
     * response page body rows into the query result XML.
     */

    public String query(Node pRequestXML, ServerUtil pServerUtil,

    RequestServerUtil pRequestServerUtil, HashMap pRequestFields,

    ISchemaNode pRequestSchemaRoot, ISchemaNode pResponseSchemaRoot,

    String pServiceName) throws SiebelException, Exception {

        oRequestFields = new HashMap();

        oResponseMap = new HashMap();

        oSchemaFields = new Vector();

        oRequestFields = pRequestFields;

        boolean notSchemaFields = false;

        String ErrorMessage = "";

        // Must be true before buildRequestXML so the format attributes go on the outermost element
        // of this request.
        oFirstCallToBuild = true;

        // create new XML Request String from the request fields
        String RequestXML = buildRequestXML(pRequestSchemaRoot, pServerUtil
                .getXMLUtil());

        // Must run after buildRequestXML, which fills oSchemaFields; every request field not seen
        // during the build, including fields only under the skipped pageBody, is collected and
        // reported in one SiebelException before anything is sent.
        if (!(oRequestFields.isEmpty())) {

            Iterator theData = oRequestFields.keySet().iterator();

            String fields = "";

            while (theData.hasNext()) {

                String fieldName = (String) theData.next();

                if (!(oSchemaFields.contains(fieldName))) {

                    fields += (" " + fieldName);

                    notSchemaFields = true;

                }

            }

            if (notSchemaFields) {

                pServerUtil.log("The field(s) " + fields
                        + " doesn't exist in Service ");

                throw new SiebelException(fields,
                        "The field(s) doesn't exist in Service ");

            }

        }

        // execute xmlRequest
        String ResponseXML = pRequestServerUtil.executeXMLRequest(

        // document
        RequestXML,

        // the context
                pServerUtil.getServiceContext(pServiceName));

        // parse and map the response
        Document doc = pServerUtil.getXMLUtil()
                .getDomDocumentFromString(ResponseXML);

        // A faultstring anywhere in the response aborts the query: its text becomes the
        // exception's first argument, and the text of a ResponseText node, or a Warning node for
        // warning lists, becomes the message, left empty if that node is absent.
        Node FaultNode = this.getNodeByName(doc.getFirstChild(), "faultstring");

        if (FaultNode != null) {

            String FieldValue;

            Node FaultResponseNode;

            if (FaultNode.getNodeType() == Node.ELEMENT_NODE) { // Element Type

                Text text = (Text) FaultNode.getFirstChild();

                if (text != null) {

                    FieldValue = text.getData();

                } else {

                    FieldValue = "";

                }

            } else { // Attribute Type

                FieldValue = ((Attr) FaultNode).getValue();

            }

            // The warning text is replaced by the short code Warning, and the detail is read from
            // the Warning node instead of ResponseText.
            if (FieldValue.equals("List of warning messages")) {

                FieldValue = "Warning";

                FaultResponseNode = this.getNodeByName(doc.getFirstChild(),
                        "Warning");

            } else {

                FaultResponseNode = this.getNodeByName(doc.getFirstChild(),
                        "ResponseText");

            }

            if (FaultResponseNode != null) {

                if (FaultResponseNode.getNodeType() == Node.ELEMENT_NODE) { // Element Type

                    Text text = (Text) FaultResponseNode.getFirstChild();

                    if (text != null) {

                        ErrorMessage = text.getData();

                    } else {

                        ErrorMessage = "";

                    }

                } else { // Attribute Type

                    ErrorMessage = ((Attr) FaultResponseNode).getValue();

                }

            }

            throw new SiebelException(FieldValue, ErrorMessage);

        }

        Node RootNode = doc.getFirstChild();

        Node ServiceNode = RootNode.getFirstChild();

        // Skips non-element siblings such as whitespace text, so ServiceNode is the first element
        // under the root and the base of every key in oResponseMap.
        while (ServiceNode.getNodeType() != Node.ELEMENT_NODE) {

            ServiceNode = ServiceNode.getNextSibling();

        }

        String ServiceName = pResponseSchemaRoot.getName();

        ISchemaNode PageBodyChild = getFirstNodeOfInternalType(TYPE_PAGE_BODY,
                pResponseSchemaRoot, 10);

        this.mapResponseXML(ServiceNode, "");

        // Each element in the response named like the schema's page body counts as one row.
        int rowsCounter = getNumberOfRecords(doc, PageBodyChild.getName());

        IXMLUtil XMLUtil = pServerUtil.getXMLUtil();

        StringBuffer SiebelResponseXML = new StringBuffer(1024);

        String Qualifier;

        SiebelResponseXML.append("<siebel-xmlext-query-ret>\n");

        // Row i's qualifier must match the key mapResponseXML gave the i-th repeated page-body
        // element: no suffix for the first, then _1, _2, so three rows use X., X_1. and X_2., with
        // X the page body's full name.
        for (int i = 0; i < rowsCounter; i++) {

            if (i == 0) {

                Qualifier = PageBodyChild.getFullName() + ".";

            } else {

                Qualifier = PageBodyChild.getFullName() + "_" + i + ".";

            }

            // Row ids are 1-based while the qualifier suffix is 0-based.
            SiebelResponseXML.append("<row id=\"").append(i + 1).append(
                    "\">\n");

            buildSiebelResponse(PageBodyChild, Qualifier, SiebelResponseXML,
                    XMLUtil);

            SiebelResponseXML.append("</row>\n");

        }

        SiebelResponseXML.append("</siebel-xmlext-query-ret>\n");

        return SiebelResponseXML.toString();

    }

}
