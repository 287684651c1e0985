package com.norritec.xai.stagingtable;

/** A source of XML requests that XMLStagingTableUploadController uploads to the XML staging table.
 * The controller calls init once, then next while hasNext is true, then close.
 */
public interface IUploadedXMLRequestSource {
	/** Prepares the source; the argument is the file name of the control record (CI_XML_STG_CTL.XML_STG_FILE_NAME).*/
	public void init(String pFileNameFromCtlTable) throws UploadedXMLRequestSourceException;
	/** true while another request can be read.*/
	public boolean hasNext();
	/** Returns the next XML request.*/
	public String next() throws UploadedXMLRequestSourceException;
	/** Ends the use of the source.*/
	public void close();
}
