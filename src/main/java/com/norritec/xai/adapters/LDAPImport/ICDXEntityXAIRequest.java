package com.norritec.xai.adapters.LDAPImport;

/**
 * This interface defines methods that
 * must be implemented by CDX Xai Service Request (ex., user, user groups, etc.) 
 * implementation classes.
 * Its main purpose is to provide common interface for all XAI service requests
 * for operations to that are common to all of them.
 * 
 *
 */
interface ICDXEntityXAIRequest {
	/**
	 * Use this value as <code>pRowNum</code> parameter of
	 * <code>setListField()</code> member function to set 
	 * this field for all list rows. Fields that apply to all rows 
	 * are stored in the first row of each list and added to every 
	 * row when generating output XML request. 
	 */
	public static final int SET_FOR_ALL_ROWS = 0;
	
	/**
	 * Potential CDX entity actions. They are used to specify 
	 * CDX XAI Request Object tranaction type.  
	 * 
	 */
	public static final int ACTION_ADD = 1;
	/**
	 * UPDATE and DELETE both make toXML() emit the header element holding the fields for which
	 * isHeaderField() is true. ADD does not emit it.
	 */
	public static final int ACTION_UPDATE = 2;
	/**
	 * toXML() writes any value other than these three as transactionType "NONE", without a header.
	 * SET_FOR_ALL_ROWS is 0, the reserved row index, so real list rows are numbered from 1.
	 */
	public static final int ACTION_DELETE = 3;

	/**
	 * This method saves field name and value and atatches them to the 
	 * request data.
	 * <BR>
	 * This member function does not check validity of pNameInXMLRequest parameter -- 
	 * it adds this field name/value regardless of
	 * its name. 
	 * <BR>
	 * Example:<BR>
	 *   This call<BR>
	 * <ul><code>setField("Id", "FinBasicBill");</code></ul><BR>
	 *   will generate field name/value in the XML service request output by the
	 * <code>toXML()</code> function in the following format:<BR>
	 * <UL><code><b>Id=</b>"FinBasicBill"</code></UL>
	 * <BR>
	 * 
	 * @param pNameInXMLRequest Name of the field within the request to set value to.
	 * @param pValue Field value to be set to specified field.
	 */
	public void setField(String pNameInXMLRequest, String pValue);

	/**
	 * This method saves list field name and value and adds them to the 
	 * request data.
	 * <BR>
	 * Example:<BR>
	 *   This call<BR>
	 * <UL><code>setListField("Choice", 2, "label", "Sample");</code></UL>
	 *   will add the field <code>label="Sample"</code> to the second row
	 * of the list <code>Choice</code> in the generated output XML request.
	 * <BR><BR>
	 * In addition to set field name/value for a specific row, there is special
	 * list row (row with row number 0) that is reserved for field name/values that 
	 * apply to all rows of the specified list.  To add these fields/values that should apply to 
	 * all list rows, set value of <code>pRowNum</code> parameter to constant 
	 * <code>ICDXEntityXAIRequest.SET_FOR_ALL_ROWS</code>.
	 * 
	 * @param pListNameInXMLRequest Name/identifier of the list whose field/Value pair
	 * is to get into output XML Request.
	 * @param pRowNum Index of the row whose field/value is to be set.<BR>
	 * List row indexes start at 1 (one).
	 * The value 0 (zero) sets the field for all rows of the list.
	 * @param pNameInXMLRequest Name of the field within the request to set value to.
	 * @param pValue Field value to be set to specified field.
	 */
	public void setListField(String pListNameInXMLRequest, int pRowNum, String pNameInXMLRequest, String pValue);

	/**
	 * This method sets the specified list within this request to prompt XAI
	 * to delete all list rows not explicitely specified by this object.
	 * <BR>
	 * Example:<BR>
	 *   This call<BR>
	 * <UL><code>setListDeleteUnspecifiedRows("Choice");</code></UL>
	 *   will generate the following list element in the generated output XML 
	 * request:
	 * <UL><code>&lt;Choice deleteUnspecifiedRows='yes' &gt;</code></UL>
	 * <BR><BR>
	 * 
	 * @param pListNameInXMLRequest Name/identifier of the list to mark.
	 */
	public void setListDeleteUnspecifiedRows(String pListNameInXMLRequest);
	
	/**
	 * This method returns XAI Service Name of this XAI request.
	 * <BR>
	 * This name is used as the outermost tag of the request when
	 * generating XAI request XML (in the <code>toXML()</code> method).
	 *  
	 * @return XAI Service Name of this XAI request.
	 */
	public String getXAIServiceName();
	
	/**
	 * This method returns generated string od this object in XML form that 
	 * expected by XAI service.
	 * 
	 * @param pAction Transaction Type to set on this request.  The values that can be used
	 * to set the XAI Request are
	 * 	   ICDXEntityXAIRequest.ACTION_ADD
	 *     ICDXEntityXAIRequest.ACTION_UPDATE
	 *     ICDXEntityXAIRequest.ACTION_DELETE
	 * 
	 * @return XML representation of this XAI request.
	 */
	public String toXML(int pAction);
}
