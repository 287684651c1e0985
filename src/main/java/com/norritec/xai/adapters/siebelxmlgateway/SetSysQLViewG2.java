package com.norritec.xai.adapters.siebelxmlgateway;

import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;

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

/**
 * Handles Siebel field and query requests for services whose adapter is SysQLView.
 * SiebelXMLGateway creates a new instance for each request, and query resets the per-call maps
 * before using them.
 */
public class SetSysQLViewG2 implements SetService{

    /**
     * The caller's match map, from field name to value. query replaces it with the map passed in.
     */
    private HashMap oRequestFields;         //requestFields 
    /**
     * Every response element and attribute, keyed by its dotted path. mapResponseXML fills it, and
     * buildSiebelResponse reads it.
     */
    private HashMap oResponseMap;           //maps the response    
    /**
     * Dotted schema path to the Record node. getFirstNodeWithCurrentName sets it as a side effect,
     * and query reads it afterwards.
     */
    private String   oQualifier;             //builds the response of each record
    /**
     * Every field name in the request schema. buildRequestXML collects them, and query checks the
     * request fields against this list.
     */
    private Vector   oSchemaFields;

    /**
     * Build the request XML from the request schema and the request fields
     * @param cNode
     * @return String
     */
    private String buildRequestXML(ISchemaNode cNode) 
    {
        // String used to build the request fields
        StringBuffer xmlResponse = new StringBuffer("");
        
        // Used to get the max-occurrences value
        String cnums = "";
        // The maximum occurrences number
        int cnum;
        // Occurrences counter
        Integer cocc;
        // Get the max-occurrances or fixed-occurrances value from the node
        // if present
        boolean isArray = false;
        cocc = new Integer(0);
        // A non-numeric size throws NumberFormatException. The gateway turns that into a "query"
        // error response.
        cnums = cNode.getAttributeValue("size");
        if (  (cnums != null) && (!cnums.equals("")) )
        {
            // Use the max-occurrances or fixed-occurrances number as the counter
            cnum = Integer.parseInt(cnums);
            // Set the occurances number to 0 again so it can be used to write the array
            cocc = new Integer(0);
            isArray = true;
        }
        else
        {
            // Otherwise the counter is 1
            cnum = 1;
        }
        // A size of zero is treated as a single occurrence
        if (cnum == 0)
        {
            // do it once
            cnum = 1;
        }
        
        ISchemaNode pNode;
        boolean elementFound = false;
        if (isArray)
        {
            // Increase the occurance number
            cocc = new Integer(cocc.intValue() + 1);
        }
        // An attribute is written with a leading space, as name="value",
        // so it lands inside the parent start tag that is still open.
        if  (cNode.getNodeType() ==  Node.ATTRIBUTE_NODE) 
        {            
            // The name is recorded even when no value is supplied, so the field check in query
            // covers the whole schema.
            oSchemaFields.add(cNode.getName());
            String fieldValue = (String)oRequestFields.get(cNode.getName());
            // Fields missing from the request are left out of the request entirely, not sent
            // empty.
            if (fieldValue != null)
            {
                xmlResponse.append (" "+cNode.getName()+"="+"\""+escapeXml(fieldValue)+"\"");
            }
        } 
        else if (cNode.getAttributeValue("@contentType").equals("textOnly"))
        {
            oSchemaFields.add(cNode.getName());
            String fieldValue = (String)oRequestFields.get(cNode.getName());
            if (fieldValue != null)
            {
                xmlResponse.append ("<" + cNode.getName() +">"+ escapeXml(fieldValue)+ "</" +cNode.getName()+">");
            }
        }
        else
        {        
            // The start tag is left open so that attribute children can still be appended to it.
            xmlResponse.append ("<" + cNode.getName());
            boolean firstElement = true;        
            for (pNode = cNode.getFirstChild(); pNode != null; pNode = pNode.getNextSibling())
            {            
                // Attributes stay inside the start tag, so close it before the first non-attribute child
                if (pNode.getNodeType() !=  Node.ATTRIBUTE_NODE)
                {
                    if (firstElement)
                    {
                        xmlResponse.append (">");
                        firstElement = false;
                    }
                    elementFound = true;
                }
                xmlResponse.append (buildRequestXML(pNode));
                
            }
            // With no element children, the start tag is closed after the attributes. For example,
            // node X with only an attribute a="1" gives <X a="1"></X>.
            if (!elementFound)
            {
                xmlResponse.append (">");
            }
            xmlResponse.append ("</" + cNode.getName() +">");
        }
        return xmlResponse.toString();
    }
    
    // Escapes XML special characters in a text or attribute value
    private static String escapeXml(String pValue)
    {
        // "&" must be replaced first. Otherwise the "&" inside entities made by the later
        // replacements would be escaped again, and "<" would become "&amp;lt;".
        return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * build the  response into xml using the information from the response of server
     * and the information from response schema that is described in the Siebel manual
     * @param pNode response schema information
     * @param pCurrQualifier
     * @return XML string with the response for Siebel
     */
    private String buildSiebelResponse(ISchemaNode pNode, String pCurrQualifier)
    {
        // Only direct children of the record node are read. Each produces one <value field="...">
        // line, and a missing value gives an empty value element.
        ISchemaNode pChildNode;
        String SiebelResponseXML = "";

        // Process request schema using the information of response received
        // start the table with the first element and not with the Record tag
        // get the first child
        for (pChildNode = pNode.getFirstChild(); pChildNode != null; pChildNode = pChildNode.getNextSibling())
        {
            // If it is an attribute
            if (pChildNode.getNodeType() == Node.ATTRIBUTE_NODE)
            {
                // The key is the row qualifier plus the field name, for example
                // "Svc.Response.Record_1." + "Name". It must match the keys built by
                // mapResponseXML.
                String fieldValue = getFieldValueFromXML(pChildNode, (Node)oResponseMap.get(pCurrQualifier + pChildNode.getName()));
                if (fieldValue == null)
                {
                    fieldValue = "";
                }
                SiebelResponseXML += "<value field=\"" + pChildNode.getName() + "\">" + escapeXml(fieldValue) + "</value>\n";
            }
            else if (pChildNode.getAttributeValue("@contentType").equals("textOnly"))
            {
                String fieldValue = getFieldValueFromXML(pChildNode, (Node)oResponseMap.get(pCurrQualifier + pChildNode.getName()));
                if (fieldValue == null)
                {
                    fieldValue = "";
                }
                SiebelResponseXML += "<value field=\"" + pChildNode.getName() + "\">" + escapeXml(fieldValue) + "</value>\n";                
            }
        }
        return SiebelResponseXML;
    }
    
    /**
     * 
     * @param pFieldNode
     * @param pResponseNode
     * @return
     */
    private String getFieldValueFromXML(ISchemaNode pFieldNode, Node pResponseNode)
    {
        // Returns null when there is no response node and for eltOnly elements. Attribute schema
        // nodes read the Attr value.
        String FieldValue = "";
        if (pResponseNode == null)
        {
            return null;
        }
        
        if (pFieldNode.getNodeType() == Node.ELEMENT_NODE)
        {
            if (pFieldNode.getAttributeValue("@contentType").equals("eltOnly"))
            {
                FieldValue = null;
            }
            else 
            {
                // Get the text of the mapped element
                FieldValue = pResponseNode.getTextContent();
            }
        }
        else // Attrib node
        {
            FieldValue = ((Attr)pResponseNode).getValue();
        }
        return FieldValue;
    }
    
    /**
     * Find the first "Record" node in the schema, building the qualifier on the way
     * @param pName
     * @param pCurrElement
     * @param pDepthLimit
     * @param pQualifier
     * @return the record schema node
     */
    private ISchemaNode 
    getFirstNodeWithCurrentName(String pName, ISchemaNode pCurrElement, int pDepthLimit, String pQualifier)
     {
        // The match is on the literal name "Record". pName is only passed down unchanged.
        // Recursion continues while pDepthLimit > 1, so a limit of 10 searches ten levels below
        // the starting node.
        ISchemaNode ChildNode;
        ISchemaNode WantedElement = null;
        // oQualifier is reassigned on every call, each child's path starting from pQualifier. For
        // root "Svc" with child "Response" and grandchild "Record", it ends as "Svc.Response.Record".
        oQualifier = pQualifier;
        
        //Loop thru the child Node until the record tag is found
        for (ChildNode = pCurrElement.getFirstChild(); ChildNode != null && WantedElement == null; ChildNode = ChildNode.getNextSibling())
        {
            // A child named "Request" is stepped over. Its next sibling takes its place, and the
            // loop continues from that sibling.
            if (!(ChildNode.getName().equals("Request")))
            {
                oQualifier = pQualifier + "." + ChildNode.getName();
            }
            else
            {
                //for request as node name then find the child for Inner fields
                ChildNode = ChildNode.getNextSibling();
                oQualifier = pQualifier + "." + ChildNode.getName();
            }
            if ((ChildNode.getName()).equals("Record"))
            {
                //this is the tag for the answer itself
                WantedElement = ChildNode;
            }
            else // Not the wanted node so check for children if allowed
            {
                if (pDepthLimit > 1)
                {
                    WantedElement = getFirstNodeWithCurrentName(pName, ChildNode, pDepthLimit-1, oQualifier);
                }
            }
        }
        return WantedElement;
    }
    
    
    /**
     * Depth-first, pre-order search of the descendants only, never pCurrElement itself. It returns
     * the first match or null.
     */
    private Node getNodeByName(Node pCurrElement, String pName)
    {
       Node ChildNode, WantedElement = null;
       
       //Loop thru the child Node until the record tag is found
       for( ChildNode = pCurrElement.getFirstChild(); ChildNode != null && WantedElement == null; ChildNode = ChildNode.getNextSibling())
       {
           if ((ChildNode.getNodeName()).equals(pName))
           {
               //this is the tag for the answer itself
               WantedElement = ChildNode;
           }
           else  // Not the wanted node check for children
           {
               WantedElement = getNodeByName(ChildNode,pName);
           }
       }
       return WantedElement;
    }
    
    
    
    /**
     * Return the number of elements with the given name
     * @param pDoc - Document object response
     * @param pNodeName - tagname String
     */
    private int getNumberOfRecords(Document pDoc, String pNodeName)
    {
        Element Root;
        int NbrOfRecords = 0;
        NodeList list;
        
        // getElementsByTagName counts matching elements anywhere under the document element. No
        // matches gives 0, and then the query returns no rows.
        Root = pDoc.getDocumentElement();
        // get a list of node with the requested name
        list = Root.getElementsByTagName(pNodeName);
        
        NbrOfRecords = list.getLength();
           
        return NbrOfRecords;
    }
    
    
    /**
     * Method for initialization 
     * @param pRequestXML
     * @param pRequestSchemaRoot
     * @param pResponseSchemaRoot
     * @param pServiceName
     * @return node list
     * @throws SiebelException
     */
    public Vector init(Node pRequestXML, ISchemaNode pRequestSchemaRoot, 
            ISchemaNode pResponseSchemaRoot, String pServiceName) throws SiebelException
    {
        // Lists the field names offered to Siebel: request fields first, then the children of the
        // response Record. Only textOnly elements and attributes are included, and a name appears
        // once.
        ISchemaNode RequestNodeInRequestSchema;
        ISchemaNode ResponseNodeInResponseSchema;
        Vector listNodes = new Vector();
        ISchemaNode ChildNode;
        ISchemaNode recordChild = null;
        
        // When the schema has no Request or Response child, the root itself holds the fields.
        RequestNodeInRequestSchema = pRequestSchemaRoot.getChild("Request");
        //profile name as root tag, for profiles and lists
        if (RequestNodeInRequestSchema == null)
        {
            RequestNodeInRequestSchema = pRequestSchemaRoot;
        }
        
        ResponseNodeInResponseSchema = pResponseSchemaRoot.getChild("Response");
        //profile name as root tag, for profiles and lists
        if (ResponseNodeInResponseSchema == null)
        {
            ResponseNodeInResponseSchema = pResponseSchemaRoot;
        }
        
        //list of fields in request tag
        if (RequestNodeInRequestSchema != null )
        {         
            for (ChildNode = RequestNodeInRequestSchema.getFirstChild(); ChildNode != null; ChildNode = ChildNode.getNextSibling()) 
            {
                if (!(listNodes.contains(ChildNode.getName()))) //filter duplicates
                {
                    if( ( ChildNode.getNodeType()==Node.ELEMENT_NODE && ChildNode.getAttributeValue("@contentType").equals("textOnly")) || 
                            ( ChildNode.getNodeType()==Node.ATTRIBUTE_NODE ))
                    {
                        listNodes.add(ChildNode.getName());
                    }
                }
            }
        }
        
        // Without a Record child, only the request fields are listed.
        recordChild = ResponseNodeInResponseSchema.getChild("Record");
        //list of fields in response tag
        if (recordChild != null)
        {          
            for (ChildNode = recordChild.getFirstChild(); ChildNode != null; ChildNode = ChildNode.getNextSibling()) 
            {
                if (!(listNodes.contains(ChildNode.getName()))) //filter duplicates
                {
                    if( ( ChildNode.getNodeType()==Node.ELEMENT_NODE && ChildNode.getAttributeValue("@contentType").equals("textOnly")) || 
                            ( ChildNode.getNodeType()==Node.ATTRIBUTE_NODE ))
                    {
                        listNodes.add(ChildNode.getName());
                    }
                }
            }
        }
    
        return listNodes;
    }

    
    /**
     * Map the order of data received from Server in order to verify the data received
     * @param pCurrNode
     * @param pCurrQualifier
     */
    private void mapResponseXML(Node pCurrNode, String pCurrQualifier)
    {
        // Keys are dotted paths starting from the service element. A repeated path gets _1, _2 and
        // so on on its last segment. Two Record siblings under Resp give "Resp.Record" and
        // "Resp.Record_1", and the second one's attribute Id becomes "Resp.Record_1.Id".
        String NewQualifier, currqual;
        int i=0;
        
        if (pCurrNode == null)
        {
            // Nothing to do
            return;
        }
        
        // Create the new key from the current key and the current node tag name
        currqual = pCurrQualifier + pCurrNode.getNodeName();
        NewQualifier = currqual;
        while( oResponseMap.containsKey(NewQualifier)) { 
              i++;
              NewQualifier = currqual + "_" + i;
            }
        // Add entry to the map
        oResponseMap.put(NewQualifier, pCurrNode);
        // Now increase the key with the qualifier
        NewQualifier += ".";
        
        // Go thru all the attributes and store information of them
        if (pCurrNode.getNodeType() == Node.ELEMENT_NODE)
        {
            // check the attributes for this node
            NamedNodeMap Attributes = pCurrNode.getAttributes();
            // Attributes are mapped before child elements. Text nodes are never mapped.
            for (i = 0; i < Attributes.getLength(); i++)
            {
                mapResponseXML(Attributes.item(i), NewQualifier);
            }
            
            Node ChildNode;
            // Loop thru the childrens and add information on the map
            for (ChildNode = pCurrNode.getFirstChild(); ChildNode != null; ChildNode = ChildNode.getNextSibling())
            {
                if (ChildNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    mapResponseXML(ChildNode, NewQualifier);
                }
            }
        }            
    }
    
    
    /**
     * 
     * @param pRequestXML
     * @param oServerUtil
     * @param pRequestServerUtil
     * @param pRequestFields
     * @param pRequestSchemaRoot
     * @param pResponseSchemaRoot
     * @param pServiceName
     * @return the query response XML for Siebel
     * @throws Exception
     * @throws SiebelException
     */
    public String query(Node pRequestXML, ServerUtil oServerUtil, 
            RequestServerUtil pRequestServerUtil,HashMap pRequestFields, 
            ISchemaNode pRequestSchemaRoot, ISchemaNode pResponseSchemaRoot, String pServiceName) throws Exception, SiebelException
    {
        // initialize the data collections used
        oRequestFields = new HashMap();
        oResponseMap = new HashMap(); 
        oSchemaFields = new Vector();
        oRequestFields = pRequestFields;
        ISchemaNode RecordChild;
        Document doc;
        int rowsCounter, i;
        String SiebelResponseXML = "";
        String Qualifier = "";
        
        boolean notSchemaFields = false;
        
        String ErrorMessage = "Error calling to server";
        
        // Must run before the field check below, because it fills oSchemaFields.
        String RequestXML = buildRequestXML(pRequestSchemaRoot);
        
        // If the request has fields that are not existing in Request Schema 
        // then send Error
        if (!oRequestFields.isEmpty())
        {
            // Create a key iterator
            Iterator theData = oRequestFields.keySet().iterator();
            String fieldName;
            String fields = "";
            while (theData.hasNext())
            {
                fieldName = (String) theData.next();
                // Any request field absent from the whole schema stops the call before the server
                // is contacted. The error field lists every unknown name, each preceded by a
                // space, e.g. " A B".
                if (!oSchemaFields.contains(fieldName))
                {
                    fields = fields + " " + fieldName;
                    notSchemaFields = true;
                }
            }
            if (notSchemaFields)
            {
                // fields does not exist in Service
                oServerUtil.log("The field(s) " + fields + " doesn't exist in Service ");
                throw new SiebelException(fields, "The field(s) doesn't exist in Service ");
            }
        }
        
        // And call the service for the request
        String ResponseXML = pRequestServerUtil.executeXMLRequest(RequestXML, oServerUtil.getServiceContext(pServiceName));
        
        // Create a document using XML response
        doc = oServerUtil.getXMLUtil().getDomDocumentFromString(ResponseXML);
             
        // Check if we have a error message
        Node FaultNode = getNodeByName(doc.getFirstChild(), "faultstring");
        // A faultstring anywhere in the response is treated as a failure.
        if ( FaultNode != null)
        {
            String FieldValue;
            Node FaultResponseNode;
            
            if (FaultNode.getNodeType() == Node.ELEMENT_NODE)
            {
                //get the text of this element if it has
                Text text = (Text)FaultNode.getFirstChild();
                if (text != null)
                {
                    FieldValue = text.getData();
                }
                else
                {
                    FieldValue = "";
                }
            }
            else // Attrib node
            {
                FieldValue = ((Attr)FaultNode).getValue();
            }

            //Get the error/status code node according to the current response
            
            if (FieldValue.equals("List of warning messages"))
            {
                //this case is for the Warning for Siebel fields that doesn't exist
                FieldValue = "Warning";
                FaultResponseNode = getNodeByName(doc.getFirstChild(), "Warning");
            }
            else //all other errors
            {             
                FaultResponseNode = getNodeByName(doc.getFirstChild(), "ResponseText");
            }
            
            if ( FaultResponseNode != null)
            {
                if (FaultResponseNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    //get the text of this element if it has
                    Text text = (Text)FaultResponseNode.getFirstChild();
                    if (text != null)
                    {
                        //get the data in the text
                        ErrorMessage = text.getData();
                    }
                    else
                    {
                        ErrorMessage = "";
                    }
                }
                else // Attrib node
                {
                    ErrorMessage = ((Attr)FaultResponseNode).getValue();
                }
               
            }
            
            throw new SiebelException(FieldValue, ErrorMessage);
        }
        
        // If we goes here then there is no errors on the response, 
        // so get information from server that is not managed by Utils to get in schema
        Node RootNode = doc.getFirstChild();
        Node ServiceNode = RootNode.getFirstChild();
        // Skips text and other non-element nodes to reach the first element under the root.
        while (ServiceNode.getNodeType() != Node.ELEMENT_NODE)
        {
            ServiceNode = ServiceNode.getNextSibling();
        }
        // Map lookups only hit when the schema root name equals this service element's name and
        // the schema path below it matches the response element path.
        String FirstQualifier = pResponseSchemaRoot.getName();
        
        // Now map all response tags to the assigned values
        mapResponseXML(ServiceNode, "");
        
        RecordChild = getFirstNodeWithCurrentName ("Record", pResponseSchemaRoot, 
                10, FirstQualifier);
        // A response schema without a Record gives no rows.
        rowsCounter = RecordChild == null ? 0 : getNumberOfRecords(doc, RecordChild.getName());
        
        for (i = 0;i < rowsCounter; i++)
        {
            // The first record carries no suffix and later ones carry _i, matching the keys made
            // in mapResponseXML.
            if (i == 0)
            {
                Qualifier = oQualifier + ".";
            }
            else
            {
                Qualifier = oQualifier + "_" + i + ".";
            }
            
            // Row ids start at 1.
            SiebelResponseXML = SiebelResponseXML + "<row id = " + "\"" + (i+1) + "\"" + ">\n";
            SiebelResponseXML += buildSiebelResponse(RecordChild, Qualifier);
            SiebelResponseXML += "</row>\n";
        }
         
        SiebelResponseXML = "<siebel-xmlext-query-ret>\n" + SiebelResponseXML + "</siebel-xmlext-query-ret>\n";
        
        return SiebelResponseXML;
    }
}
