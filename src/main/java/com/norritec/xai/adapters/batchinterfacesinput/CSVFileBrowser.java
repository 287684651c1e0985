/*
 * Reads a CSV file line by line and turns each line into an XML fragment shaped by a schema tree.
 * open creates the line reader. next reads one record and builds a tokenizer that also returns the
 * commas as tokens. visitSchema then walks the schema recursively and calls getNextColumn for each
 * attribute or text-only element, so columns are used left to right in schema order. Empty columns
 * fall back to a default from DataAtts, and a still-empty required field throws. The call order is
 * open, then next before each visitSchema, then close.
 */
package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.ServerUtil;
import com.norritec.xai.util.xml.XMLUtilSupport;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;

// *************************************************
//
//
// CSVFileBrowser
// Supports Browsing of CSV files converting them into xml requests
//
// *************************************************
public class CSVFileBrowser implements SetBrowser {

	
	private String fileName;
	private int status;
	private long lineNumber;
	private boolean EOF;
	
			/**
			 * Holds the current CSV line read by next.
			 */
			private String cRec;										

	    	private String oDelimeter = ",";

	    	/**
	    	 * Shared cursor over the current line; next replaces it and getNextColumn advances it.
	    	 */
	    	private StringTokenizer tok;

	    	private LineBaseFileReader oFileReader = null;
	    	
	    	private ServerUtil oServerUtil;
	    	
	    
	    	private DataAtts oDataAtts;
	    	/**
	    	 * The constructor.
	    	 */
	      public CSVFileBrowser(ServerUtil pServerUtil,ISchemaNode pRequestSchemaRoot, ISchemaNode pResponseSchemaRoot, HashMap pRequestMap, String pFileType) throws XAI_Exception {

	    	  
	    	  
	        
        // DataAtts supplies the default values and required flags that getNextColumn looks up.
        oDataAtts = new DataAtts(pRequestSchemaRoot,pResponseSchemaRoot,pRequestMap,pFileType);
	      
		
				oServerUtil = pServerUtil;
	    }


	public void close() {
		try {
			// Calling close before open does nothing, and an IOException on close is ignored.
			if (oFileReader != null) oFileReader.close();
			}
		catch (IOException e) {
			}
	  }

	public boolean getEOF() {

			return EOF;

	  }

	  public String getNextColumn(ISchemaNode cNode) throws XAI_Exception{

        
			String FieldValue = "";
			String TokenValue = "";
				
				try {
									
				    // With commas returned as tokens, "a,,b" gives "a" on the first call, "" on
				    // the second (the first token is a comma) and "b" on the third. A trailing
				    // comma leaves no tokens, so the next column is "".
				    if (this.tok.hasMoreTokens()) {
				    	
				    	while (true) {
				    		
				    	    	TokenValue = tok.nextToken();
				    	    	
				    	    	if (TokenValue.equals(",")) break;
				    		
				    		FieldValue += TokenValue;
				    		
				    		TokenValue = "";
				    		
				    		if (!tok.hasMoreTokens()) break;
				    	}
				    	
				    	
				    	
				    }
				    else FieldValue = "";
				  
	
				    FieldValue = XMLUtilSupport.convertXMLSpecialCharacters(FieldValue);
				    
				}
				
				catch (NoSuchElementException nsee) {
					
					FieldValue = "";

				}
				
				//We have now retrieved the current column
				//If the value is empty the default value is used;
				//if it is still empty and the field is required
				//an exception is thrown

				String searchName = cNode.getFullName();
				
				// Turns the dotted full name into a slash path, so a.b.c becomes a/b/c, which is
				// the key passed to DataAtts.
				searchName = searchName.replace('.','/');
				// A single space counts as an empty column, just like "".
				if (FieldValue.equalsIgnoreCase("") ||
					         FieldValue.equalsIgnoreCase(" ")) {
					        	FieldValue = this.oDataAtts.getDefaultValue(searchName);
					        	
				 			if (FieldValue.equalsIgnoreCase("") ||
					         FieldValue.equalsIgnoreCase(" ")) {
					         	
								if (this.oDataAtts.checkRequired(searchName)) {
										
									throw new XAI_Exception (" The field " + searchName + " is required");
									
								}
					        	
					        }
					        	
				}

				return FieldValue;

	  }

	public boolean next() throws  XAI_Exception{

        
					   	   
				
				
					
				try {
					
					
					//This reads a line of data from the csv file, and places
					//it into the global String variable cRec
					//It then creates a tokenizing object called tok
					 			
		    		cRec =  this.oFileReader.readLine();
		    		
		    		// A null line means end of input: EOF is set for getEOF and false tells the
		    		// caller to stop.
		    		if (cRec == null) {
		    			
		    			EOF = true;
		    			return false;
		    			
		    		}
		    		// The true flag makes commas come back as tokens, so adjacent commas reveal
		    		// empty columns.
		    		this.tok = new StringTokenizer(cRec, ",", true);
				} catch (IOException e) {
					throw new XAI_Exception ("Error reading file:" + e.getMessage());
				}

				
				return true;
		   	
	  }

	  

	  public void open(String pFileName, String pExpectedCharEncoding) throws XAI_Exception {
		
			try {
					this.oFileReader = new LineBaseFileReader(new FileInputStream(pFileName), pExpectedCharEncoding);
					this.fileName = pFileName;
				}
			catch (FileNotFoundException e) {
					
					throw new XAI_Exception ("Error Opening file " + pFileName + " - Exception:" + e.toString());
				}
	
	  }

	  public String visitSchema(ISchemaNode cNode, Vector vIndex) throws XAI_Exception {
	  	StringBuffer xmlResponse =  new StringBuffer("");
	  	String cnums = "";
	  	boolean isArray = false;
	  	Integer cocc = new Integer(0);
	  	
	    	int cnum;	    	
	    	
	    	// A size attribute marks a repeated node
	    	cnums = cNode.getAttributeValue("size");
	    	// With no size attribute the node is emitted once. A size of "0" is also raised to one
	    	// pass by the check below. A non-numeric size makes parseInt throw.
	    	if (cnums == null || cnums.equals("")) cnum = 1;
	    	else {
	    		cnum = Integer.parseInt(cnums);	    		
	    		cocc = new Integer(0);	    	
	    		// Pushes a new occurrence counter for this repeated node; inner calls see it as
	    		// the last element of vIndex.
	    		vIndex.addElement(cocc);	    		
	    		isArray = true;   		
	    	}
	
          if (cnum == 0) cnum = 1;
	    	
	    	for (int i = 1; i <= cnum; i++) {
	    		
			boolean attributeFound = false;
			boolean elementFound = false;
			boolean firstElement;
			// just need to know when there is first child element
				
	    		
	    		if (isArray) {
	    			
	    			
	    			// For size 3 the last vIndex entry becomes 1, 2 and then 3 across the passes.
	    			cocc = new Integer(cocc.intValue() + 1);
					vIndex.set(vIndex.size() - 1, cocc);
	    			
	    		}
	    		
				// node type 2 is an attribute node
				if (cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
						
				 	xmlResponse.append(" " + cNode.getName() + "=" + "\"" +
				                                               getNextColumn(cNode) +
					       				       "\"");
					       
				}
				
				
				else if (cNode.getAttributeValue("@contentType").equals("textOnly")) {
					
							xmlResponse.append("<" + cNode.getName() + ">" +
									       getNextColumn(cNode) +
								                    "</" + cNode.getName() + ">");
							
				}
				

				else {
				
							// The tag is left open so attribute children can write name="value"
							// inside it.
							xmlResponse.append("<" + cNode.getName());
							
							firstElement = true;
							
						 ISchemaNode pNode;
		   				for (pNode = cNode.getFirstChild(); pNode != null;
		   					pNode = pNode.getNextSibling()) {
		   					if (pNode.getNodeType() == Node.ATTRIBUTE_NODE) {
								attributeFound = true;
							}
							else {
								// The first non-attribute child closes the start tag before its
								// own content is appended.
								if (firstElement) {
						 			xmlResponse.append(">");
						 			firstElement = false;
						 		}
							elementFound = true;
							}
							xmlResponse.append(visitSchema(pNode, vIndex));
		   				}
		 				
		 				// With only attribute children, the start tag is closed here, e.g. <n
		 				// id="x"></n>.
		 				if (!elementFound) 
		 					xmlResponse.append(">");
		 				
		 				xmlResponse.append("</" + cNode.getName() + ">");
				}
			}  
			
			if (isArray) {
				// Pops the counter pushed above, so the caller's vIndex is back as it was before
				// this node.
				vIndex.remove(vIndex.size() - 1);
			}//Remove the nodes array index
			
			return xmlResponse.toString();
	  }
	  
}
// *************************************************
//
//
// End CSVFileBrowser
// 
// *************************************************
