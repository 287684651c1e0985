package com.norritec.xai.server;

import com.norritec.xai.common.IMessageRawText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class implements the access to the Message Text in the database. It provides the functionality
 * to access message repository tables, from which the message texts that are defined can be received. 
 * 
 */
class DBMessageInitiator implements IMessageRawText,  Iterator {

	/**
	 * The name of the option that contains the JDBC connection to be used to read standard messages.
	 */
	private static final String JDBC_CONNECTION_OPTION_NAME = "messagesJDBCConnection";
	
	/**
	 * Only category 11011 messages numbered 1001 through 10000 are read. The language is bound as
	 * the trailing parameter in init.
	 */
	private static final String READ_MSGS_SQL = "select MESSAGE_NBR , MESSAGE_TEXT from CI_MSG_L " +
								"      where MESSAGE_CAT_NBR = 11011 and MESSAGE_NBR > 1000 and MESSAGE_NBR <= 10000 " +
								"       and LANGUAGE_CD =";

	// Column names for the above sql.	
	private static final String MSG_NUM_COL_NAME = "MESSAGE_NBR";
	private static final String MSG_TEXT_COL_NAME = "MESSAGE_TEXT";
	private String oCurrMsgText = null;
	private int oCurrMsgNumber;
	private boolean oHasNext = false; 
	private Connection oConn = null;
	private Statement oStmt = null;
	private ResultSet oRs = null;
	
	/**
	 * The connection is closed in finally even if closing the result set or statement fails.
	 * Resetting the fields makes a repeated call do nothing.
	 */
	private void freeJDBCResources() {
		try {
			if (oRs != null)
				oRs.close();
			if (oStmt != null)
				oStmt.close();	
		}
		catch (SQLException SQLEx) {			
		}
		finally {			
			try {
				if (oConn != null)
					oConn.close();
			}
			catch (SQLException SQLEx) {				
			}
			oConn = null;
			oStmt = null;
			oRs = null;		
		}
	}
	
	/**
	 * Implement interface IMessageRawText 
	 */
	public int getNumber() {
		return oCurrMsgNumber;
	}
	
	public String getText() {
		return oCurrMsgText;
	}
	
	/**
	 * Implement interface java.util.Iterator 
	 */
	public boolean hasNext() {
		return oHasNext;
	}


	/**
	 * Initializer: opens the query that reads the messages of the given language.
	 */	 
	protected void init(ServerUtil pServerUtil, String pLanguage) {
		try {
			String JDBCConnectionName = pServerUtil.getServerOption(JDBC_CONNECTION_OPTION_NAME);
			oConn = pServerUtil.getJDBCConnection(JDBCConnectionName);
			if (oConn == null) {
				if (JDBCConnectionName == null)
					JDBCConnectionName = "";
				pServerUtil.log("Connection \'"+JDBCConnectionName+"\' for reading messages could not be obtained." +
						" Default Messages will be used");
				return;
			}
			PreparedStatement LanguageStmt = oConn.prepareStatement(READ_MSGS_SQL+"?");
			oStmt = LanguageStmt;
			LanguageStmt.setString(1, pLanguage);
			oRs = LanguageStmt.executeQuery();
			// One row is read ahead so that hasNext answers without touching the database.
			oHasNext = oRs.next();
			if (!oHasNext)
				freeJDBCResources();
		}
		catch (SQLException SQLEx) {
			pServerUtil.log("Message reading from database initialization failed:"+SQLEx.toString());
			freeJDBCResources();
		}
	}


	/**
	 * Implement interface java.util.Iterator 
	 */
	public Object next() {
		boolean CurrRowRetrieved = false;
		try {
			if (!oHasNext)
				throw new NoSuchElementException(); 
			oCurrMsgNumber = oRs.getInt(MSG_NUM_COL_NAME);
			oCurrMsgText = oRs.getString(MSG_TEXT_COL_NAME);
			CurrRowRetrieved = true;
			oHasNext = oRs.next();
			if (!oHasNext)
				freeJDBCResources();
		}
		catch (SQLException SQLEx) {
			// A failure while reading the current row raises NoSuchElementException. A failure
			// while advancing keeps the row just read and ends the iteration.
			freeJDBCResources();
			if (!CurrRowRetrieved)
				throw new NoSuchElementException();
			oHasNext = false;
		}
		return this; 
	}

	/**
	 * Implement interface java.util.Iterator
	 */
	public void remove() {
		throw new UnsupportedOperationException(); 
	}

}
