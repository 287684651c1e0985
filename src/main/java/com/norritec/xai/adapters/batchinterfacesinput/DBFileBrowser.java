package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class DBFileBrowser implements SetBrowser {
  private boolean EOF = false;
  private StreamTokenizer di;
  private String cRec;
  private Vector oResultSets; 
  private Connection oCon;
  private ISchemaNode oRequestSchemaRoot;
  private ResultSet oRootResultSet;
  private Vector oSqlStmts;
  private HashMap oFieldValues;
  private Vector oStmts;
  public boolean otemp;
  public HashMap oFieldData;
  private ISchemaNode oResponseSchemaRoot;
  private HashMap oRequestFieldsData; //to keep metadata information (type length, required, default value)
  private HashMap oRequestMap;
  private ServerUtil oServerUtil;
  private DataAtts oDataAtts;

  public DBFileBrowser()
  {
  }

  public DBFileBrowser(String filename)
  {
  }

  public DBFileBrowser(Connection pSystemCon,Connection pDataCon,ISchemaNode pRequestSchemaRoot,ISchemaNode pResponseSchemaRoot,HashMap pRequestMap,ServerUtil pServerUtil, String pFileType, long pRunNumber) throws XAI_Exception
  {
    oFieldData = new HashMap();
    oSqlStmts = new Vector();
    oResultSets = new Vector();
    oFieldValues = new HashMap();
    oStmts = new Vector();
    oRequestFieldsData = new HashMap();
    oRequestMap = new HashMap();
    oCon=pDataCon;
    oRequestSchemaRoot=pRequestSchemaRoot;
    oResponseSchemaRoot = pResponseSchemaRoot;
    oServerUtil = pServerUtil;
    oRequestMap = pRequestMap;
    String VarVal = "";
    Vector RequestValues = new Vector();
    String currQualifier = "";
    Vector vIndex = new Vector();
    oDataAtts = new DataAtts(pRequestSchemaRoot, pResponseSchemaRoot, pRequestMap, pFileType);
    //build information for Request Schema
    mapRequestSchema(oRequestSchemaRoot, vIndex, currQualifier);
    // The index stack and qualifier are reset so the response mapping starts from the root.
    vIndex.removeAllElements();
    currQualifier = "";
    //build information for Response Schema
    mapResponseSchema(oResponseSchemaRoot, vIndex, currQualifier);
    //set the Root SQL to build ResultSet
    String RootSql=oResponseSchemaRoot.getChild("Response").getFirstChild().getAttributeValue("SQL");
    // Control characters become blanks. Parameter names then end at a line break, and the same SQL
    // text always compares equal in oSqlStmts.
    RootSql = removeLineBreaks(RootSql);
    //first sql to be executed
    oSqlStmts.add(RootSql);
    //Process the input parameters in the SQL and get their values      
    Vector InputFielsInSql = buildMapOfInputFields(RootSql);

    for (int i = 0; i < InputFielsInSql.size(); i++)
    {
      String key = (String)InputFielsInSql.get(i);
      String newKey = key.replace('/', '.');
      //attName is the name of the request field
      int ind = newKey.lastIndexOf(".");
      // Only the last path segment is used as the parameter name, for example "Svc/Inp/runDate"
      // gives "runDate".
      String attName = newKey.substring(ind + 1 );
      String serviceName = oRequestSchemaRoot.getName();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        //Get the request parameter value for this run from CI_XML_STGCTL_P
        stmt= pSystemCon.prepareStatement("select XML_STG_CTL_PVAL from CI_XML_STGCTL_P where XML_STG_CTL_ID = ? and XML_STG_CTL_PARM = ?");
        stmt.setLong(1, pRunNumber);
        stmt.setString(2, attName);
        stmt.execute();
        // got the information
        rs = stmt.getResultSet();
        if (rs.next())
        {
          VarVal = rs.getString("XML_STG_CTL_PVAL");
          // A single blank from the control table means no value was given. The default is used
          // instead, and a required field without one throws.
          if (VarVal.equalsIgnoreCase(" ") )
          {
            //check if there exist a default value
            VarVal = oDataAtts.getDefaultValue(key);
            if (VarVal == null || VarVal.equalsIgnoreCase("") || VarVal.equalsIgnoreCase(" ") )
            {
              //check if the field is required
              if ( oDataAtts.checkRequired(key))
              {
                //it is required, so an exception is thrown
                throw new XAI_Exception(" The field " + key + " is required");
              }
              else
              {
                VarVal = " ";
              }
            }
          }
          //need complete the attribute name with blanks if it is necessary
          VarVal = getFieldFullValue(key, VarVal, oRequestFieldsData);
          // Every earlier iteration either added a value or threw, so index i always appends.
          RequestValues.add(i, VarVal);
          // Only the first remaining occurrence is replaced. Bind positions therefore follow the
          // order in which the names appear, which matches RequestValues.
          RootSql = replaceVarWithValue(RootSql, "@"+InputFielsInSql.get(i), "?");
        }
        else
        {
          throw new XAI_Exception("No request parameter value defined for service '" + serviceName + "' in table CI_XAI_SVC_PARM");
        }
      }
      catch(SQLException e1)
      {
        throw new XAI_Exception("SQL error");
      }
      finally
      {
        //need close the statement and rs
        try
        {
          if (rs != null )
          {
            rs.close();
          }
          if ( stmt != null)
          {
            stmt.close();
          }
        }
        catch(SQLException e)
        {
          oServerUtil.log("DBFileBrowser - Error during statement/resultset closing: "+e.getMessage());
        }
      }
    }
    // A failure here is logged and rethrown: the browser has no root rows to read.
    try
    {
      //build the resultset for the first invocation on .next()
      oRootResultSet = buildResultSet(RootSql, RequestValues);
    }
    catch(XAI_Exception e)
    {
      logException("Exception while executing SQLStatement: " + e.toString(), e);
      throw e;
    }
  }

  public Vector buildMapOfInputFields(String pSql)
  {
    int beginIndex = 0;
    int indexOfSymbol = 0;
    int indexOfBlank = 0;
    Vector Fields = new Vector();
    int keyValue = 0;
    // When a name runs to the end of the text, indexOfBlank equals the length and the loop stops.
    while ( indexOfBlank < pSql.length() )
    {
      indexOfSymbol = pSql.indexOf("@", beginIndex);
      if (indexOfSymbol == -1)
      {
        break;
      }
      indexOfBlank = pSql.indexOf(" ", indexOfSymbol + 1);
      if (indexOfBlank == -1)
      {
        indexOfBlank = pSql.length();
      }
      beginIndex = indexOfBlank + 1;
      Fields.add(keyValue,pSql.substring(indexOfSymbol + 1, indexOfBlank));
      keyValue = keyValue + 1;
    }
    return Fields;
  }


  /**
   * Binds every value as a string at positions 1..n. The result set and statement are pushed onto
   * parallel stacks, and the top of those stacks is the current row source for getFieldValue.
   */
  private ResultSet buildResultSet(String pSql, Vector pValues) throws XAI_Exception{
    /**
     * Builds Result Set.
     *
     **/
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    try
    {	pstmt = oCon.prepareStatement(pSql);
      for (int i = 0;i < pValues.size();i++)
      {
        pstmt.setString(i+1, (String)(pValues.get(i)));
      }

      pstmt.execute();
      rs = pstmt.getResultSet();
      //add rs to the Vector oResultSets
      oResultSets.add(rs);
      //add Statement to the Vector oStmts
      oStmts.add(pstmt);
      return rs;
    }
    catch(SQLException sqle)
    {
      //a statement that failed is closed here, it is on no stack
      try
      {
        if (pstmt != null)
        {
          pstmt.close();
        }
      }
      catch(SQLException e)
      {
        oServerUtil.log("DBFileBrowser - Error during statement closing: "+e.getMessage());
      }
      throw new XAI_Exception("Error building Result Set"+sqle.getMessage());
    }
  }

  /**
   * Renders cNode and its subtree as XML text. A "size" attribute marks a repeating node whose
   * occurrence counter is pushed on vIndex and popped on exit. A size of 0 is treated as 1.
   */
  public String BuildXML(ISchemaNode cNode,Vector vIndex,String CurrQualifier) throws XAI_Exception
  {
    StringBuffer xmlResponse = new StringBuffer("");
    String cnums = "";
    boolean isArray = false;
    Integer cocc = new Integer(0);
    String Value="";
    cnums = cNode.getAttributeValue("size");
    int cnum;
    if (cnums==null || cnums.equals(""))
    {
      cnum = 1;
    }
    else
    {
      // this node is a node Array or an unbundled node(schema doesn't keep != between this two kinds of nodes) 
      cnum = Integer.parseInt(cnums);
      cocc = new Integer(0);
      vIndex.addElement(cocc);
      isArray = true;
    }
    if (cnum == 0)
    {
      cnum = 1;
    }
    for (int i = 1;i <= cnum;i++)
    {    
      boolean attributeFound = false;
      boolean elementFound = false;
      if (isArray)
      {
        cocc = new Integer(cocc.intValue() + 1);
        vIndex.set(vIndex.size() - 1, cocc);
      }
      // Node type 2 is rendered as an XML attribute of the enclosing element. Other nodes are
      // rendered as child elements.
      if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
      {
        Value = getFieldValue(cNode).trim();
        Value = XMLUtilSupport.convertXMLSpecialCharacters(Value);	
        xmlResponse.append(" " + cNode.getName() + "=" + "\"" + Value + "\"");
        //store value in the Hash table
        oFieldValues.put(CurrQualifier+"/"+cNode.getName(),Value);
      }
      else if ( (cNode.getAttributeValue("@contentType")).equals("textOnly") )
      {
        Value = getFieldValue(cNode).trim();
        Value = XMLUtilSupport.convertXMLSpecialCharacters(Value);	
        xmlResponse.append("<" + cNode.getName() + ">" + Value + "</" + cNode.getName() + ">");
        //store value in the Hash table
        oFieldValues.put(CurrQualifier+"/"+cNode.getName(),Value);
      } 
      else
      {
        String sqlStmt = cNode.getAttributeValue("SQL");
        if (sqlStmt.equals("") == false)
        {
          // Complex nodes with SQL run in two passes. The first call opens the result set and
          // re-enters once per row. In those re-entries the same SQL is already in oSqlStmts, so
          // getResultSet returns false and the element is emitted once for the current row. After
          // the last row the set is popped, and the break ends this call's occurrence loop.
          boolean NewResultSet = getResultSet(sqlStmt);
          if (NewResultSet == true)
          {
            // new ResultSet has been created for this Node
            ResultSet rs = (ResultSet)oResultSets.lastElement();
            try
            {
              // more records to retrieve from the result set. Recursive call to build XML
              while (rs.next())
              {
                xmlResponse.append(BuildXML(cNode, vIndex, CurrQualifier));
              }
              removeResultSet();
              break;
            }
            catch(SQLException sqle)
            {
              removeResultSet();
              throw new XAI_Exception("Error getting next record"+sqle.getMessage());
            }
            catch(XAI_Exception e)
            {
              // a failed row closes its set too, so the next record reads from the right one
              removeResultSet();
              throw e;
            }
          }
        }
        // the qualifier is extended on the first pass only
        if (CurrQualifier.equals(""))
        {
          CurrQualifier = cNode.getName();
        }
        else if (i == 1)
        {
          CurrQualifier = CurrQualifier+"/"+cNode.getName();
        }
        // The tag is left open while attribute children are written. Attribute children must
        // therefore precede element children in sibling order for the output to be well formed.
        xmlResponse.append("<" + cNode.getName());
        boolean firstElement = true;  
        for (ISchemaNode pNode = cNode.getFirstChild();pNode != null;pNode = pNode.getNextSibling())
        {
          if (pNode.getNodeType() == Node.ATTRIBUTE_NODE)
          {
            attributeFound = true;
          }
          else
          {
            // add the ">" char only once
            if (firstElement)
            {
              xmlResponse.append(">");
              firstElement = false;
            }
            elementFound = true;
          }
          // avoid building xml for Request-nodes
          if (pNode.getName().equals("Request"))
          {
            pNode = pNode.getNextSibling();
          }         
          xmlResponse.append(BuildXML(pNode,vIndex,CurrQualifier));
        }
        // element does not contain any element, close the tag
        if (!elementFound)
        {
          xmlResponse.append(">");
        }
        xmlResponse.append("</" + cNode.getName() + ">");
        // a node with SQL renders its current row once, whatever its size
        if (sqlStmt.equals("") == false)
        {
          break;
        }
      }  
    }
    if (isArray)
    {
      vIndex.remove(vIndex.size()-1);
    }
    return xmlResponse.toString();
  }

  /**
   * Returns false for fields without request metadata.
   */
  public boolean checkRequired(String pKey)
  {
    //to return true if the field in the database is required
    if( oRequestFieldsData.containsKey(pKey) && ( ( (MetaData)oRequestFieldsData.get(pKey) ).oFieldRequired) )
      {
	return true;
      }
    return false;
  }

  /**
   * Closes the statements, with their result sets, still on the stack (rows not all read).
   */
  public void close()
  {
    for (int i = 0; oStmts != null && i < oStmts.size(); i++)
    {
      try
      {
        ((PreparedStatement)oStmts.get(i)).close();
      }
      catch(SQLException e)
      {
        oServerUtil.log("DBFileBrowser - Error during statement closing: "+e.getMessage());
      }
    }
  }

  /**
   * Returns null for fields without request metadata.
   */
  public String getDefaultValue(String pKey)
  {
    //to return the default value
    if( oRequestFieldsData.containsKey(pKey) )
    {
      return ( (MetaData)oRequestFieldsData.get(pKey) ).oDefaultValue;
    }
    return null;
  }

  public boolean getEOF()
  {
    return EOF;
  }

  /**
   * Strings shorter than maxLength are right-padded with blanks, for example length 5 and "AB"
   * gives "AB   ". A string or number longer than maxLength throws. Numbers are never padded, and
   * keys without metadata are returned unchanged.
   */
  public String getFieldFullValue(String pKey, String pValue, HashMap pFieldInfo)    throws XAI_Exception
  {
    //to fill some field to complete a length according to the value in the parameters
    //and the FieldInfo Hash  
    String fullValue = pValue;

    if (pFieldInfo.containsKey(pKey))
    {
      MetaData infoData = (MetaData) pFieldInfo.get(pKey);
      if ((infoData.oFieldType.equals("string")) && (infoData.oFieldLength > fullValue.length()))
      {
        for (; fullValue.length() < infoData.oFieldLength; fullValue += " ")
        {
        }
      } 
      else if (((infoData.oFieldType.equals("string")) || (infoData.oFieldType.equals("number"))) && (infoData.oFieldLength < fullValue.length()))
      {
        throw new XAI_Exception("The field " + infoData.oFieldName + " is too long");
      }
    }
    return fullValue;
  }

  private String getFieldValue(ISchemaNode pNode) throws XAI_Exception{
    //reads the column named by the node's uniqueId from the current (last opened) result set
    //SQL NULL gives ""
    String FieldValue = "";		

    try
    {
      ResultSet rs = (ResultSet)oResultSets.lastElement();
      FieldValue = rs.getString(pNode.getAttributeValue("uniqueId"));
      if (FieldValue == null)
      {
        FieldValue = "";
      }
      return FieldValue;
    }
    catch(SQLException sqle)
    {
       throw new XAI_Exception("Error getting record"+sqle.getMessage());
    }
  }

  /**
   * Drops the root name and one separator, then one trailing non-letter character. For example,
   * with root "Svc", "Svc.A.code2" gives "A.code". pKey must be longer than the root name plus one
   * character.
   */
  public String getKeyInRequestMap(String pKey)
  {
    //we need to get the field name of the field in the map of request values, without the root node name
    int rootNodeLength = oRequestSchemaRoot.getName().length() + 1;
    String resultString = pKey.substring(rootNodeLength);
    char c = resultString.charAt(resultString.length()-1);
    if (!Character.isLetter(c))
    {
      //the name of the field ends in a non-letter char, need to delete the char to look for that field
      resultString = resultString.substring(0, resultString.length() - 1);
    }
    return resultString;
  }

  public MetaData getNodeData(ISchemaNode pNode, String pQualifier) throws XAI_Exception
  {
    int fieldLength = 0;
    String FieldName = pQualifier + "/" + pNode.getName();
    String FieldType = pNode.getAttributeValue("@type");
    boolean RequiredField;
    String DefaultValue;
    if ( ( pNode.getAttributeValue("@required") ).equals("yes") )
    {
      RequiredField = true;
    }
    else
    {
      RequiredField = false;
    }
    DefaultValue = pNode.getAttributeValue("@defaultValue");
    // only get the maximum length for strings and numbers
    if (FieldType.equals("string") || FieldType.equals("number"))
    {
      String length = pNode.getAttributeValue("@maxLength");
      if (length == null || length.equals(""))
      {
        throw new XAI_Exception("The maximum length is required for the field" + pNode.getName());
      }
      else
      {
        fieldLength = Integer.parseInt(length);
      }
    }
    MetaData FieldData = new MetaData(FieldName,FieldType,fieldLength,RequiredField,DefaultValue); 
    return FieldData;
 }

 /**
  * Returns true only when a new set was pushed, which the caller must then pop.
  */
 private boolean getResultSet(String pSql) throws XAI_Exception{
 /*
 A new result set is opened and stored in the vector of result sets.
 The returned boolean is to inform if a new result set has been created
 or the existing one has been returned.
 */
 		boolean newResultSet = false;
 		String key = "";
 		pSql=removeLineBreaks(pSql);
 		
 		// Opens a set only for SQL text that is not already open. This check is what stops
 		// BuildXML from re-running a node's query for every row it renders.
 		if(oSqlStmts.contains(pSql)==false){  
 			String openSql = pSql;
 			Vector MapQsl = buildMapOfInputFields(pSql);
      Vector values = new Vector();
      //We have the map, we get the value from the Hash where we store the values of the nodes at that moment
      //or in the RequestData
      //or the default value if exist
      for (int i = 0; i < MapQsl.size(); i++)
      {
        if (oFieldValues.containsKey(MapQsl.get(i))) 
        {
          String fieldValue = (String)(oFieldValues.get(MapQsl.get(i)));
          //need complete the attribute name with blanks if it is necessary
          fieldValue = getFieldFullValue((String)MapQsl.get(i), fieldValue, oFieldData);
          values.add(i, fieldValue);
          pSql = replaceVarWithValue(pSql, "@"+MapQsl.get(i), "?");
        }
        else
        { 
          key = (String)MapQsl.get(i);
          //now get the name of the field in the map
          String newKey = key.replace('/', '.');
          newKey = getKeyInRequestMap(newKey);
          boolean isRequired = checkRequired( key );
          if (oRequestMap.containsKey(newKey))
          {
            Node NodeInRequest = (Node)oRequestMap.get(newKey);
            String fieldValue = getValueOfNode(NodeInRequest);
            //need complete the attribute name with blanks if it is necessary
            fieldValue = getFieldFullValue(key, fieldValue, oRequestFieldsData);
            values.add(i, fieldValue);
            pSql = replaceVarWithValue(pSql, "@"+MapQsl.get(i), "?");
          }
          else
          {
            String fieldValue = getDefaultValue(key);
            // without value or default a required field fails, any other is bound blank as in the root SQL
            if (fieldValue == null || fieldValue.equals(""))
            {
              if (isRequired)
              {
                throw new XAI_Exception(" The field " +key+" is requred");
              }
              fieldValue = " ";
            }
            //need complete the attribute name with blanks if it is necessary
            fieldValue = getFieldFullValue(key, fieldValue, oRequestFieldsData);
            values.add(i, fieldValue);
            pSql = replaceVarWithValue(pSql, "@"+MapQsl.get(i), "?");
          }
        }	
      } 		
      buildResultSet(pSql, values);
      // the text is kept once its set is open: a failed open leaves the three stacks in step
      oSqlStmts.add(openSql);
      newResultSet = true;
    }
    return newResultSet;
  }

  /**
   * Values in the request map must be DOM Attr nodes.
   */
  public String getValueOfNode(Node pNode)
  {
    return ((Attr)pNode).getValue();
  }


  private void logException(String pMsg,Throwable pException)
  {
    oServerUtil.log(pMsg, pException);
  }

  public void mapRequestSchema(ISchemaNode cNode,Vector vIndex,String CurrQualifier) throws XAI_Exception
  {
    StringBuffer xmlResponse = new StringBuffer("");
    String cnums = "";
    boolean isArray = false;
    Integer cocc = new Integer(0);
    cnums = cNode.getAttributeValue("size");
    int cnum;
    if (cnums==null || cnums.equals(""))
    {
      cnum = 1;
    }
    else
    {
      // this node is a node Array or an unbundled node (schema doesn't keep != between this two kinds of nodes) 
      cnum = Integer.parseInt(cnums);
      cocc = new Integer(0);
      vIndex.addElement(cocc);
      isArray = true; 
    }
    if (cnum == 0)
    {
      cnum = 1;
    }
    for (int i = 1;i <= cnum;i++)
    {    
      boolean attributeFound = false;
      boolean elementFound = false;
      if (isArray)
      {
        cocc = new Integer(cocc.intValue() + 1);
        // increments the value of last vIndex in the vector
        vIndex.set(vIndex.size() - 1, cocc);
      }
      if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
      {
        //add this data to the MetaData Map
        MetaData fieldData = getNodeData(cNode, CurrQualifier);
        oRequestFieldsData.put(fieldData.oFieldName, fieldData);
      }
      else if ( (cNode.getAttributeValue("@contentType")).equals("textOnly") )
      {
        //add this data to the MetaData Map
        MetaData fieldData = getNodeData(cNode, CurrQualifier);
        oRequestFieldsData.put(fieldData.oFieldName, fieldData);
      } 
      else
      {
        // the qualifier is extended on the first pass only
        if (CurrQualifier.equals(""))
        {
          CurrQualifier = cNode.getName();
        }
        else if (i == 1)
        {
          CurrQualifier = CurrQualifier+"/"+cNode.getName();
        }
        boolean firstElement = true;  
        for (ISchemaNode pNode = cNode.getFirstChild();pNode != null;pNode = pNode.getNextSibling())
        {
          if (pNode.getNodeType() == Node.ATTRIBUTE_NODE)
          {
            attributeFound = true;
          }
          else
          {
            if (firstElement)
            {
              firstElement = false;
            }
            elementFound = true;
          }
          mapRequestSchema(pNode,vIndex,CurrQualifier);
        }
      }  
    }
    if (isArray)
    {
      vIndex.remove(vIndex.size()-1);
    }
  }

  public void mapResponseSchema(ISchemaNode cNode, Vector vIndex,String CurrQualifier) throws XAI_Exception
  {
    String cnums = "";
    boolean isArray = false;
    Integer cocc = new Integer(0);
    cnums = cNode.getAttributeValue("size");
    int cnum;
    if (cnums==null || cnums.equals(""))
    {
      cnum = 1;
    }
    else
    {
      // this node is a node Array or an unbundled node(schema doesn't keep != between this two kinds of nodes) 
      cnum = Integer.parseInt(cnums);
      cocc = new Integer(0);
      vIndex.addElement(cocc);
      isArray = true;
    }
    if (cnum == 0)
    {
      cnum = 1;
    }
    for (int i = 1;i <= cnum;i++)
    {    
      boolean attributeFound = false;
      boolean elementFound = false;
      if (isArray)
      {
        cocc = new Integer(cocc.intValue() + 1);
        vIndex.set(vIndex.size() - 1, cocc);
      }
      if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
      {
        MetaData fieldData = getNodeData(cNode,CurrQualifier);
        oFieldData.put(fieldData.oFieldName, fieldData);
      }
      else if ( (cNode.getAttributeValue("@contentType")).equals("textOnly") )
      {
        MetaData fieldData = getNodeData(cNode,CurrQualifier);
        oFieldData.put(fieldData.oFieldName, fieldData);
      } 
      else
      {
        // the qualifier is extended on the first pass only
        if (CurrQualifier.equals(""))
        {
          CurrQualifier = cNode.getName();
        }
        else if (i == 1)
        {
          CurrQualifier = CurrQualifier+"/"+cNode.getName();
        }
        boolean firstElement = true;  
        for (ISchemaNode pNode = cNode.getFirstChild();pNode != null;pNode = pNode.getNextSibling())
        {
          if (pNode.getNodeType() == Node.ATTRIBUTE_NODE)
          {
            attributeFound = true;
          }
          else
          {
            if (firstElement)
            {
              firstElement = false;
            }
            elementFound = true;
          }
          mapResponseSchema(pNode,vIndex,CurrQualifier);
        }
      }  
    }
    if (isArray)
    {
      vIndex.remove(vIndex.size()-1);
    }
  }

    
  /**
   * When the root rows run out, the top set is closed. This is the root set, because BuildXML pops
   * every nested set it opens.
   */
  public boolean next() throws XAI_Exception{
    boolean NextRecordExist=false;
    try
    {
      NextRecordExist=oRootResultSet.next();
      if (NextRecordExist == false)
      {
        // need remove the statement and result set
        removeResultSet();
      }
      return NextRecordExist;
    }
    catch(SQLException sqle)
    {
      throw new XAI_Exception("Error getting next record:"+sqle.getMessage());
    }
  }

  public void open(String pFileName, String pExpectedCharEncoding) throws XAI_Exception {

  }

  private String removeLineBreaks(String text)
  {
    // Each control character is replaced by exactly one blank, so the length is unchanged.
    char[] text2 = new char[text.length()];
    int q = 0;
    char blank = ' ';
    for (int p = 0; p < text.length(); p++)
    {
      char c = text.charAt(p);
      if (!Character.isISOControl(c))
      {
        text2[q] = c;
        q++;
      }
      else
      {
        //the character is a control character (e.g. a line break), insert a blank space instead
        text2[q] = blank;
        q++;
      } 
    }
    String result = String.copyValueOf(text2);
    result = result.substring(0, q);
    return result;
  }


  /**
   * The result set, its statement and its SQL text are popped together to keep the three stacks in
   * step.
   */
  private void removeResultSet() throws XAI_Exception
  {
    //remove the last result set and also its statement
    try
    {
      ResultSet rs = (ResultSet)oResultSets.lastElement();
      rs.close();
      PreparedStatement statement = (PreparedStatement)oStmts.lastElement();
      statement.close();
      oResultSets.remove(rs);
      oStmts.remove(statement);
      String SqlStmt = (String)oSqlStmts.lastElement();
      oSqlStmts.remove(SqlStmt);
      return;
    }
    catch(SQLException sqle)
    {
       throw new XAI_Exception("Error closing Result Set"+sqle.getMessage());
    }
  }


  /**
   * Replaces only the first occurrence. pFieldName must occur in pSQL.
   */
  public String replaceVarWithValue(String pSQL, String pFieldName, String pValue)
  {
    StringBuffer SqlString = new StringBuffer(pSQL);
    return SqlString.replace(pSQL.indexOf(pFieldName),pSQL.indexOf(pFieldName) + pFieldName.length(), pValue).toString();
  }

  /**
   * cNode is not used. Rendering always starts at the response root with an empty qualifier.
   */
  public String visitSchema(ISchemaNode cNode, Vector vIndex) throws XAI_Exception
  {
    String CurrQualifier = "";
    return BuildXML(oResponseSchemaRoot, vIndex, CurrQualifier);
  }
}
