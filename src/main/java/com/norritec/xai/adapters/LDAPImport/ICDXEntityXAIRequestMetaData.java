package com.norritec.xai.adapters.LDAPImport;

/**
 * This interface defines methods that
 * must be implemented Classes defining request metadata for CDX Xai Service Request (ex., user, user groups, etc.) 
 * implementation classes.
 * This interface is used by implementations of <code>ICDXEntityXAIRequest</code> interface
 * to generate the request XML.
 * 
 *
 */
interface ICDXEntityXAIRequestMetaData {
	/**
	 * This method returns XAI Service Name of this XAI request.<BR>
	 * This name is used as the outermost tag when
	 * generating XAI request XML (in the <code>toXML()</code> method).
	 *  
	 * @return XAI Service Name of this XAI request.
	 */
	public String getServiceName();
	
	/**
     * This method returns Page Name of this XAI request.<BR> 
	 * Page Name element is placed directly inside the Service Name element.
	 * 
	 * @return Page Name of this XAI request. 
	 */
	public String getPageName();

	/**
	 * This method returns Header Element Name of this XAI request.
	 * The header element holds fields for which <code>isHeaderField()</code>
	 * returns true, and is generated for update and delete requests.
	 * 
	 * @return Header Element Name for this XAI request.
	 */
	public String getHeaderName();
	
	/**
	 * This method returns Page Body Name of this XAI request.<BR> 
	 * Page body element holds all fields and lists of the request.
	 * 
	 * @return Page Body Name of this XAI request.
	 */
	public String getPageBodyName();
	
	/**
	 * This method is used to determine if a field must also be
	 * added to the Header section of this request.
	 * 
	 * @param pNameInXMLRequest Name of the field.
	 * @return true if field with passed-in name must go into the Header section
	 * of the XML, false otherwise.
	 */
	public boolean isHeaderField(String pNameInXMLRequest);

	/**
	 * This method returns tag name of the rows of the specified list.<BR>
	 * 
	 * @param pListNameInXMLRequest Name of the list to get name of the row for.
	 * @return Name of the list row tag for the specified list.
	 */
	public String getRowName(String pListNameInXMLRequest);
}
