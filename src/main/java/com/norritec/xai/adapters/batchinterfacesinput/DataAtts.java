package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.schema.ISchemaNode;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Collects field metadata from a request schema and a response schema, keyed by slash-joined paths
 * such as "root/rec/amt".
 */
public class DataAtts 
{
    private HashMap oFieldValues;                             // The map to store Filed Values
    public HashMap oFieldData;                                // The map to store Filed Metadata
    private ISchemaNode oRequestSchemaRoot;                  // The request schema root node
    private ISchemaNode oResponseSchemaRoot;                 // The response schema root node
    private HashMap oRequestFieldsData;                       // The map to store request fields Metadata
    private HashMap oRequestMap;                              // The request map

    private String oFileType;

    public DataAtts(ISchemaNode pRequestSchemaRoot , ISchemaNode pResponseSchemaRoot , HashMap pRequestMap , String pFileType) throws XAI_Exception {

	    oFileType=pFileType;

        oFieldData         = new HashMap();
        oFieldValues       = new HashMap();
        oRequestFieldsData = new HashMap();
        oRequestMap        = new HashMap();

        String  currQualifier = "";
        Vector  vIndex        = new Vector() ;

        oRequestSchemaRoot  = pRequestSchemaRoot;
        oResponseSchemaRoot = pResponseSchemaRoot;
        oRequestMap         = pRequestMap ;

        // The request schema is walked first; the index vector is emptied and the qualifier reset
        // so the response walk starts from the same empty state.
        mapRequestSchema(oRequestSchemaRoot , vIndex , currQualifier);
        vIndex.removeAllElements();
        currQualifier = "";
        mapResponseSchema(oResponseSchemaRoot , vIndex , currQualifier);
    }

    // to check if a Field value is required or Not
    public boolean checkRequired(String pKey)  {
        // Only request metadata is consulted, so a path absent from the request schema is never
        // required.
        if ( oRequestFieldsData.containsKey(pKey) && ((MetaData) oRequestFieldsData.get(pKey)).oFieldRequired) {
            return true;
        }
        else {
            return false;
        }
    }

    // to get a Field Default value
    public String getDefaultValue(String pKey)  {
        // Returns null for a path not in the request schema.
        if ( oRequestFieldsData.containsKey(pKey)) {
            return ((MetaData) oRequestFieldsData.get(pKey)).oDefaultValue ;
        }
        else {
            return null ;
        }
    }

    public MetaData getNodeData(ISchemaNode pNode , String pQualifier) throws XAI_Exception {
        int         fieldLength  = 0 ;
        String      fieldName    = pQualifier + "/" + pNode.getName() ;
        String      fieldType    = pNode.getAttributeValue("@type") ;
        boolean     requiredField ;

        if (pNode.getAttributeValue("@required").equals("yes")) {
        	requiredField = true ;
        }
        else {
        	requiredField = false ;
        }

        String      defaultValue = pNode.getAttributeValue("@defaultValue") ;

        if ( fieldType.equals("string") || fieldType.equals("number") ) {
        	String length = pNode.getAttributeValue("@maxLength");
        	// Lengths are read only for DB files (case-insensitive); for other file types and for
        	// non-string/number fields the length stays 0.
        	if(oFileType.equalsIgnoreCase("DB"))
        	{
		        if ( (length == null) ||  (length.equals("")) ) {
				throw new XAI_Exception("The maximum length is required for the field" + pNode.getName());
		        }
		        // A non-numeric @maxLength throws NumberFormatException here, not XAI_Exception.
		        fieldLength = Integer.parseInt(length);
		    }
        }

        MetaData fieldData = new MetaData(fieldName , fieldType ,  fieldLength , requiredField , defaultValue) ;
        return fieldData ;
    }

    public String getValueOfNode(Node pNode)  {
	    // The node must be an Attr; any other node type throws ClassCastException.
	    return ((Attr) pNode).getValue();
    }

    /**
     * Records every attribute and textOnly leaf under cNode into the request metadata. vIndex
     * gains one level per enclosing array and is restored before return.
     */
    public void mapRequestSchema(ISchemaNode cNode , Vector vIndex , String CurrQualifier) throws XAI_Exception {

	    StringBuffer sb = new StringBuffer("");			// response document
	    String cnums = "";								// number of occurences
	    int cnum;										// number of 	occurences converted to an int
	    boolean isArray = false;						// is this an array?
	    Integer cocc = new Integer(0);					// current occurence number

	    // check for array - what we do if this is an array depends on the size
	    // of the array upper bound.  here we get the upper bound.
	    cnums = cNode.getAttributeValue("size");
	    if (cnums == null || cnums.equals("")) {
	        cnum = 1;				        // the upper bound is 1
	    }
	    else {
	        // A size of "0" still pushes an index level but is walked once; a non-numeric size
	        // throws NumberFormatException.
	        cnum = Integer.parseInt(cnums);	// the upper bound is an integer, convert to int
	        // start off the index counter for this array.  an array resuts in imposing another level of
	        // nesting in the 'index' vector.
	        cocc = new Integer(0);		// initialise this array to 0
	        vIndex.addElement(cocc);	// add a new level of nesting in the 'index' vector
	        isArray = true;				// remember this is an array.
	    }

	    // now check for specific vases where upper bound is set to zero.
	    if (cnum == 0) { cnum = 1; }

	    // Keys carry no occurrence number, so each pass of an array rewrites the same keys and the
	    // map keeps one entry per path.
	    for(int i=1; i <= cnum; i++) {
	        boolean attributeFound = false;
	        boolean elementFound = false;

	        if (isArray) {
	            cocc = new Integer(cocc.intValue() + 1);		// set the index to this occurence.
	            vIndex.set(vIndex.size()-1, cocc);				// set up the index to this occurence
	        }

	        // @contentType is read only for non-attribute nodes, so attributes are always treated
	        // as leaves.
	        if (cNode.getNodeType() == Node.ATTRIBUTE_NODE){
                MetaData fieldData = getNodeData(cNode , CurrQualifier) ;
	            oRequestFieldsData.put(fieldData.oFieldName  , fieldData);
	        }
	        else if (cNode.getAttributeValue("@contentType").equals("textOnly")) {
                MetaData fieldData = getNodeData(cNode , CurrQualifier) ;
	            oRequestFieldsData.put(fieldData.oFieldName , fieldData);
	        }
	        else {
		        // extend the qualifier (on the first pass only) and walk the children of the current node
		        if (CurrQualifier.equals(""))
		            CurrQualifier = cNode.getName();
		        else if (i == 1)
		            CurrQualifier = CurrQualifier + "/" + cNode.getName();
        		boolean firstElement = true;
		        for(ISchemaNode node = cNode.getFirstChild(); node != null; node=node.getNextSibling()) {
		            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
		                attributeFound = true;
		            }
		            else {
                        if (firstElement) {
        		            firstElement = false;				// no longer the first child
                        }
		                elementFound = true;
		            }
		            mapRequestSchema(node, vIndex , CurrQualifier);
		        }
		    }
	    }
	    // finally, if we nested the index vector, we need to un-nest it.
	    if (isArray) {
	        // Pop the level pushed above so the caller sees its index vector unchanged.
	        vIndex.remove(vIndex.size()-1);
	    }
    }
    // Response Schema Map
    public void mapResponseSchema(ISchemaNode cNode , Vector vIndex , String CurrQualifier) throws XAI_Exception {

	    // Same walk as mapRequestSchema, but results go to the public oFieldData, which
	    // getDefaultValue and checkRequired never read.
	    String	cnums = "";									// number of occurences
	    int		cnum;										// number of 	occurences converted to an int
	    boolean isArray = false;							// is this an array?
	    Integer cocc = new Integer(0);						// current occurence number

	    // check for array - what we do if this is an array depends on the size
	    // of the array upper bound.  here we get the upper bound.
	    cnums = cNode.getAttributeValue("size");
	    if (cnums == null || cnums.equals("")) {
	        cnum = 1;				// the upper bound is 1
	    }
	    else {
	        cnum = Integer.parseInt(cnums);	// the upper bound is an integer, convert to int
	        // start off the index counter for this array.  an array resuts in imposing another level of
	        // nesting in the 'index' vector.
	        cocc = new Integer(0);			// initialise this array to 0
	        vIndex.addElement(cocc);		// add a new level of nesting in the 'index' vector
	        isArray = true;					// remember this is an array.
	    }

	    // now check for specific vases where upper bound is set to zero.
	    if (cnum == 0) { cnum = 1; }

	    for(int i=1; i <= cnum; i++) {
	        boolean attributeFound = false;
	        boolean elementFound = false;

	        if (isArray) {
	            cocc = new Integer(cocc.intValue() + 1);	// set the index to this occurence.
	            vIndex.set(vIndex.size()-1, cocc);			// set up the index to this occurence
	        }

	        if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                MetaData fieldData = getNodeData(cNode , CurrQualifier) ;
                oFieldData.put(fieldData.oFieldName , fieldData);
	        }
	        else if (cNode.getAttributeValue("@contentType").equals("textOnly")) {
                MetaData fieldData = getNodeData(cNode , CurrQualifier) ;
                oFieldData.put(fieldData.oFieldName , fieldData);
	        }
	        else {
	            // extend the qualifier (on the first pass only) and walk the children of the current node
	            if (CurrQualifier.equals(""))
	                CurrQualifier = cNode.getName();
	            else if (i == 1)
	                CurrQualifier = CurrQualifier + "/" + cNode.getName();
        		boolean firstElement = true;
	            for(ISchemaNode node = cNode.getFirstChild(); node != null; node=node.getNextSibling()) {
	                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
	                    attributeFound = true;
	                }
	                else {
                        if (firstElement) {
        		            firstElement = false;			// no longer the first child
                        }
	                    elementFound = true;
	                }
	                mapResponseSchema(node, vIndex , CurrQualifier);
	            }
	        }
	    }
	    // finally, if we nested the index vector, we need to un-nest it.
	    if (isArray) {
	        vIndex.remove(vIndex.size()-1);
	    }
    }
}
