package com.norritec.xai.adapters.batchinterfacesinput;

import com.norritec.xai.server.TestXAIServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Support of the batch input tests: the server of the registry of src/test/resources/batch, the
 * rows they put in its database with bound statements, and what a run leaves there.
 */
class BatchRuns {
	private static final String URL = "jdbc:h2:mem:batch;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";
	private static final String ENVELOPE_START = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='urn:schemas-xmlsoap-org:envelope'>\n<SOAP-ENV:Body>\n";
	private static final String ENVELOPE_END = " </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";

	private final TestXAIServer oServer;

	BatchRuns() throws Exception {
		oServer = new TestXAIServer("src/test/resources/batch/XAIParameterInfo.xml");
	}

	/** Sends the service its request for the run number; returns the response. */
	String run(String pService, long pRunNumber) throws Exception {
		return oServer.serve("<" + pService + "><Request runNumber=\"" + pRunNumber + "\"/></" + pService + ">");
	}

	static String counts(String pErrorCode, int pTotal, int pSuccess, int pError) {
		return "<Response>\n<ResponseErrorCode>" + pErrorCode + "</ResponseErrorCode>\n<TotalRecords>" + pTotal
				+ "</TotalRecords>\n<SuccessRecords>" + pSuccess + "</SuccessRecords>\n<ErrorRecords>" + pError
				+ "</ErrorRecords>\n</Response>\n";
	}

	static String failure(String pText) {
		return "<ResponseStatus>F</ResponseStatus>\n<ResponseCode>1001</ResponseCode>\n<ResponseText>XAI error: " + pText
				+ "</ResponseText>\n<ResponseData />\n";
	}

	/** Puts control row pRunNumber afresh with its file name and its parameters (name, value, ...). */
	static void control(long pRunNumber, String pFileName, String... pParameters) throws SQLException {
		update("delete from CI_XML_STGCTL_P where XML_STG_CTL_ID = ?", pRunNumber);
		update("delete from CI_XML_STG_CTL where XML_STG_CTL_ID = ?", pRunNumber);
		update("insert into CI_XML_STG_CTL (XML_STG_CTL_ID, XML_STG_FILE_NAME) values (?, ?)", pRunNumber, pFileName);
		for (int i = 0; i < pParameters.length; i += 2) {
			update("insert into CI_XML_STGCTL_P (XML_STG_CTL_ID, XML_STG_CTL_PARM, XML_STG_CTL_PVAL) values (?, ?, ?)", pRunNumber, pParameters[i], pParameters[i + 1]);
		}
	}

	/** The database source of BatchAccountDB: accounts 2001 to 2004 (2003 inactive), 2005 (status N) without name, and their phones. */
	static void source() throws SQLException {
		update("create table if not exists BATCH_ACCT (ACCT_ID CHAR(4) primary key, STATUS CHAR(2), NAME VARCHAR2(30))");
		update("create table if not exists BATCH_PHONE (ACCT_ID CHAR(4), PHONE_NBR VARCHAR2(12), primary key (ACCT_ID, PHONE_NBR))");
		String[][] accounts = {{"2001", "A", "Eve Hart"}, {"2002", "A", "Fay Kim"}, {"2003", "I", "Gus Lim"}, {"2004", "A", "Hal Ng"}, {"2005", "N", null}};
		for (String[] account : accounts) {
			update("merge into BATCH_ACCT key (ACCT_ID) values (?, ?, ?)", (Object[]) account);
		}
		String[][] phones = {{"2001", "555-1001"}, {"2001", "555-1002"}, {"2004", "555-4001"}};
		for (String[] phone : phones) {
			update("merge into BATCH_PHONE key (ACCT_ID, PHONE_NBR) values (?, ?)", (Object[]) phone);
		}
	}

	/** The control row as "status|records|comments". */
	static String controlRow(long pRunNumber) throws SQLException {
		List<String> rows = query("select XML_STG_STATUS_FLG || '|' || NBR_RECORD_UPLD || '|' || COMMENTS from CI_XML_STG_CTL where XML_STG_CTL_ID = ?", pRunNumber);
		return rows.get(0);
	}

	/** The rows staged for the run, by id, as "status|request" (the request without its envelope). */
	static List<String> staged(long pRunNumber) throws SQLException {
		List<String> rows = new ArrayList<String>();
		for (String row : query("select XML_STG_STATUS_FLG || '|' || XML_REQUEST from CI_XML_STGUP where XML_STG_CTL_ID = ? order by XML_STGUP_ID", pRunNumber)) {
			rows.add(row.replace(ENVELOPE_START, "").replace(ENVELOPE_END, ""));
		}
		return rows;
	}

	/** A staged row as it is stored: "id|run|service|request". */
	static String stagedRow(long pId) throws SQLException {
		return query("select XML_STGUP_ID || '|' || XML_STG_CTL_ID || '|' || APP_SVC_ID || '|' || XML_REQUEST from CI_XML_STGUP where XML_STGUP_ID = ?", pId).get(0);
	}

	private static void update(String pSql, Object... pValues) throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL, "sa", "");
				PreparedStatement statement = connection.prepareStatement(pSql)) {
			for (int i = 0; i < pValues.length; i++) {
				statement.setObject(i + 1, pValues[i]);
			}
			statement.executeUpdate();
		}
	}

	private static List<String> query(String pSql, Object pValue) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection connection = DriverManager.getConnection(URL, "sa", "");
				PreparedStatement statement = connection.prepareStatement(pSql)) {
			statement.setObject(1, pValue);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				rows.add(resultSet.getString(1));
			}
		}
		return rows;
	}
}
