package com.norritec.xai.adapters.LDAPImport;

import com.norritec.xai.util.xml.XMLUtilSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements <code>ICDXEntityXAIRequest</code> interface to 
 * provide common behaviors of user and user group request services. 
 * These common behaviors include:
 * <UL><LI>Saving and tracking fields set by the process generating this request (setField)</LI>
 * <LI>Generating XML of the final request (toXML).</LI></UL>
 * 
 *
 */
class CDXEntityXAIRequest implements ICDXEntityXAIRequest {
	/**
	 * This member holds the HashMap of the fields of this XAI request.
	 * It is used to keep track of field names and values set and assigned to this
	 * request (<code>setField</code> method of this class).<BR>
	 * The elements contained in this map are Map.Entry objects. For each Map.Entry
	 * object, String key is field name and String value is field value.
	 * 
	 */
	private HashMap oPageBodyFieldNamesAndValuesList;

	/**
	 * This member holds the HashMap of the fields of this XAI request that
	 * are part of the header section of this request.
	 * The elements contained in this map are Map.Entry objects. For each Map.Entry
	 * object, String key is field name and String value is field value.
	 * 
	 */
	private HashMap oHeaderFieldNamesAndValuesList;

	/**
	 * This member holds the HashMap of lists in this request.
	 * For each entry, String key is name of the list element 
	 * in the request XML, and value is an ArrayList object that contains rows.
	 * Each row is a HashMap where String key is field name and String value is field value. 
	 * 
	 */
	private HashMap oListsList;
	
	/**
	 * This member holds metadata for this object.
	 * 
	 */
	private ICDXEntityXAIRequestMetaData oRequestMetadata;
	
	/**
	 * Keys are list names passed to setListDeleteUnspecifiedRows(). Values are always null, and
	 * toXML() checks only containsKey().
	 */
	private HashMap oListDeleteUnspecifiedRowMap;
	
	/**
	 * Constructor of this class. It initializes member variables. 
	 * 
	 * @param pReqMetaData Reference to <code>ICDXEntityXAIRequestMetaData</code>
	 * object that is used to get names of the XAI request Elements, fields and 
	 * checks fields to determine if they are defined in the header part.  
	 */
	protected CDXEntityXAIRequest(ICDXEntityXAIRequestMetaData pReqMetaData) {
		oPageBodyFieldNamesAndValuesList = new HashMap();
		oHeaderFieldNamesAndValuesList = new HashMap();
		oListsList = new HashMap();
		oRequestMetadata = pReqMetaData;	
		oListDeleteUnspecifiedRowMap = new HashMap();
	}

	/**
	 * This method saves field name and value and adds them to the 
	 * request data. This version handles only "regular" fields that
	 * belong to the "normal" page body.<BR>
	 * Please see comments in <code>ICDXEntityXAIRequest</code> interface
	 * for the full description of this method.
	 * 
	 */
	public void setField(String pNameInXMLRequest, String pValue) {
		// Every field goes into the body. Header fields are also copied to the header map, so on
		// update and delete they appear in both the header and the body element. Setting a name
		// again keeps the last value.
		oPageBodyFieldNamesAndValuesList.put(pNameInXMLRequest, pValue);
		if (oRequestMetadata.isHeaderField(pNameInXMLRequest)) {
			oHeaderFieldNamesAndValuesList.put (pNameInXMLRequest, pValue);
		}
	}

	/**
	 * This method saves list field name and value and adds them to the 
	 * request data.<BR>
	 * Please see comments in <code>ICDXEntityXAIRequest</code> interface
	 * for the full description of this method.
	 * 
	 */	
	public void setListField(String pListNameInXMLRequest, int pRowNum, String pNameInXMLRequest, String pValue) {
		ArrayList List;
		HashMap CurrRow;

		List = (ArrayList) oListsList.get(pListNameInXMLRequest);
		if (List == null) {
			/* This is the first time we set this list.  Create the List
			 * ArrayList object and save it in the lists list.
			 * Also, to reserve elemen to be used for the all rows
			 * attributes, set first row to an empty row (we'll set it
			 * to the correct value later.
			 */
			List = new ArrayList();
			// Index 0 is reserved for SET_FOR_ALL_ROWS fields, so real rows start at index 1.
			List.add(new HashMap());
			oListsList.put(pListNameInXMLRequest, List);
		} 
		
		// get the row map to which to add the field/value
		if (pRowNum == ICDXEntityXAIRequest.SET_FOR_ALL_ROWS) {
			/* List row 0 is special.  It's fields will be assigned to 
			 * all other list rows.  Add it to the list row fields list.
			 */
			CurrRow = (HashMap) List.get(0);
		} else {
			/* If this list row does not exist yet, add enough rows
			 * so this list would have this row.
			 */
			if (pRowNum > List.size() - 1) {
				// Pads with empty rows up to pRowNum. For example, a new list has size 1 (row 0
				// only); pRowNum 3 runs i = 0, 1, 2 and adds three rows, giving size 4. Skipped
				// rows stay empty but are still written out. A negative pRowNum skips this block,
				// and get() then throws IndexOutOfBoundsException.
				for (int i = List.size() - 1; i < pRowNum; i++) {
					List.add(new HashMap());
				}
			}
			
			// Get the row map to which we will add this field/value
			CurrRow = (HashMap) List.get(pRowNum);
		}
		
		// A repeated field name in the same row overwrites the earlier value.
		CurrRow.put(pNameInXMLRequest, pValue);
	}

	/**
	 * This method returns XAI Service name of this XAI request.<BR>
	 * Please see comments in <code>ICDXEntityXAIRequest</code> interface
	 * for the full description of this method. 
	 * 
	 */
	public String getXAIServiceName() {
		return oRequestMetadata.getServiceName();
	}
	
	/**
	 * This method sets the specified list within this request to prompt XAI
	 * to delete all list rows not explicitely specified by this object..<BR>
	 * Please see comments in <code>ICDXEntityXAIRequest</code> interface
	 * for the full description of this method.
	 * 
	 */	
	public void setListDeleteUnspecifiedRows(String pListNameInXMLRequest) {
		// Only the presence of the key matters. Calling this more than once has the same effect as
		// calling it once.
		oListDeleteUnspecifiedRowMap.put(pListNameInXMLRequest, null);
	}

	
	/**
	 * This method returns generated string od this object in XML form that 
	 * expected by XAI service for this entity (user or user group).<BR>
	 * Please see comments in <code>ICDXEntityXAIRequest</code> interface
	 * for the full description of this method. 
	 * 
	 */
	public String toXML(int pAction) {
	    /* Generate XML.
	     */
		StringBuffer RequestBuf = new StringBuffer(500); 
		StringBuffer HeaderBuf = new StringBuffer(100);
		StringBuffer BodyBuf = new StringBuffer(100);
		String Value;
		StringBuffer AllRowsBuf = new StringBuffer(200);
		StringBuffer ListRowsBuf = new StringBuffer(200);
		StringBuffer ListRowName = new StringBuffer();
		String Action;
		boolean SetHeader;
		Iterator ListsIterator;
		ArrayList CurrList;
		Map.Entry ListEntry;
		
		RequestBuf.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">\n<SOAP-ENV:Body>\n");
		
		// Only update and delete emit the header element. Any other value is written as "NONE",
		// also without a header.
		switch (pAction) {
			case ICDXEntityXAIRequest.ACTION_ADD:
				Action = "ADD";
				SetHeader = false;
				break;
			case ICDXEntityXAIRequest.ACTION_UPDATE:
				Action = "UPDATE";
				SetHeader = true;
				break;
			case ICDXEntityXAIRequest.ACTION_DELETE:
				Action = "DELETE";
				SetHeader = true;
				break;
			default:
				Action = "NONE";
				SetHeader = false;
				break;
		}
		
		// Start building the XML.  First build the attributes
		// that go into the body of this request.
		buildAttrValueBuffer(BodyBuf, oPageBodyFieldNamesAndValuesList);
		if (SetHeader) {
			buildAttrValueBuffer(HeaderBuf, oHeaderFieldNamesAndValuesList);
		}

		// With service S, page P, header H and body B this gives, for an update: <S
		// transactionType="UPDATE" ><P><H a="1"></H><B a="1" b="2">
		RequestBuf.append('<')
		   .append(oRequestMetadata.getServiceName())
		   .append(" transactionType=\"")
		   .append(Action)
		   .append("\" ><")
		   .append(oRequestMetadata.getPageName())
		   .append("><");
		if (SetHeader) {
			RequestBuf.append(oRequestMetadata.getHeaderName())
			   	.append(HeaderBuf)
			   	.append("></")
			   	.append(oRequestMetadata.getHeaderName())
			   	.append("><");
		}
		RequestBuf.append(oRequestMetadata.getPageBodyName())
				.append(BodyBuf)
				.append('>');
		
		/* Build the lists for this request.
		 */
		ListsIterator = oListsList.entrySet().iterator();
		// Lists come from a HashMap, so their order in the XML is not the order in which they were
		// set. The same holds for attributes within an element.
		while(ListsIterator.hasNext()) {
			ListEntry = (Map.Entry)ListsIterator.next();
			
			CurrList = (ArrayList)ListEntry.getValue();
			
			/* The row with list index 0 is special.  It contains fields 
			 * and values that apply to all list rows.
			 */
			AllRowsBuf.setLength(0); // Clear this buffer to start
			// The buffers are reused for every list and must be cleared here, or the previous
			// list's rows would be repeated.
			ListRowsBuf.setLength(0);
			ListRowName.setLength(0);
			buildAttrValueBuffer(AllRowsBuf, (HashMap)CurrList.get(0));
			
			/* Save away the current list row name so we don't have to 
			 * rebuild it.
			 */
			ListRowName.append('<')
				.append(oRequestMetadata.getRowName((String)ListEntry.getKey()))
				.append(' ');
			
			/* The loop starts at index 1 because index 0 is special 
			 * and is a row that contains fields that apply to all list
			 * rows.
			 */
			for (int i = 1; i < CurrList.size(); i++) {
				// Add the row name
				ListRowsBuf.append(ListRowName);
				
				// Add this list row's fields and values and finish off row
				buildAttrValueBuffer(ListRowsBuf, (HashMap)CurrList.get(i));
				// All-rows fields are appended after each row's own fields. A field set both for
				// all rows and for a row is written twice in that row. A list holding only row 0
				// produces an empty list element.
				ListRowsBuf.append(AllRowsBuf).append(" />");
			}
			
			/* Add all rows to the output XML request.
			 */
			Value = (String) ListEntry.getKey();
			RequestBuf.append('<').append(Value);
			// The list was marked by setListDeleteUnspecifiedRows(). The attribute is written
			// inside the list's opening tag.
			if (oListDeleteUnspecifiedRowMap.containsKey(Value)) {
				RequestBuf.append(' ').append("deleteUnspecifiedRows='yes' ");
			}
			
			RequestBuf.append('>')
			   .append(ListRowsBuf)
			   .append("</")
			   .append(Value)
			   .append('>');
		}
		
		RequestBuf.append("</")
			.append(oRequestMetadata.getPageBodyName())
			.append('>');
		
		RequestBuf.append("</")
			.append(oRequestMetadata.getPageName())
			.append("></")
			.append(oRequestMetadata.getServiceName())
			.append('>');

		RequestBuf.append(" </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
		
		return (RequestBuf.toString());
	}
	
	/**
	 * This method serves as a helper method to <code>toXML()</code> to generate
	 * attribute\Value list from the HashMap object passed to it by the caller.
	 * 
	 * @param pResultBuf Reference to StringBuffer object to store generated lists to. 
	 * @param pFieldValueMap Reference to HashMap object that has field names and values
	 * for the current object.
	 */
	private void buildAttrValueBuffer(StringBuffer pResultBuf, HashMap pFieldValueMap) {
		Iterator FieldsIterator = pFieldValueMap.entrySet().iterator();
		String FieldName;
		String Value;
		Map.Entry FieldNameValueEntry;

		while (FieldsIterator.hasNext()) {
			FieldNameValueEntry = (Map.Entry)FieldsIterator.next();
			FieldName = (String)FieldNameValueEntry.getKey();
			// Only values are escaped; field names are written as given.
			Value = XMLUtilSupport.convertXMLSpecialCharacters((String)FieldNameValueEntry.getValue());
	
			pResultBuf.append(' ').append(FieldName).append("=\"").append(Value).append('"');
		}		
	}
}
