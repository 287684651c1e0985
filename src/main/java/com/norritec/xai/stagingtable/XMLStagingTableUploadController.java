package com.norritec.xai.stagingtable;

import com.norritec.xai.common.CorDaptixMessage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/** A controller that read a source of uploaded XML requests (defined by IUploadedXMLRequestSource) 
 * and upload it to the XML staging table.
 * This controller must be closed at the end of use.
 * 
 *  @see IUploadedXMLRequestSource
 */
public class XMLStagingTableUploadController {
	
	/** maximum allowed length for message parameter.*/
	private static final int MSG_PARM_MAX_LENGTH = 30;
	/** control CI_XML_STG_CTL.XML_STG_FILE_NAME.*/
	private static final String CTL_COL_NAME_FILE_NAME = "XML_STG_FILE_NAME";	
	/** control CI_XML_STG_CTL.SCHEDULER_ID.*/
	private static final String CTL_COL_NAME_SCHEDULER_ID = "SCHEDULER_ID";
	
	/** XML_STG_STATUS_FLG loaded status.*/	
	private static final String STAGING_STATUS_LOADED = "LO";	
	/** XML_STG_STATUS_FLG pending status.*/
	private static final String STAGING_STATUS_PENDING = "P ";	
	/** XML_STG_STATUS_FLG complete status.*/	
	private static final String STAGING_STATUS_COMPLETE = "C ";	
	/** XML_STG_STATUS_FLG error status.*/
	private static final String STAGING_STATUS_ERROR = "E ";	
	/** XML_STG_STATUS_FLG upload error status.*/
	private static final String STAGING_STATUS_UPLOAD_ERROR = "UE";
	
	/** LOGMSG_CATEGORY for upload-failed message.*/
	private static final int UPLOAD_FAIL_MSG_CATEGORY = 11011; 
	/** LOGMSG_NUMBER for upload-failed message.*/
	private static final int UPLOAD_FAIL_MSG_NUMBER = 5000;
	
	/** LOGMSG_CATEGORY for partial upload-failed message.*/
	private static final int UPLOAD_PART_FAIL_MSG_CATEGORY = 11011; 
	/** LOGMSG_NUMBER for partial upload-failed message.*/
	private static final int UPLOAD_PART_FAIL_MSG_NUMBER = 5001;
	
	/** LOGMSG_CATEGORY for invalid request message.*/
	private static final int SPECIFIC_REC_FAIL_MSG_CATEGORY = 11011; 
	/** LOGMSG_NUMBER for invalid request message.*/
	private static final int SPECIFIC_REC_FAIL_MSG_NUMBER = 5002;
	
	
	/** LOGMSG_CATEGORY for XMLRequestUploadSource init failed message.*/
	private static final int UPLOAD_FAIL_INIT_MSG_CATEGORY = 11011; 
	/** LOGMSG_NUMBER for XMLRequestUploadSource init failed message.*/
	private static final int UPLOAD_FAIL_INIT_MSG_NUMBER = 5003;
	
	
	/** XML staging table control CI_XML_STG_CTL ID.*/	
	private long oControlStagingTableKey;
	/** Application service assiocated with the controller. */
	private String oApplicationServiceName;	
	/** current message log message sequence number.*/
	private long oCurrLogMsgSeq;	
	/** The number of requests read so far.*/
	private long oXMLRequestCount;
	/** The number of requests uploaded so far.*/
	private long oSuccessfullXMLRequestCount;
	/** The number of requests with errors so far.*/
	private long oErrorXMLRequestCount;
	/** XML staging table control CI_XML_STG_CTL ID (string representation).*/
	private String oStrCtlTabKey;
	/** the scheduler id for this run.*/
	private long oSchedulerId;

	/** String prefix for log messages.*/
	private String oLogMsgPrefix;
	
	/** The connection used for uploading records.*/
	private Connection oCon;
	/** The source of uploaded XML request.*/
	private IUploadedXMLRequestSource oXMLReqSrc;
	/** The logger.*/
	private IXMLStagingTableUploadCotrollerLogger oLogger;


	
	/**
	 * Reads the control record, clears earlier upload data for it and initializes the request source.
	 * @throws UploadProcessSevereErrorException if severe error occurred during initialization.
	 */
	public void init(long pControlStagingTableKey, IUploadedXMLRequestSource pXMLReqSrc, String pApplicationServiceName, IXMLStagingTableUploadCotrollerLogger pLogger, Connection pCon) throws UploadProcessSevereErrorException {
		// Counters restart here, so the same controller can be initialized again for another
		// control record.
		oCon = pCon;
		oXMLReqSrc = pXMLReqSrc;
		oLogger = pLogger;		
		oApplicationServiceName = pApplicationServiceName;	
		oCurrLogMsgSeq = 0;
		oXMLRequestCount = 0;
		oSuccessfullXMLRequestCount = 0;		
		oErrorXMLRequestCount = 0;
		Statement Stmt = null;
		
		try{
			oControlStagingTableKey = pControlStagingTableKey;
			oStrCtlTabKey = String.valueOf(pControlStagingTableKey);
			// The prefix is set before any database work so that a failure in the query below is
			// still logged with the control record id.
			oLogMsgPrefix = "XMLStagingTableUploadController for control record id " + oStrCtlTabKey + " - ";

			// get the file name + scheduler ID from the staging control table and check if such rec exists.
			String Sql = "select " + CTL_COL_NAME_FILE_NAME + "," + CTL_COL_NAME_SCHEDULER_ID +
							" from CI_XML_STG_CTL where XML_STG_CTL_ID = " + oStrCtlTabKey;

			Stmt = pCon.createStatement();
			ResultSet Rs = Stmt.executeQuery(Sql);
			// A missing control record ends up as UploadProcessSevereErrorException through the
			// outer catch.
			if (!Rs.next()){
				Rs.close();
				Stmt.close();
				throw new ControlStagingTableRecNotFoundException();					
			}
			String FileNameInCtlTab = Rs.getString(CTL_COL_NAME_FILE_NAME);
			oSchedulerId = Rs.getLong(CTL_COL_NAME_SCHEDULER_ID);
			
			Rs.close();
			// Exception rows for this control record are deleted before CI_XML_STGUP, because
			// these subqueries find them through CI_XML_STGUP rows.
			Stmt.execute("delete from CI_XML_STGUP_EX where XML_STGUP_ID in " +
					"(select XML_STGUP_ID from CI_XML_STGUP where XML_STG_CTL_ID=" + oStrCtlTabKey + " )");
			Stmt.execute("delete from CI_XML_STGUPEXP where XML_STGUP_ID in " +
					"(select XML_STGUP_ID from CI_XML_STGUP where XML_STG_CTL_ID=" + oStrCtlTabKey + " )");
			Stmt.execute("delete from CI_XML_STGUP where XML_STG_CTL_ID = " + oStrCtlTabKey);
			// Earlier messages for this scheduler are removed, so message sequence numbers can
			// restart at 1 without clashing.
			Stmt.execute("delete from CI_MSG_LOG where SCHEDULER_ID = " + String.valueOf(oSchedulerId));
			Stmt.execute("delete from CI_MSG_LOGPARM where SCHEDULER_ID = " + String.valueOf(oSchedulerId));

			Stmt.close();
			
			try{
				pXMLReqSrc.init(FileNameInCtlTab);
			}
			catch (UploadedXMLRequestSourceException ex){
				this.updateControlRecord(pControlStagingTableKey, 0, STAGING_STATUS_ERROR, pCon);
				CorDaptixMessage CDXMsg = ex.getCorDaptixMessage();
				int MsgCategory;
				int MsgNumber;
				String[] MsgParms;
				if (CDXMsg != null){
					MsgCategory = CDXMsg.getCategory();
					MsgNumber = CDXMsg.getNumber();
					MsgParms = CDXMsg.getParameters();
				}
				else{
					MsgCategory = UPLOAD_FAIL_INIT_MSG_CATEGORY;
					MsgNumber = UPLOAD_FAIL_INIT_MSG_NUMBER;
					MsgParms = new String[0];				
				}
				this.addMessageToMsgLogTable(MsgCategory, MsgNumber, MsgParms);
				// The failure status and message are committed here, so they persist whatever the
				// caller does with the connection afterwards.
				if (!pCon.getAutoCommit())
					pCon.commit();
				return;
			}			
		}
		catch (Throwable th){
			pLogger.log(oLogMsgPrefix + " Severe error encountered during initialization: " + th.toString(), th);
			// the statement is closed before the error goes on; closing a closed one does nothing
			try{
				if (Stmt != null)
					Stmt.close();
			}
			catch (SQLException ex){
				// the error of init is the one reported
			}
			throw new UploadProcessSevereErrorException(th);
		}
	}
	
	
	/**
	 * Performs the upload.
	 * @pre the method init must be called.
	 * @throws UploadProcessSevereErrorException if severe error occurred during upload.
	 */
	public void upload() throws UploadProcessSevereErrorException {
		String CurrXMLRequest = null;
		boolean ErrorOccured = false;
		
		try{
			while (oXMLReqSrc.hasNext()){
				try{
					// The count is raised before reading, so requests are numbered from 1 and a
					// failed read still takes its own number and key.
					oXMLRequestCount++;
					ErrorOccured = false;
					CurrXMLRequest = oXMLReqSrc.next();
				}
				catch (UploadedXMLRequestSourceException ex){
					ErrorOccured = true;
					oErrorXMLRequestCount++;
					// A request that failed to read is still stored, using the XML the exception
					// supplies.
					CurrXMLRequest = ex.getXMLForUpload();
					CorDaptixMessage CDXMsg = ex.getCorDaptixMessage();
					int MsgCategory;
					int MsgNumber;
					String[] MsgParms;
					if (CDXMsg != null){
						MsgCategory = CDXMsg.getCategory();
						MsgNumber = CDXMsg.getNumber();
						MsgParms = CDXMsg.getParameters();
					}
					else{
						MsgCategory = SPECIFIC_REC_FAIL_MSG_CATEGORY;
						MsgNumber = SPECIFIC_REC_FAIL_MSG_NUMBER;
						MsgParms = new String[1];
						MsgParms[0] = String.valueOf(oXMLRequestCount);					
					}
					this.addMessageToMsgLogTable(MsgCategory, MsgNumber, MsgParms);
				}
				finally{
					String StatusFlag;
					if (ErrorOccured)
						StatusFlag = STAGING_STATUS_UPLOAD_ERROR;
					else
						StatusFlag = STAGING_STATUS_LOADED;
					try{
						this.insertRequestToStagingTable(CurrXMLRequest, oControlStagingTableKey, generateStagingTableKey(oControlStagingTableKey, oXMLRequestCount), StatusFlag, oApplicationServiceName, oCon);
						// This counts every inserted row, whether it is flagged LO or UE.
						oSuccessfullXMLRequestCount++;
					}
					catch (SQLException sqlex){
						oLogger.log(oLogMsgPrefix + " Error while trying to upload record number " + oXMLRequestCount + " : " + sqlex.toString(), sqlex);
						// A request already counted as an error for its read is not counted a
						// second time.
						if (!ErrorOccured)
							oErrorXMLRequestCount++;
					}
				}
			}
			oXMLReqSrc.close();
					
			
			// determine output parameters, set status flag.
			if (oSuccessfullXMLRequestCount == 0 & oXMLRequestCount > 0){
				this.updateControlRecord(oControlStagingTableKey, 0, STAGING_STATUS_ERROR, oCon);
				Statement Stmt = oCon.createStatement();
				Stmt.execute("delete from CI_XML_STGUP where XML_STG_CTL_ID = " + oStrCtlTabKey);
				Stmt.close();
			}
			else{
				// updating status flag from Loaded status to Pending staus.
				String Sql= "update CI_XML_STGUP set XML_STG_STATUS_FLG='" + STAGING_STATUS_PENDING + 
							"' where XML_STG_STATUS_FLG='" + STAGING_STATUS_LOADED + "' and  XML_STG_CTL_ID=" + oStrCtlTabKey;
				Statement Stmt = oCon.createStatement();
				Stmt.execute(Sql);
				Stmt.close();
				this.updateControlRecord(oControlStagingTableKey, oSuccessfullXMLRequestCount, STAGING_STATUS_COMPLETE, oCon);
			}
			// add messages about the operation.
			if (oErrorXMLRequestCount > 0){
				int MsgCategory;
				int MsgNumber;			
				// If some rows were inserted, the partial-failure message is used, otherwise the
				// full-failure message. Its one parameter is the error count.
				if (oSuccessfullXMLRequestCount > 0){
					MsgCategory = UPLOAD_PART_FAIL_MSG_CATEGORY;
					MsgNumber = UPLOAD_PART_FAIL_MSG_NUMBER;
				}
				else {
					MsgCategory = UPLOAD_FAIL_MSG_CATEGORY;
					MsgNumber = UPLOAD_FAIL_MSG_NUMBER;			
				}	
				String[] MsgParms = new String[1];
				MsgParms[0] = String.valueOf(oErrorXMLRequestCount);				
				this.addMessageToMsgLogTable(MsgCategory, MsgNumber, MsgParms);
			}

		}
		catch (Throwable th){
			oLogger.log(oLogMsgPrefix + " Severe error encountered: " + th.toString(), th);
			throw new UploadProcessSevereErrorException(th);
		}
	}
	
	
	public void close(){
		// This only drops the references. The connection is not closed here.
		oCon = null;
		oXMLReqSrc = null;
		oLogger = null;
	}
	
	/**
	 * Generates an XML staging table key number from the control record key and the request number.
	 * @param pControlStagingTableKey
	 * @param pXMLRequestCount
	 */
	private long generateStagingTableKey(long pControlStagingTableKey, long pXMLRequestCount){
		// For example, control key 12 and request 3 give 1200003. Keys for one control record do
		// not overlap while the request number stays below 100000.
		return pControlStagingTableKey * 100000 + pXMLRequestCount; 
	}
	
	/**
	 * Inserts XML request to the XML staging table.
	 * @param pRequestXML
	 * @param pControlStagingTableKey
	 * @param pStagingTableKey
	 * @param pStatusFlag
	 * @param pApplServiceName
	 * @param pCon
	 * @throws SQLException
	 */
	private void insertRequestToStagingTable(String pRequestXML, long pControlStagingTableKey, long pStagingTableKey, String pStatusFlag, String pApplServiceName, Connection pCon) throws SQLException{
		String Sql = "insert into CI_XML_STGUP " +
					 "(XML_STGUP_ID,XML_STG_CTL_ID, CRE_DTTM, XML_STG_STATUS_FLG, XML_REQUEST,APP_SVC_ID) " +
					 " values (?,?,?,?,?,?)";
		PreparedStatement Stmt = pCon.prepareStatement(Sql);
		Stmt.setBigDecimal(1, BigDecimal.valueOf(pStagingTableKey));
		Stmt.setBigDecimal(2, BigDecimal.valueOf(pControlStagingTableKey));
		// CRE_DTTM is the time of this insert, not the start of the run.
		Stmt.setTimestamp(3, new Timestamp((new Date()).getTime()));
		Stmt.setString(4, pStatusFlag);
		Stmt.setString(5, pRequestXML);
		Stmt.setString(6, pApplServiceName);

		try{
			Stmt.execute();
		}
		finally{
			Stmt.close();
		}
	}

	
	/**
	 * Updates the control record.
	 * @param pControlStagingTableKey
	 * @param pUploadedRecNum
	 * @param pStatusFlag
	 * @param pCon
	 * @throws SQLException
	 */
	private void updateControlRecord(long pControlStagingTableKey, long pUploadedRecNum, String pStatusFlag, Connection pCon) throws SQLException{
		// RUN_DTTM is set to the current time on every status change.
		String Sql = "update CI_XML_STG_CTL set XML_STG_STATUS_FLG=?, NBR_RECORD_UPLD=?, RUN_DTTM=? where XML_STG_CTL_ID =?";
		PreparedStatement Stmt = pCon.prepareStatement(Sql);
		Stmt.setString(1, pStatusFlag);
		Stmt.setLong(2, pUploadedRecNum);
		Stmt.setTimestamp(3, new Timestamp((new Date()).getTime()));
		Stmt.setBigDecimal(4, BigDecimal.valueOf(pControlStagingTableKey));
		Stmt.execute();
		
		Stmt.close();
	}
	
	
	/** adds a message to the message log table.*/
	public void addMessageToMsgLogTable(int pMsgCategory, int pMsgNumber, String[] pMsgParms) throws SQLException{
		// This uses the scheduler id read in init, so it must be called after init.
		this.addMessageToMsgLogTable(oSchedulerId, pMsgCategory, pMsgNumber, pMsgParms, oCon);
	}
	
	/**
	 * adds a message to the message log table.
	 * @param pMsgParms
	 * @param pScheudlerId
	 * @param pMsgCategory
	 * @param pMsgNumber
	 * @param pCon
	 * @throws SQLException
	 */
	private void addMessageToMsgLogTable(long pScheudlerId, int pMsgCategory, int pMsgNumber, String[] pMsgParms, Connection pCon) throws SQLException{
			
		// The sequence is per controller instance and links the header row to its parameter rows.
		oCurrLogMsgSeq++;
		
		String Sql = "insert into CI_MSG_LOG " +
					 "(MESSAGE_SEQ,SCHEDULER_ID,MESSAGE_CAT_NBR,MESSAGE_NBR,MSG_SEVERITY_FLG) " +
					 " values (?,?,?,?,'30')";
		PreparedStatement Stmt = pCon.prepareStatement(Sql);
		Stmt.setLong(1,oCurrLogMsgSeq);
		Stmt.setLong(2, pScheudlerId);
		Stmt.setInt(3, pMsgCategory);
		Stmt.setInt(4, pMsgNumber);

		Stmt.execute();		
		Stmt.close();
		
		// now the parameters.
		Sql = "insert into CI_MSG_LOGPARM " +
					 "(MESSAGE_SEQ,SCHEDULER_ID,PARM_SEQ,MESSAGE_PARM) " +
					 " values (?,?,?,?)";
		Stmt = pCon.prepareStatement(Sql);
		Stmt.setLong(1,oCurrLogMsgSeq);
		Stmt.setLong(2, pScheudlerId);
		// PARM_SEQ starts at 1. A null or empty array inserts only the header row.
		for (int i = 0; pMsgParms != null && i < pMsgParms.length; i++){
			Stmt.setInt(3, i + 1);
			String MsgParm = pMsgParms[i];
			// Parameters longer than 30 characters are cut to the first 30. For example, a
			// 45-character value keeps characters 0 to 29.
			if (MsgParm.length() > MSG_PARM_MAX_LENGTH)
				MsgParm = MsgParm.substring(0, MSG_PARM_MAX_LENGTH);
			Stmt.setString(4, MsgParm);
			Stmt.executeUpdate();
		}
		
		Stmt.close();
	}

	/**
	 * Returns the total number of request in the uploaded file.
	 */
	public long getTotalRequestCount(){
		// The total includes requests whose read failed. It is readable after a severe error and
		// then reflects progress up to that point.
		return oXMLRequestCount;
	}
	
	/**
	 * Returns the number of requests successfully uploaded to the staging table.
	 */
	public long getSuccessfullyUploadedRequestCount(){
		return oSuccessfullXMLRequestCount;
	}
	
	/**
	 * Returns the number of request with errors within the uploaded file.
	 */
	public long getErrorRequestCount(){
		return oErrorXMLRequestCount;
	}
}
