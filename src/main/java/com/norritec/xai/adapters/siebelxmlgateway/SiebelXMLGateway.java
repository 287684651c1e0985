package com.norritec.xai.adapters.siebelxmlgateway;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;
import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.schema.IXMLSchema;
import com.norritec.xai.server.AdapterRequestExecutionException;
import com.norritec.xai.server.IAdapter;
import com.norritec.xai.server.IServerAdminCommand;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * XAI Adapter for processing Siebel Requests.
 */
public class SiebelXMLGateway implements IAdapter 
{
    /**
     * These instance fields are reset at the start of each executeRequest call.
     */
    private HashMap oRequestMap;    
    private XAI_Message  oErrorMsg;
    //used to send to other classes
    private ServerUtil oServerUtil;
    private RequestServerUtil oRequestServerUtil;

    /**
     * getQueryType returns 0 for any other tag. Neither branch then runs, and an empty string is
     * returned.
     */
    private static final int TYPE_INIT   = 1;
    private static final int TYPE_QUERY  = 2; 
    
    /**
     * Only the keys are used: names in this map are removed from the init field list.
     */
    private static final HashMap sReservedNames = new HashMap();
    
    //collection used to store all oQueryNames
    private Vector oQueryNames;  
    
    static
    {
        // Put all reserved names in the HASHMAP as keys
        sReservedNames.put("Id", null);
        sReservedNames.put("Created", null);
        sReservedNames.put("Created By", null);
        sReservedNames.put("Updated", null);
        sReservedNames.put("Updated By", null);
    }
    
    
    /**
     * Build the xml that the init response will returns
     * @param pNodeList
     * @return String
     */
    private String 
    buildInitResponse(Vector  pNodeList)
    {
        StringBuffer responseXML = new StringBuffer(1024);
        
        //create the response for init
        responseXML.append ("<siebel-xmlext-fields-ret>\n");
        
        for ( int i = 0; i < pNodeList.size(); i++)
        {
            responseXML.append("<support field=\""+pNodeList.get(i).toString()+"\"/>\n");
        }
        
        responseXML.append ("</siebel-xmlext-fields-ret>\n" );
        
        return responseXML.toString();
    }
    
    /**
     * Build the xml that the error response will returns
     * @param pFieldName
     * @param pErrorMessage
     * @return String - XML response error
     */
   
    private String 
    buildSiebelErrorResponse(String pFieldName, String pErrorMessage)
    {
        // The status code is always 4. String.valueOf turns a null field or message into "null",
        // so escapeXml never receives null.
        return "<siebel-xmlext-status>\n"+
        "<status-code>"+"4"+"</status-code>\n"+
        "<error-field>"+escapeXml(String.valueOf(pFieldName))+"</error-field>\n"+
        "<error-text>"+escapeXml(String.valueOf(pErrorMessage))+"</error-text>\n"+
        "</siebel-xmlext-status>\n";
    }
    
    // Escapes XML special characters in a text value
    private static String escapeXml(String pValue)
    {
        // "&" must be replaced first so that the entities produced afterwards are not escaped
        // twice.
        return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    
    /* (non-Javadoc)
     * @see com.norritec.xai.server.IAdapter#executeRequest(java.lang.Object, com.norritec.xai.server.ServerUtil, com.norritec.xai.server.RequestServerUtil)
     */
    public Object 
    executeRequest(Object                  pAdapterContext, 
                                                ServerUtil              pServerUtil,
                                                RequestServerUtil     pRequestServerUtil)
    throws AdapterRequestExecutionException
    {
        
        ISchemaNode RequestSchemaRoot;
        ISchemaNode ResponseSchemaRoot;
        IXMLSchema RequestSchema;
        IXMLSchema ResponseSchema;        
        boolean adapterExist;
        String responseXML = "";
        String serviceName = "";
        String adapterName;
        String transactionType;
        String fieldName;
        String fieldValue;
        String queryName = null;
        
        SetService service = null;
        // Match node to process
        Node firstMatchNode; 
        // Node to process
        Node pNode;
        // Query node name
        Node queryNameNode;
        //node name object to xml
        Node serviceNameNode;
        Text text;
        
        //initialize as false until we can deal with this adapter configuration
        adapterExist = false;
        
        oQueryNames = new Vector(); //empty vector
        
        oRequestMap = new HashMap();  //empty hashmap 
        
        //reference the servetUtil in a local variable
        oServerUtil = pServerUtil;
        //reference the requestServerUtil in a local variable
        oRequestServerUtil = pRequestServerUtil;

        //query tag names that can be processed
        final String[] queryTypes = { "siebel-xmlext-fields-req", "siebel-xmlext-query-req" };
        
        try
        {
            // getQueryName matches against this list, so the list must be filled before the query
            // name lookup below.
            for (int i = 0; i < queryTypes.length ; i++)
            {
                oQueryNames.add(queryTypes[i]);
            }
            
            // Get name of the service for this request
            serviceNameNode = getNodeByName(pRequestServerUtil.getRequestXMLRootElement(), 
                                                               "buscomp");
            // The first buscomp found anywhere in the request names the service.
            if (serviceNameNode  == null)
            {
              return buildSiebelErrorResponse("Service name", "Service Name not found in Siebel Request");
            }
            
            //Id the present node is an xml element
            if (serviceNameNode.getNodeType()== Node.ELEMENT_NODE)
            {
                //get the text of this element if it has
                text = (Text)serviceNameNode.getFirstChild();
                // An empty buscomp element is reported the same way as a missing one.
                if ( text != null)
                {
                    //get the data in the text
                     serviceName = text.getData();
                }
                else
                {
                    return buildSiebelErrorResponse("Service name", "Service Name not found in Siebel Request");
                }
            }
            else
            {
                //An attribute node, so get the node value
                serviceName = ((Attr)serviceNameNode).getValue();
            }
        
            //get the query name associated to the request
            queryNameNode = getQueryName(pRequestServerUtil.getRequestXMLRootElement());
            if (queryNameNode  == null)
            {
                return buildSiebelErrorResponse("Query name", "Query name not found in Siebel Request");
            }
            queryName = queryNameNode.getNodeName();
        
            // Get the request schema of the service
            RequestSchema = pRequestServerUtil.getRequestSchema(pServerUtil.getServiceContext(serviceName));
            if (RequestSchema == null)
            {
                oErrorMsg = pRequestServerUtil.getError();
                oServerUtil.log("Error loading request schema:" + oErrorMsg.getMessageText());
                return buildSiebelErrorResponse("request schema", 
                                                                "Error loading request schema:" + oErrorMsg.getMessageText());
            }
            
            RequestSchemaRoot = RequestSchema.getRootElement();
            
            //get the response schema
            ResponseSchema = pRequestServerUtil.getResponseSchema(pServerUtil.getServiceContext(serviceName));
            if (ResponseSchema == null)
            {
                oErrorMsg = pRequestServerUtil.getError();
                oServerUtil.log("Error loading response schema:" + oErrorMsg.getMessageText());
                return buildSiebelErrorResponse("response schema", 
                                                                "Error loading response schema:" + oErrorMsg.getMessageText());
            }
            
            // Get Response schema root node
            ResponseSchemaRoot = ResponseSchema.getRootElement();
            
            // Get the adapter name associated with this service and make the mapping
            // to which class parsing and processing is needed
            adapterName = oServerUtil.getServiceContext(serviceName).getParameterValue("adapter");
            // SysQLView uses SetSysQLViewG2. CISPLUSG3 and CorDaptix choose by transactionType:
            // Search or List use SetListSearchG3, and everything else uses SetPageG3.
            if(adapterName.equals("SysQLView"))
            {
                //process the another adapter type
                service = new SetSysQLViewG2();
                adapterExist = true;
            }
            
            //Deals with the CISPLUSG3 and CorDaptix adapters
            if((adapterName.equals("CISPLUSG3")) ||
                  (adapterName.equals("CorDaptix")))
            {
                //process the CISPL adapter
                adapterExist = true;
                //get transaction type from Service context
                transactionType = oServerUtil.getServiceContext(serviceName).
                                                                                        getParameterValue("transactionType");
                if (transactionType.equals("Search") ||
                      transactionType.equals("List"))
                {
                    //process List or Search transaction
                    service = new SetListSearchG3(transactionType);                
                }
                else //update, insert, delete, get, expand, upsert
                {
                    //process Page transaction
                    service = new SetPageG3();               
                }   
            }
            
            //not found adapter, so let force to return error
            if (!adapterExist)
            {
                // Any other adapter name gets an error response, and no service is called.
                return buildSiebelErrorResponse("Adapter", "Adapter "+adapterName +" not found");
            }
            
            //Get query type according to the query tag name
            int queryType = getQueryType(queryName);
                
          // Fields request
          if (queryType == TYPE_INIT)
          {
              Vector nodeList = 
                  service.init(
                          pRequestServerUtil.getRequestXMLRootElement(), 
                          RequestSchemaRoot, 
                          ResponseSchemaRoot, 
                          serviceName);
              
              //from the nodeList remove all reserved words
              for(int i=nodeList.size()-1; i>=0; i--)
              {
                  // Walking from the end keeps remove(i) from shifting entries that have not been
                  // checked yet.
                  if(sReservedNames.containsKey(nodeList.get(i).toString()))
                  {
                      nodeList.remove(i);
                  }
              }
             
              // Build the XML response for init part using the node list returned on previous call
              responseXML = buildInitResponse(nodeList);
          }
          // Query request
          else if(queryType == TYPE_QUERY)
          {
              //find for "match" nodes, to process the fields and the value for each node found
              firstMatchNode = getNodeByName(pRequestServerUtil.getRequestXMLRootElement(), 
                                                                 "match");
              //process the first match node and its following siblings
              for (pNode = firstMatchNode; pNode != null; pNode = pNode.getNextSibling())
              {
                  // Only the first match element and its following siblings are read. A repeated
                  // field keeps its last value, and an empty match gives "".
                  if (pNode.getNodeType() == Node.ELEMENT_NODE && pNode.getNodeName().equals("match"))
                  {
                      //get the text of this element if it has
                      text = (Text)pNode.getFirstChild();
                      if ( text != null)
                      {
                          //get the text data of the element
                          fieldValue = text.getData();
                      }
                      else // no value associated to this field
                      {
                          fieldValue = "";
                      }
                      
                      fieldName = ((Element)pNode).getAttribute("field");
                      //put the field name and value in the request map
                      oRequestMap.put(fieldName, fieldValue);
                  }
              }
              
              //execute the query with XMLGateway adapter
              responseXML = service.
                  query(pRequestServerUtil.getRequestXMLRootElement(), 
                                  oServerUtil, oRequestServerUtil, 
                                  oRequestMap, 
                                  RequestSchemaRoot, 
                                  ResponseSchemaRoot, 
                                  serviceName);
          }
        }
        // Catch for Siebel Exceptions
        catch (SiebelException xse)
        {
            // SiebelException carries its own field and message. All other exceptions are logged
            // and reported under the field "query".
            return buildSiebelErrorResponse(xse.getErrorField(), xse.getErrorMessage());
        }
        // Catch all for other exception
        catch (Exception e)
        {
            oServerUtil.log("Error getting query: " + e.getMessage(), e);
            return buildSiebelErrorResponse("query", "Error getting query: " + e.getMessage());
        }
        return responseXML;
    }

    /* (non-Javadoc)
     * @see com.norritec.xai.server.IAdapter#getInitParmsPrefix()
     */
    public String 
    getInitParmsPrefix()
    {
        return "SiebelXMLGateway";
    }
    
   
    /**
     * Get the query name associated to the request XML received from Siebel system. This name is used
     * to call the correct processing method inside the adapter
     * @param   pCurrElement
     * @return queryNameNode  Node containing the name associated to the request received
     */
    public 
    Node getQueryName(Node pCurrElement)
    {
       Node ChildNode, WantedElement = null;
       
       //Loop thru the child Node until the record tag is found
       for( ChildNode = pCurrElement.getFirstChild(); ChildNode != null && WantedElement == null; 
       ChildNode = ChildNode.getNextSibling())
       {
           // Same depth-first search as getNodeByName, but it matches either request tag name.
           if (oQueryNames.contains(ChildNode.getNodeName()))
           {
               //this is the tag for the answer itself
               WantedElement = ChildNode;
           }
           else  // Not the wanted node check for children
           {
               WantedElement = getQueryName(ChildNode);
           }
       }
       return WantedElement;
    }
    
    
    /**
     * find recursively the first Node with the name specified
     * @param pCurrElement Node of request received
     * @param pName
     * @return
     */
    public Node 
    getNodeByName(Node pCurrElement, String pName)
    {
       Node ChildNode, WantedElement = null;
       
       //Loop thru the child Node until the record tag is found
       for( ChildNode = pCurrElement.getFirstChild(); ChildNode != null && WantedElement == null; 
       ChildNode = ChildNode.getNextSibling())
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
     * @param pQueryName
     * @return query type
     */
    private int
    getQueryType(String pQueryName)
    {
        //integer for query type
        int queryType = 0;
        
        //compare the two name to get with type is (query or init)
        if (pQueryName.equals("siebel-xmlext-fields-req"))
        {
            queryType = TYPE_INIT;
        }
        else if (pQueryName.equals("siebel-xmlext-query-req"))
        {
            queryType = TYPE_QUERY;
        }
        
        return queryType;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.norritec.xai.server.IAdapter#init(com.norritec.xai.server.ServerUtil, com.norritec.xai.externalparameters.IExternalParameters)
     */
    public Object 
    init(ServerUtil pServerUtil, IExternalParameters pAdapterParms)
    throws XAI_Exception
    {
        // The context keeps its data in a static map, so every context created here shares the
        // same fields collection.
        SiebelXMLGatewayAdapterContext AdapterContext = new SiebelXMLGatewayAdapterContext();
        pServerUtil.log("SiebelXMLGateway Adapter initialization completed.");
        return AdapterContext;
    }

    /**
     * @param pCollection
     * @return
     */
    public int[] 
    moveToIntArray(ArrayList pCollection)
    {
        Object[] objArray = pCollection.toArray();
        // The result always has 10 slots. Slots beyond the collection size stay 0, and more than
        // 10 items throws ArrayIndexOutOfBoundsException.
        int[] intArray = new int[10];
        for(int i=0; i<objArray.length; i++)
            intArray[i] = ((Integer)objArray[i]).intValue();
        return intArray;
    }

    /* (non-Javadoc)
     * @see com.norritec.xai.server.IAdapter#refreshExternalParameters(com.norritec.xai.server.ServerUtil, com.norritec.xai.externalparameters.IExternalParameters, java.lang.Object)
     */
    public void 
    refreshExternalParameters(ServerUtil                 pServerUtil, 
                                              IExternalParameters   pAdapterParms, 
                                              Object                  pAdapterContext)
    {
    }

    /* (non-Javadoc)
     * @see com.norritec.xai.server.IAdapter#executeAdminCommand(java.lang.Object, com.norritec.xai.server.ServerUtil, com.norritec.xai.server.IServerAdminCommand)
     */
    public String 
    executeAdminCommand(Object                 pAdapterContext, 
                                              ServerUtil             pServerUtil, 
                                              IServerAdminCommand    pCommand)
    {
        return null;
    }
}
