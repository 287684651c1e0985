package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.ServerUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Reads a fixed-width text file, one line per record, and turns each line into XML by consuming
 * columns in schema order.
 */
public class SequentialFileBrowser implements SetBrowser
{

    private String             fileName ;                 // File Name
    private int                status;                      // Status
    private long                lineNumber;               // Number Of Lines
    private boolean            EOF;                        // the End Of File Var
    private LineBaseFileReader oFileReader;                // File_reader
    private String             cRec;                      // line Read from the file
    private int                offset;                     // offset
    private ServerUtil         oServerUtil;                 // Server Object
    private DataAtts           oDataAtts ;              //dataAtts Object

    /**
     * Builds no field metadata; blank columns are looked up in it, so reading records needs the
     * schema-taking constructor.
     */
    public SequentialFileBrowser(ServerUtil  pServerUtil)
    {
        oServerUtil = pServerUtil ;
    }

    public SequentialFileBrowser(ServerUtil pServerUtil  , ISchemaNode  pRequestSchemaRoot , ISchemaNode pResponseSchemaRoot , HashMap pRequestMap  , String pFileType )  throws XAI_Exception{
        oServerUtil = pServerUtil ;
        oDataAtts   = new DataAtts(pRequestSchemaRoot , pResponseSchemaRoot,  pRequestMap ,pFileType);
    }

    /**
     * Does nothing if no reader was opened; errors while closing are ignored.
     */
    public void close() {
        try {
            if (oFileReader != null) {
                oFileReader.close();
	    	    }
        } catch (IOException unused) {}
    }

    public boolean getEOF(){
	    return EOF ;
    }

    // this method is used to get the next Column in the current read line
    public String  getNextColumn( ISchemaNode  cNode , int colType , int colPrecision , int colScale) throws XAI_Exception{

        // Columns are fixed-width from the current offset; a line that ends early gives the
        // column what is left of it, and a column past its end is empty.
        String retStr     = cRec.substring(Math.min(offset, cRec.length()), Math.min(offset + colPrecision, cRec.length()));
        String searchName = cNode.getFullName() ;
        // Full names are dot-separated; "root.rec.amt" becomes "root/rec/amt" to match the
        // metadata keys.
        searchName        = searchName.replace('.' , '/');
        // A leading space marks the column as missing even if digits follow, e.g. " 42" is
        // replaced by the default.
        if ( retStr.equalsIgnoreCase("") || retStr.startsWith(" ") ){
            retStr = oDataAtts.getDefaultValue(searchName);
            if (retStr == null) {
                retStr = "";
            }
            // A required field fails only when its default is blank as well.
            if (  ( retStr.equalsIgnoreCase("") || retStr.startsWith(" ") ) && oDataAtts.checkRequired(searchName) ) {
                throw new  XAI_Exception(" The field " + searchName + " is required, but not existing in the upload file" );
	        }
        }
        retStr = retStr.trim() ;
	    // The offset advances by the full width whether or not a default was used, keeping later
	    // columns aligned.
	    offset+=colPrecision;
	    return oServerUtil.getXMLUtil().convertXMLSpecialCharacters(retStr);
    }

    public boolean next() throws XAI_Exception {
        try {     //read a line from the input file
            // open must have been called first.
            cRec = oFileReader.readLine();
            if ( cRec == null){
                EOF = true;
                return false;
            }
            // Each line is one record, so column reading restarts at its first character.
            offset = 0;
            return true ;
         }
        catch ( IOException IOE){
            throw new XAI_Exception("Error reading file:" + IOE.getMessage());
        }
    }

    public void open(String pFileName , String pExpectedCharEncoding) throws  XAI_Exception{
        try {
            oFileReader = new LineBaseFileReader(new FileInputStream(pFileName), pExpectedCharEncoding);
            fileName = pFileName ;
        }
        catch (FileNotFoundException FNF){
            throw new XAI_Exception("Error Opening file " + pFileName + " - Exception:" + FNF.getMessage());
        }
    }

    // this method will extract the fields from the current line and build the XML document
    public String visitSchema(ISchemaNode cNode, Vector vIndex) throws XAI_Exception
    {
        // Attribute children must precede element children: the opening tag is closed at the first
        // element child, or after all children if none. E.g. rec with attribute id (maxLength 2)
        // and textOnly amt (maxLength 3) on line "07012" gives <rec id="07"><amt>012</amt></rec>.
        StringBuffer xmlResponse = new StringBuffer("");	// response document
        String cnums = "";			    					// number of occurences
        boolean isArray = false;							// is this an array?
        Integer cocc = new Integer(0);					// current occurence number

        // check for array - what we do if this is an array depends on the size
        // of the array upper bound.  here we get the upper bound.
        cnums = cNode.getAttributeValue("size");
        int cnum ;
        if ( cnums == null || cnums.equals("") ) {
            cnum = 1;				// the upper bound is 1
        }
        else {
            cnum = Integer.parseInt(cnums);	// the upper bound is an integer, convert to int
            // start off the index counter for this array.  an array resuts in imposing another level of
            // nesting in the 'index' vector.
            cocc = new Integer(0);			// initialise this array to 0
            vIndex.addElement(cocc);	// add a new level of nesting in the 'index' vector
            isArray = true;				// remember this is an array.
        }

        // now check for specific vases where upper bound is set to zero.
        if (cnum == 0) { cnum = 1; }

        // Each array occurrence reads further columns, e.g. size 3 with one 5-wide text child
        // consumes 15 characters.
        for(int i=1; i <= cnum; i++) {
            boolean attributeFound = false;
            boolean elementFound = false;

            if ( isArray ) {
                cocc = new Integer(cocc.intValue() + 1);		// set the index to this occurence.
                vIndex.set(vIndex.size()-1, cocc);				// set up the index to this occurence
            }
            if ( cNode.getNodeType() == Node.ATTRIBUTE_NODE ){
                // @maxLength must be numeric on every attribute and textOnly leaf, since it sets
                // the column width.
                xmlResponse.append(' ').append(cNode.getName()).append("=\"").append(getNextColumn(cNode ,1 , Integer.parseInt(cNode.getAttributeValue("@maxLength")) , 1)).append('"');
            }
            else if (cNode.getAttributeValue("@contentType").equals("textOnly")) {
                xmlResponse.append('<').append(cNode.getName()).append('>').append(getNextColumn(cNode , 1 , Integer.parseInt(cNode.getAttributeValue("@maxLength")) , 1)).append("</").append(cNode.getName()).append('>');
            }
            else {
                // open the element and walk the children of the current node
                xmlResponse.append('<').append(cNode.getName());
                boolean firstElement = true;
                for(ISchemaNode node = cNode.getFirstChild(); node != null; node=node.getNextSibling()) {
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        attributeFound = true;
	                }
                    else {
                        if (firstElement) {
                            xmlResponse.append(">");
                            firstElement = false;				// no longer the first child
	        		    }
				        elementFound = true;
			        }
			    xmlResponse.append(visitSchema(node, vIndex));
		        }
		        if (!elementFound)
			        xmlResponse.append(">");
		        xmlResponse.append("</" + cNode.getName() + ">");
	        }
        }
        // finally, if we nested the index vector, we need to un-nest it.
        if (isArray)
    	    vIndex.remove(vIndex.size()-1);
        return xmlResponse.toString();
    }

}
