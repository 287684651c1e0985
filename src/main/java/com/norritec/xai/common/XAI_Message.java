package com.norritec.xai.common;

import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.externalparameters.db.PasswordCiphering;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A message of the XAI server: a number in category 11011 with up to two parameters. The texts
 * come from the message table (through an Iterator of IMessageRawText), else from the default
 * texts below. A text names its parameters %1 and %2.
 */
public class XAI_Message {

	public static final int MESSAGE_CATEGORY = 11011;

	private static final Map<Integer, String> DEFAULT_TEXTS = new HashMap<Integer, String>();
	private static volatile Map<Integer, String> oTexts = DEFAULT_TEXTS;

	static {
		DEFAULT_TEXTS.put(1001, "XAI error: %1");
		DEFAULT_TEXTS.put(1006, "The request is not a valid XML document: %1");
		DEFAULT_TEXTS.put(1007, "The SOAP envelope has no Body element");
		DEFAULT_TEXTS.put(1008, "The SOAP Body is empty");
		DEFAULT_TEXTS.put(1010, "Service %1 is not active");
		DEFAULT_TEXTS.put(1011, "No adapter is defined for service %1");
		DEFAULT_TEXTS.put(1012, "Adapter %1 is not listed in the registry");
		DEFAULT_TEXTS.put(1014, "Adapter %1 has no class");
		DEFAULT_TEXTS.put(1015, "Adapter %1 could not be created: %2");
		DEFAULT_TEXTS.put(1016, "Unexpected error: %1");
		DEFAULT_TEXTS.put(1018, "The request schema could not be loaded: %1");
		DEFAULT_TEXTS.put(1019, "The response schema could not be loaded: %1");
		DEFAULT_TEXTS.put(1021, "The schema format is not supported");
		DEFAULT_TEXTS.put(1026, "The %1 XSL transformation failed: %2");
		DEFAULT_TEXTS.put(1027, "The transformation gave no result");
		DEFAULT_TEXTS.put(1028, "No envelope handler identifies the request");
		DEFAULT_TEXTS.put(2801, "No JNDI server is given");
		DEFAULT_TEXTS.put(2802, "JNDI server %1 is not defined");
		DEFAULT_TEXTS.put(2803, "Invalid run number: %1");
		DEFAULT_TEXTS.put(2804, "LDAP error: %1");
		DEFAULT_TEXTS.put(2805, "Invalid transaction type: %1");
		DEFAULT_TEXTS.put(2806, "LDAP import failed: %1");
		DEFAULT_TEXTS.put(2807, "The id %1 is too long and was skipped");
		DEFAULT_TEXTS.put(5000, "Upload failed: %1");
		DEFAULT_TEXTS.put(5001, "Upload partly failed: %1");
		DEFAULT_TEXTS.put(5002, "The request could not be uploaded: %1");
		DEFAULT_TEXTS.put(5003, "The upload source could not be initialized: %1");
	}

	private final int oNumber;
	private final String[] oParameters;
	private Map oMessageData;

	public XAI_Message(int pNumber) {
		oNumber = pNumber;
		oParameters = null;
	}

	public XAI_Message(int pNumber, String pParm1) {
		oNumber = pNumber;
		oParameters = new String[] {pParm1};
	}

	public XAI_Message(int pNumber, String pParm1, String pParm2) {
		oNumber = pNumber;
		oParameters = new String[] {pParm1, pParm2};
	}

	public XAI_Message(Throwable pException) {
		this(1016, pException.toString());
	}

	public int getMessageNumber() {
		return oNumber;
	}

	public int getMessageCategory() {
		return MESSAGE_CATEGORY;
	}

	public String[] getMessageParameters() {
		return oParameters;
	}

	public void setMessageData(Map pData) {
		oMessageData = pData;
	}

	public String getMessageText() {
		String text = getMessageText(oNumber);
		for (int i = 0; oParameters != null && i < oParameters.length; i++) {
			text = text.replace("%" + (i + 1), String.valueOf(oParameters[i]));
		}
		return text.replaceAll(" ?%\\d", "");
	}

	public static String getMessageText(int pNumber) {
		String text = oTexts.get(pNumber);
		return text != null ? text : "XAI message " + pNumber + " %1 %2";
	}

	/**
	 * Takes the texts of an Iterator of IMessageRawText; the default texts stay for the numbers it
	 * does not give.
	 */
	public static void init(Iterator pTexts) {
		Map<Integer, String> texts = new HashMap<Integer, String>(DEFAULT_TEXTS);
		while (pTexts.hasNext()) {
			IMessageRawText text = (IMessageRawText) pTexts.next();
			texts.put(text.getNumber(), text.getText());
		}
		oTexts = texts;
	}

	/**
	 * Reloads the texts of the given language from the message table, through the JDBC
	 * connection that the messagesJDBCConnection option (else defaultJDBCConnection) names in
	 * the given parameters. Without such a connection the default texts stay.
	 */
	public static void init(IExternalParameters pParms, String pLanguage) {
		String connName = getOption(pParms, "messagesJDBCConnection");
		if (connName == null) {
			connName = getOption(pParms, "defaultJDBCConnection");
		}
		IExternalParameters connParm = pParms.getListParameterItem("JDBCConnections", connName);
		Map<Integer, String> texts = new HashMap<Integer, String>(DEFAULT_TEXTS);
		if (connParm != null) {
			try (Connection conn = openConnection(connParm);
				 PreparedStatement stmt = conn.prepareStatement("select MESSAGE_NBR, MESSAGE_TEXT from CI_MSG_L"
					+ " where MESSAGE_CAT_NBR = ? and MESSAGE_NBR > 1000 and MESSAGE_NBR <= 10000 and LANGUAGE_CD = ?")) {
				stmt.setInt(1, MESSAGE_CATEGORY);
				stmt.setString(2, pLanguage);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					texts.put(rs.getInt(1), rs.getString(2));
				}
			} catch (SQLException e) {
				// The default texts stay.
			}
		}
		oTexts = texts;
	}

	/**
	 * Opens a connection of the JDBCConnections list as the server opens it at start
	 * (ServerUtil.getJDBCConnection): by its jdbcURL, its password deciphered (else taken as
	 * given), and with its databaseSchema, unless that is the user, as table owner.
	 */
	private static Connection openConnection(IExternalParameters pConnParm) throws SQLException {
		String url = pConnParm.getParameterValue("jdbcURL");
		String user = pConnParm.getParameterValue("databaseUser");
		String password = pConnParm.getParameterValue("databaseUserPassword");
		String deciphered = PasswordCiphering.decipher(password);
		if (deciphered != null && deciphered.length() > 0) {
			password = deciphered;
		}
		Connection conn = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
		String schema = pConnParm.getParameterValue("databaseSchema");
		if (schema != null && schema.length() > 0 && !schema.equalsIgnoreCase(user)) {
			conn = MiscDatabaseUtil.getConnectionWithDBSchema(conn, 1, schema);
		}
		return conn;
	}

	private static String getOption(IExternalParameters pParms, String pName) {
		IExternalParameters option = pParms.getListParameterItem("Options", pName);
		return option == null ? null : option.getParameterValue("value");
	}
}
