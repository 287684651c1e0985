/*
 * Loads one staging run from an upload source into the staging table. executeRequest reads the
 * run's file name and interface from the control table, deletes rows staged earlier for that run,
 * and opens a CSV, sequential or database browser chosen by the uploadFileType parameter. Each
 * record becomes an XML request wrapped in a SOAP envelope and is inserted with a status. Per-run
 * state (connection, counters, run number, browser) lives in instance fields that helpers share
 * and executeRequest resets, so an instance carries one run at a time. Each staged row commits on
 * its own; the final status changes commit at the end, and a failure rolls back and is rethrown as
 * an AdapterRequestExecutionException.
 */
package com.norritec.xai.adapters.batchinterfacesinput;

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
import com.norritec.xai.server.ServiceContext;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import oracle.sql.CLOB;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CISBatchInterfacesInput implements IAdapter {

	private static final String APPL_SERVICE_NAME_PARM = "applServiceName";
	/**
	 * connect uses this to pick a connection: value 1 opens the server default connection used for
	 * the staging and control tables. Any other value, such as 2, opens the connection named by
	 * the JDBCConnection service parameter.
	 */
	private static final int CONNECTION_USE_STGUP_TABLES = 1;
	private static final int CONNECTION_USE_DB_BROWSER = 2;
	/**
	 * Staging status codes are two characters wide, so one-letter codes carry a trailing space. LO
	 * marks a row staged in the current run and is later switched to P. UE marks a record that
	 * failed before it could be staged. I, C and E are also written to the control row.
	 */
	private static final String STAGING_STATUS_LOADED = "LO";
	private static final String STAGING_STATUS_PENDING = "P ";
	private static final String STAGING_STATUS_EXECUTING = "I ";
	private static final String STAGING_STATUS_COMPLETE = "C ";
	private static final String STAGING_STATUS_ERROR = "E ";
	private static final String STAGING_STATUS_UPLOAD_ERROR = "UE";
	
	private static final String SOURCE_TYPE_ORACLE = "ORACLE";
	private static final String SOURCE_TYPE_DB2 = "DB2";
	/**
	 * On Oracle, a request longer than this many characters is inserted with a placeholder and
	 * then written through the CLOB.
	 */
	private static final int MAX_CLOB_SETSTRING_SIZE = 4000;

	private HashMap mRequestMap;
	private XAI_Message oErrorMsg;
	private int oRequestType;
	private String oDefaultUser=null;
	private ArrayList mWarnings;
	private ServerUtil oServerUtil;
	private RequestServerUtil oRequestServerUtil;
	private BatchInterfacesInputAdapterContext oAdapterContext;
	private ServiceContext oServiceContext;
	private SetBrowser oBrowser;
	/**
	 * Taken from the request's runNumber value, or 0 when it is absent or empty; every control and
	 * staging statement filters on it.
	 */
	private long oRunNumber;
	private String oInterfaceName;
	private String oFileName;
	private String oFileExpectedEncoding;
	private Connection oConn;
	/**
	 * After each processRecord, oSuccessRecords + oErrorRecords equals oLastRecord, because each
	 * record ends up counted in exactly one of the two.
	 */
	private long oLastRecord = 0;
	private long oErrorRecords = 0;
	public long oSuccessRecords = 0;
	/**
	 * Progress marker that appears only in the error log: 1 connected, 2 browser opened, 5 records
	 * processed, 7 committed.
	 */
	private int oState = 0;
	private String oFileType;
	private String oXSLFile;
	private String oApplServiceName;
	private String oJDBCConnection;
	private boolean oIsDebug;

	private void addWarning(XAI_Message pWarning) {
		mWarnings.add(pWarning);
	}

	/**
	 * The code is W when any record failed and O otherwise. For example, 10 records with 2
	 * failures give W, TotalRecords 10, SuccessRecords 8 and ErrorRecords 2.
	 */
	private String buildresponseXML() {

		String responseXML = "";

		responseXML = "<Response>\n";

		if (oErrorRecords > 0) {
			responseXML += "<ResponseErrorCode>" + "W" + "</ResponseErrorCode>"
					+ '\n';
		} else {
			responseXML += "<ResponseErrorCode>" + "O" + "</ResponseErrorCode>"
					+ '\n';
		}

		responseXML += "<TotalRecords>" + Long.toString(oLastRecord)
				+ "</TotalRecords>" + '\n';
		responseXML += "<SuccessRecords>" + Long.toString(oSuccessRecords)
				+ "</SuccessRecords>" + '\n';
		responseXML += "<ErrorRecords>" + Long.toString(oErrorRecords)
				+ "</ErrorRecords>" + '\n';

		responseXML += "</Response>" + '\n';

		return responseXML;
	}

	/**
	 * Auto-commit is turned off so that the caller decides when work commits. Any failure,
	 * including a null connection, is logged and rethrown unchanged.
	 */
	private Connection connect(int pConnectionUse) throws Throwable {
		Connection conn = null;
		String JDBCConnection;
		if (pConnectionUse == CONNECTION_USE_STGUP_TABLES) {
			JDBCConnection = ServerUtil.DEFAULT_JDBC_CONNECTION;
		} else {
			JDBCConnection = oJDBCConnection;
		}
		try {

			conn = oServerUtil.getJDBCConnection(JDBCConnection);
			if (conn==null)
				throw new Exception("JDBC Connection '" + oJDBCConnection + "' not available");
			conn.setAutoCommit(false);

		} catch (Throwable e) {
			oServerUtil.log("BatchInterfaceAdapter - Error Connecting to database: "
					+ e.getMessage());
			throw e;
		}
		return conn;

	}

	public Object executeRequest(Object pAdapterContext,
			ServerUtil pServerUtil, RequestServerUtil pRequestServerUtil)
			throws AdapterRequestExecutionException {

		Connection DBBrowserConn = null;

		// Counters and the request map are reset on each call, so a reused instance starts every
		// run from zero.
		mWarnings = new ArrayList();
		mRequestMap = new HashMap();

		oAdapterContext = (BatchInterfacesInputAdapterContext) pAdapterContext;
		oServerUtil = pServerUtil;
		oRequestServerUtil = pRequestServerUtil;
		oServiceContext = oRequestServerUtil.getServiceContext();
		oIsDebug = oRequestServerUtil.isDebug();
		oLastRecord = 0;
		oSuccessRecords = 0;
		oErrorRecords = 0;
		mRequestMap.clear();

		// Text and whitespace children are skipped so that mapping starts at the first element
		// under the root.
		Node RequestNode = pRequestServerUtil.getRequestXMLRootElement()
				.getFirstChild();
		while (RequestNode.getNodeType() != Node.ELEMENT_NODE) {
			RequestNode = RequestNode.getNextSibling();
		}

		// Mapping must run first, because getRequestParms reads the run number through the map key
		// "Request.runNumber". A non-numeric run number raises a NumberFormatException here,
		// outside the try block, so it reaches the caller unwrapped.
		mapRequestXML(RequestNode, "");
		getRequestParms();

		// Later compared case-sensitively with "CSV", "SEQ" and "DB".
		oFileType = pRequestServerUtil.getServiceContext().getParameterValue(
				"uploadFileType");
		if (oFileType == null) {
			throw new AdapterRequestExecutionException(new XAI_Message(
					1001, "File type not given"));
		}

		IXMLSchema RequestSchema = oRequestServerUtil.getRequestSchema();

		if (RequestSchema == null) {
			// Error.
			oErrorMsg = oRequestServerUtil.getError();
			throw new AdapterRequestExecutionException(oErrorMsg);
		}

		ISchemaNode RequestSchemaRoot = RequestSchema.getRootElement();

		IXMLSchema ResponseSchema = oRequestServerUtil.getResponseSchema();

		if (ResponseSchema == null) {
			// Error.
			oErrorMsg = oRequestServerUtil.getError();
			throw new AdapterRequestExecutionException(oErrorMsg);
		}

		ISchemaNode ResponseSchemaRoot = ResponseSchema.getRootElement();

		oApplServiceName = oServiceContext
				.getParameterValue(APPL_SERVICE_NAME_PARM);
		if (oApplServiceName == null) {
			throw new AdapterRequestExecutionException(new XAI_Message(
					1001,
					"CIS Service Name not found in the registry."));
		}
		try {
			// first, get a connection to CIS database to extract the file name
			// from CI_XML_STG_CTL
			Statement stmt = null;

			oConn = null;
			// This connection serves the control and staging tables for the whole run and is
			// closed in the finally block.
			oConn = connect(CONNECTION_USE_STGUP_TABLES);
			oState = 1;
			// read the file name and interface of this run
			stmt = oConn.createStatement();
			stmt
					.execute("select XML_STG_FILE_NAME, XML_INTFC_NAME from CI_XML_STG_CTL where XML_STG_CTL_ID = "
							+ Long.toString(oRunNumber));
			ResultSet rs = stmt.getResultSet();

			if (rs.next()) {
				oFileName = rs.getString("XML_STG_FILE_NAME");
				oInterfaceName = rs.getString("XML_INTFC_NAME");
				// an expected encoding may follow the file name after "?enc=?"
				int i = oFileName.indexOf("?enc=?");
				if (i >= 0) {
					oFileExpectedEncoding = oFileName.substring(i + 6);
					oFileName = oFileName.substring(0, i);
				} else {
					oFileExpectedEncoding = null;
				}
			} else {
				throw new AdapterRequestExecutionException(new XAI_Message(
						1001, "Run Number '"
								+ Long.toString(oRunNumber)
								+ "' not existing in Control table"));
			}

			// delete previously loaded records
			stmt
					.execute("delete from CI_XML_STGUP_EX where XML_STGUP_ID in (select XML_STGUP_ID from CI_XML_STGUP where XML_STG_CTL_ID="
							+ Long.toString(oRunNumber) + " )");
			stmt
					.execute("delete from CI_XML_STGUPEXP where XML_STGUP_ID in (select XML_STGUP_ID from CI_XML_STGUP where XML_STG_CTL_ID="
							+ Long.toString(oRunNumber) + " )");
			stmt.execute("delete from CI_XML_STGUP where XML_STG_CTL_ID = "
					+ Long.toString(oRunNumber));
			stmt.close();

			// now open the respective browser and upload the records

			if (oFileType.equals("CSV")) {
				// it is a CSV
				oBrowser = new CSVFileBrowser(oServerUtil, RequestSchemaRoot,
						ResponseSchemaRoot, mRequestMap, oFileType);
			} else if (oFileType.equals("SEQ")) {
				oBrowser = new SequentialFileBrowser(oServerUtil,
						RequestSchemaRoot, ResponseSchemaRoot, mRequestMap,
						oFileType);
			} else if (oFileType.equals("DB")){
				// If the file Type is not CSV or SEQ, then we're dealing with
				// a DB
				DBBrowserConn = connect(CONNECTION_USE_DB_BROWSER);
				oBrowser = new DBFileBrowser(oConn, DBBrowserConn,
						RequestSchemaRoot, ResponseSchemaRoot, mRequestMap, oServerUtil,
						oFileType, oRunNumber);
			} else {
				throw new AdapterRequestExecutionException(new XAI_Message(
						1001, "Invalid file type \""
								+ oFileType + "\""));
			}
			
			oBrowser.open(oFileName, oFileExpectedEncoding);			

			oState = 2;
			// Each record is staged and committed inside this call, so staged rows survive a later
			// rollback.
			processAllRecords(oBrowser, RequestSchemaRoot);
			oState = 5;

			// At the end update the control table with the last record
			// processed.
			if ((oSuccessRecords == 0) && (oLastRecord > 0)) {

				updateControlRecord(0, STAGING_STATUS_ERROR, "Record upload failed for "+oErrorRecords+" records. See log for details");
				Statement DelStmt = oConn.createStatement();
				DelStmt
						.execute("delete from CI_XML_STGUP where XML_STG_CTL_ID = "
								+ Long.toString(oRunNumber));
				DelStmt.close();
			} else {
				// This branch also covers an empty source: zero records read gives status C with
				// count 0. Otherwise LO rows become P first, then the control row records the
				// success count.
				updateStagingRecordsStatus();
				// at this moment, a control has been completed until the last
				// records was invoked
				updateControlRecord(oSuccessRecords, STAGING_STATUS_COMPLETE);
			}

			oConn.commit();
			oState = 7;
			return buildresponseXML();

		} catch (Throwable e) {
			// RollBack and send an error

			try {
				if (oConn != null)
					oConn.rollback();
			} catch (SQLException e1) {
				oServerUtil.log("BatchInterfaceAdapter - Error during rollback:"
						+ e.toString());
			}

			oServerUtil
					.log(
							"BatchInterfaceAdapter - Error while executing request: "
									+ e.toString() + " state is " + oState, e);

			// Adapter exceptions pass through unchanged; anything else is wrapped with message
			// number 1001 and its toString text.
			if (e instanceof AdapterRequestExecutionException) {
				throw (AdapterRequestExecutionException) e;
			}

			throw new AdapterRequestExecutionException(new XAI_Message(
					1001, e.toString()));

		} finally {
			// disconnect from CIS
			try {
			    // Both connections are closed separately, so a failure closing one is logged and
			    // does not keep the other open.
			    if (DBBrowserConn != null) {
			        DBBrowserConn.close();
			    }
			}
			catch (SQLException e) {
                oServerUtil.log("BatchInterfaceAdapter - Error during Database browser connection closing:" + e.getMessage());			    
			}
			try {
			    if (oConn!=null) oConn.close();
			} catch (SQLException e) {
				oServerUtil
						.log("BatchInterfaceAdapter - Error during connection closing:"
								+ e.getMessage());
			}
			oConn = null;
		}
	}

	private long generateMsgIdNumber() throws Exception {

		// Example: run 42, record 7 gives 4200007. Ids stay distinct across runs only while a run
		// has fewer than 100000 records.
		long lMsgIdNumber = (oRunNumber) * 100000 + oLastRecord;

		return lMsgIdNumber;
	}

	private boolean getRequestParms() {
		// A missing, valueless or empty runNumber node leaves run number 0.
		Node runNumberNode = (Node) mRequestMap.get("Request.runNumber");
		if (runNumberNode != null && runNumberNode.getNodeValue() != null
				&& !runNumberNode.getNodeValue().equals("")) {
			oRunNumber = Long.parseLong(runNumberNode.getNodeValue());
		} else {
			oRunNumber = 0;
		}
		// When recordXSL is not set, oXSLFile is not assigned and processRecord applies no
		// transform.
		String XSLFileParm = oServiceContext.getParameterValue("recordXSL");
		if (XSLFileParm != null) {
			oXSLFile = oRequestServerUtil.getFullXSLFileName(XSLFileParm);
		} else {
			XSLFileParm = "";
		}

		// Basic checking of parm values entered by the user.
		oJDBCConnection = oServiceContext.getParameterValue("JDBCConnection");

		if (oJDBCConnection == null)
			oJDBCConnection = "";
		return true;
	}

	/**
	 * Nothing is read from the external parameters; the returned context is what executeRequest
	 * later receives and casts.
	 */
	public Object init(ServerUtil pServerUtil, IExternalParameters pAdapterParms)
			throws XAI_Exception {

		BatchInterfacesInputAdapterContext AdapterContext = new BatchInterfacesInputAdapterContext();

		pServerUtil.log("CISBatchinterfaceInput Adapter initialization completed.");
		return AdapterContext;

	}

	/**
	 * Inserts one staging row for the current record and commits it, which keeps each record's
	 * outcome independent of later records. Every failure is rethrown as a plain Exception that
	 * keeps only the message.
	 */
	private void insertRequestInStaging(String requestXML, String pStatusFlag) throws Exception {
		try {
			long msgId = generateMsgIdNumber();
			String inssql = "insert into CI_XML_STGUP (XML_STGUP_ID,XML_STG_CTL_ID, CRE_DTTM, XML_STG_STATUS_FLG,APP_SVC_ID, XML_REQUEST)  values (?,?,?,?,?,?)";
			PreparedStatement pstmt = oConn.prepareStatement(inssql);
			pstmt.setBigDecimal(1, BigDecimal.valueOf(msgId));
			pstmt.setBigDecimal(2, BigDecimal.valueOf(oRunNumber));
			java.sql.Timestamp ts = new java.sql.Timestamp((new java.util.Date()).getTime());
			pstmt.setTimestamp(3, ts);
			pstmt.setString(4, pStatusFlag);
			pstmt.setString(5, oApplServiceName);
			// Oracle is detected from the connection metadata on every insert; if detection fails,
			// the record takes the plain setString path.
			boolean isOracle = isConnectedToOracle(oConn);
			
			// large requests on Oracle are written through the CLOB after the insert
			boolean useUpdateClob = requestXML.length() > MAX_CLOB_SETSTRING_SIZE && isOracle; 
			if (useUpdateClob) {
                pstmt.setString(6, " ");
			}
			 else {
				pstmt.setString(6, requestXML);
			}
			try {
				pstmt.execute();
			} finally {
				pstmt.close();
			}

			// The row just inserted on this connection is read back to get its CLOB, which is then
			// overwritten with the full text.
			if (useUpdateClob) {
				PreparedStatement ps = oConn
						.prepareStatement("select XML_REQUEST from CI_XML_STGUP where XML_STGUP_ID =  ?");
				ps.setBigDecimal(1, BigDecimal.valueOf(msgId));
				ResultSet rs = ps.executeQuery();
				rs.next();
				Clob clob = rs.getClob(1);
				try {
					// An IOException is logged, the placeholder row is removed and the record
					// fails. An SQLException reaches the outer catch.
					updateOracleCLOB(clob, requestXML);
				} catch (IOException e) {

					oServerUtil
							.log("\nProblem updating  XML Request (a CLOB) for Staging Upload Id:"
									+ msgId + "\nXML Request:\n" + requestXML,e);
					// The placeholder row is deleted so that a failed record does not stay staged
					// with a blank request.
					pstmt = oConn.prepareStatement("delete from CI_XML_STGUP where XML_STGUP_ID = ?");
					pstmt.setBigDecimal(1, BigDecimal.valueOf(msgId));
					pstmt.execute();
					pstmt.close();
					throw e;
				} 
				finally {
					rs.close();
					ps.close();
				}

			}

			// in debug mode, trace the inserted record
			if (oIsDebug) {
				oRequestServerUtil
						.debug("rec " + oLastRecord + "inserted. id=" + msgId
								+ " run num=" + oRunNumber + " time="
								+ ts.toString() + "req=" + requestXML);
			}
			// Only LO rows move the control row to I. The count already includes this record,
			// since processRecord incremented it before staging; the third good record writes 3.
			if (pStatusFlag.equals(STAGING_STATUS_LOADED))
			    updateControlRecord(oSuccessRecords, STAGING_STATUS_EXECUTING);
			// This commit also makes the control-row update visible, so the run's progress shows
			// while it is still going.
			oConn.commit();
		} catch (Exception e) {
			throw new Exception("Error inserting record in staging:"
					+ e.getMessage());
		}

	}

	private void logException(String pMsg, Throwable pException) {
		oServerUtil.log(pMsg, pException);
	}

	/**
	 * Stores every element and attribute of the request under a dotted path key. Repeated names
	 * get a suffix: <Request runNumber="5"><Item/><Item/></Request> gives keys Request,
	 * Request.runNumber, Request.Item and Request.Item_1. Children of the second Item then use the
	 * prefix "Request.Item_1.". Text nodes are not mapped.
	 */
	private void mapRequestXML(Node pCurrNode, String pCurrQualifier) {

		int i = 0;

		if (pCurrNode != null) {
			String NewQualifier = pCurrQualifier + pCurrNode.getNodeName();
			String KeyInMap = NewQualifier;

			// repeated names get a numeric suffix
			while (mRequestMap.containsKey(KeyInMap)) {
				KeyInMap = NewQualifier + "_" + ++i;
			}

			// Process the current node
			mRequestMap.put(KeyInMap, pCurrNode);
			KeyInMap += ".";

			if (pCurrNode.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap Attributes = pCurrNode.getAttributes();

				for (i = 0; i < Attributes.getLength(); i++) {
					mapRequestXML(Attributes.item(i), KeyInMap);
				}

				Node ChildNode = pCurrNode.getFirstChild();

				while (ChildNode != null) {
					if (ChildNode.getNodeType() == Node.ELEMENT_NODE) {
						mapRequestXML(ChildNode, KeyInMap);
					}

					ChildNode = ChildNode.getNextSibling();
				}
			}
		}
	}

	private void processAllRecords(SetBrowser browser, ISchemaNode RequestSchemaRoot)
			throws Exception {

		try {
			// Errors of single records are swallowed. A failure of the browser itself ends the
			// loop, is logged and thrown on, so the run fails. The browser is always closed.
			while (browser.next()) {
				try {
					processRecord(RequestSchemaRoot);
				} catch (Exception e) {
					// We are ignoring the errors of individual records here as we are capturing
					// the number of success and error records and processRecord() logs the exception				
				}
			}

		} catch (Exception e) {
			logException(
					"BatchInterfaceAdapter - Exception while processing record: "
							+ e.toString(), e);
			throw e;
		} finally {
			// Closing here covers both a normal end of records and a browser failure.
			browser.close();
		}
	}

	/**
	 * Builds one record's request XML and stages it. A success is staged with status LO. A failure
	 * in browsing, transforming or wrapping is counted as an error and staged as an <Error>
	 * element with status UE. Exceptions from staging are logged and not rethrown.
	 */
	public void processRecord(ISchemaNode RequestSchemaRoot) throws Exception {
		String RequestXML = null;
		boolean ErrorOccured = false;
		String StatusFlag = STAGING_STATUS_LOADED;

		try {
			// Incremented first, so the message id, the log lines and the staged row all use this
			// record's number.
			oLastRecord++;

			Vector vIndex = new Vector();
			RequestXML = oBrowser.visitSchema(RequestSchemaRoot, vIndex);
			if (oIsDebug) {
				oRequestServerUtil.debug("rec " + oLastRecord
						+ " after browser:" + RequestXML);
			}
			// apply the record XSL, if any
			if (oXSLFile != null) {
				RequestXML = oServerUtil.getXMLUtil().getXSLUtil()
						.transform(oXSLFile, RequestXML);
			}
			if (oIsDebug) {
				oRequestServerUtil.debug("rec " + oLastRecord
						+ " after xsl:" + RequestXML);
			}

			RequestXML = wrapResponse(RequestXML);
			oSuccessRecords++;

		} catch (Exception e) {
			oServerUtil.log("BatchInterfaceAdapter - Error processing record number "
					+ oLastRecord + ": ", e);
			oErrorRecords++;
			ErrorOccured = true;
			// The exception text is escaped so that the staged error stays well-formed XML.
			RequestXML = "<Error>" + 
			             oServerUtil.getXMLUtil().convertXMLSpecialCharacters(e.toString()) + 
			             "</Error>";

		} finally {
			// the record is staged in any case, with its status
			try {
				if (ErrorOccured)
					StatusFlag = STAGING_STATUS_UPLOAD_ERROR;
				// A record is staged whether or not it failed, so each record read leaves a row
				// unless the insert itself fails.
				insertRequestInStaging(RequestXML, StatusFlag);
			} catch (Exception e) {
				oServerUtil.log("BatchInterfaceAdapter - Error inserting record number "
						+ oLastRecord + ": ", e);
				// a record counts once: only a successful one moves to the errors
				if (!ErrorOccured) {
					oSuccessRecords--;
					oErrorRecords++;
				}
			}
		}
	}

	public void refreshExternalParameters(ServerUtil pServerUtil,
			IExternalParameters pAdapterParms, Object pAdapterContext) {
	}

	private void updateControlRecord(long lastRecord, String statusFlag) throws Exception {
	    updateControlRecord(lastRecord, statusFlag, " ");
	}
	
	/**
	 * Writes status, count, run time and comment to the run's control row without committing; it
	 * becomes final at the next commit. The two-argument form passes a single space as the
	 * comment.
	 */
	private void updateControlRecord(long lastRecord, String statusFlag, String pComments) throws Exception {
		try {

			String updsql = "update CI_XML_STG_CTL set XML_STG_STATUS_FLG=?, NBR_RECORD_UPLD=?, RUN_DTTM=? , COMMENTS=? where XML_STG_CTL_ID =?";
			PreparedStatement pstmt = oConn.prepareStatement(updsql);

			pstmt.setString(1, statusFlag);
			pstmt.setLong(2, lastRecord);
			pstmt.setTimestamp(3, new java.sql.Timestamp((new java.util.Date())
					.getTime()));
			pstmt.setString(4, pComments); 
			pstmt.setBigDecimal(5, BigDecimal.valueOf(oRunNumber));
			pstmt.execute();
			pstmt.close();
		} catch (Exception e) {
			throw new Exception(
					"BatchInterfaceAdapter - Error updating control record :"
							+ e.toString());

		}

	}

	/**
	 * Only this run's LO rows become P; UE rows keep their status and stay out of the pending set.
	 */
	private void updateStagingRecordsStatus() throws Exception {
		try {

			String cmd = "update CI_XML_STGUP set XML_STG_STATUS_FLG='"+STAGING_STATUS_PENDING+"' where XML_STG_STATUS_FLG='"+STAGING_STATUS_LOADED+"' and  XML_STG_CTL_ID="
					+ Long.toString(oRunNumber);
			Statement stmt = oConn.createStatement();
			stmt.execute(cmd);
			stmt.close();
		} catch (Exception e) {
			throw new Exception(
					"BatchInterfaceAdapter - Error updating staging records status to ready (RE) :"
							+ e.toString());
		}
	}

	/**
	 * The record XML is placed unchanged between the Body tags, so it must already be escaped
	 * where needed.
	 */
	private String wrapResponse(String responseXML) {

		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='urn:schemas-xmlsoap-org:envelope'>\n"
				+ "<SOAP-ENV:Body>\n"
				+ responseXML
				+ " </SOAP-ENV:Body>\n"
				+ "</SOAP-ENV:Envelope>\n";
	}

	/**
	 * No admin commands are handled; the result is always null.
	 */
	public String executeAdminCommand(Object pAdapterContext,
			ServerUtil pServerUtil, IServerAdminCommand pCommand) {
		return null;
	}
	
	/**
	 * The match is on the upper-cased product name, and DB2 is tested before Oracle. Other
	 * products, and metadata failures, raise a plain Exception.
	 */
	private String determineDatabaseSourceType(Connection pConn) throws Exception {
		  try {
		    DatabaseMetaData metaData = pConn.getMetaData();
		    String databaseName = metaData.getDatabaseProductName().toUpperCase();
		    if (databaseName.indexOf("DB2") > -1) {
		      return SOURCE_TYPE_DB2;
		    } else if (databaseName.indexOf("ORACLE")  > -1) {
		      return SOURCE_TYPE_ORACLE;
		    } else {
		    	throw new Exception("Unsupported Database: "+ databaseName);
		    }		    
		    
		  } catch (SQLException e) {
		    throw new Exception(e.toString());
		  }
	}

	/**
	 * Every exception maps to false, so an unsupported or unreachable database is treated as not
	 * Oracle.
	 */
	public boolean isConnectedToOracle(Connection pConn) {
		  try {
			return SOURCE_TYPE_ORACLE.equals(determineDatabaseSourceType(pConn));
		  } catch (Exception e) {
			  return false;
		  }
	}
	
	/**
	 * Casts to the Oracle driver's CLOB and writes the whole text through its character stream.
	 * Closing the writer finishes the write, so the caller must not read the CLOB before this
	 * returns.
	 */
	private void updateOracleCLOB(Clob clob, String data) throws SQLException,
			IOException {

		CLOB oracleClob = (CLOB) clob;
		Writer writer = oracleClob.getCharacterOutputStream();
		writer.write(data);
		writer.flush();
		writer.close();

	}
}
