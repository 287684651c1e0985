package com.norritec.xai.common.jdbc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Adds the owner from the "TableOwner" connection property as a prefix to table names in SELECT,
 * INSERT, UPDATE and DELETE text. With owner OWN, "SELECT * FROM A, B WHERE X IN (SELECT Y FROM
 * C)" becomes "SELECT * FROM OWN.A, OWN.B WHERE X IN (SELECT Y FROM OWN.C)". Keywords are matched
 * with single spaces around them, so a FROM next to a tab or newline is not found.
 */
class SQLManipulator {
	private static final String _ORDER_BY_ = " ORDER BY ";

	private static final String _GROUP_BY_ = " GROUP BY ";

	private static final String UPDATE_ = "UPDATE ";

	private static final String _INTO_ = " INTO ";

	private static final String CLOSE_PARENTHESIS = ")";

	private static final String SELECT_ = "SELECT ";

	private static final String _WHERE_ = " WHERE ";

	private static final String _FROM_ = " FROM ";

	private static final int STMT_TYPE_SELECT = 1;

	private static final int STMT_TYPE_INSERT = 2;

	private static final int STMT_TYPE_UPDATE = 3;

	private static final int STMT_TYPE_DELETE = 4;

	/** This property is used to contain a map for all manipulated SQL
	 * statements. 
	 */
	private static final String MANIPULATED_SQL_MAP_PROPERTY = "ManipulatedSQLMap";
	

	private String dbOwner;
	
	/**
	 * This method manipulates a given SQL statement to have the proper DB
	 * owner prefixes on all referenced tables.
	 * @param pSql - The SQL statement to be manipulated.
	 * @param pConPropertyMap -A map containing XAI specific information 
	 * @return - The manipulated SQL statement.
	 */
	protected static String getManipulatedSQL(String pSql, Map pConPropertyMap ) {
		//Try to get the manipulated SQL map from the connection's property map
		Map manipulatedSqlMap = (Map)pConPropertyMap.get(MANIPULATED_SQL_MAP_PROPERTY);
		
		//If no manipulated sql map is found, then set it up.
		if (manipulatedSqlMap == null) {
			//Use the property map as the synchronization object.
			synchronized(pConPropertyMap) {
				//Make sure another thread didn't create the map in case was created
				//while we were obtaining a lock.
				manipulatedSqlMap = (Map)pConPropertyMap.get(MANIPULATED_SQL_MAP_PROPERTY);
				//Now create a map if it was not created yet.
				if (manipulatedSqlMap == null) {
					// The second check runs under a lock on the property map, so callers sharing
					// that map end up storing a single cache map, which is synchronized.
					manipulatedSqlMap = Collections.synchronizedMap(new HashMap());
					pConPropertyMap.put(MANIPULATED_SQL_MAP_PROPERTY,manipulatedSqlMap);
				}//end if
			}//end synchronized
		}//end if

		//Get the manipulated version of the SQL statement if it exists
		String resultSQL = (String)manipulatedSqlMap.get(pSql);

		//If the SQL was already manipulated, then simply return the result.
		if(resultSQL != null) {
			return resultSQL;
		}//end if

		// Without a "TableOwner" value the statement is returned as is and nothing is cached, so
		// this lookup repeats on every call.
		String dbOwner = (String)pConPropertyMap.get("TableOwner");
		if(dbOwner == null) {
			return pSql;
		}//end if
		
		SQLManipulator manipulator = new SQLManipulator();	
		manipulator.setDbOwner(dbOwner);
		resultSQL = manipulator.manipulateSQL(pSql);
		// The cache key is the exact input text, so statements that differ only in spacing or case
		// are rewritten and stored separately.
		manipulatedSqlMap.put(pSql,resultSQL);
		return resultSQL;
	}
	
	/**
	 * This method manipulates the passed in SQL statement so that the database
	 * owner prefixes are added to all tables referenced. <b>Important Note</b>
	 * This method only handles DML statements.
	 * @param pSql - The SQL statement to be manipulated.
	 * @return - The manipulated SQL staement.
	 */
	private String manipulateSQL(String pSql) {
		StringBuffer resultBuffer = new StringBuffer(2000);
		int stmtType = getSQLStatementType(pSql);
		
		//If the statement type cannot be determined, then must not be DML
		if(stmtType == 0) {
			return pSql;
		}//end if
		
		switch(stmtType) {
			case STMT_TYPE_SELECT :
				processSelect(pSql,resultBuffer);
				break;
			case STMT_TYPE_INSERT :
				processInsert(pSql, resultBuffer);
				break;
			case STMT_TYPE_UPDATE :
				processUpdate(pSql, resultBuffer);
				break;
			case STMT_TYPE_DELETE :
				processDelete(pSql, resultBuffer);
				break;
		}//end switch
		
		return resultBuffer.toString();
	}//manipulateSQL
		
	private void processDelete(String sql, StringBuffer resultBuffer) {
		// Keywords are found in an upper-cased copy, and those positions cut the original text, so
		// the output keeps the caller's casing. Example: "DELETE FROM T1 WHERE X = 1" becomes
		// "DELETE FROM OWN.T1 WHERE X = 1".
		String upperSql = sql.toUpperCase();
		int fromIndex = upperSql.indexOf(_FROM_);
		
		if(fromIndex == -1) {
			resultBuffer.append(sql);
		} else {
			int indexAfterFrom = fromIndex + _FROM_.length();
			int tblNameIndex = getNextNoneBlankCharIndex(sql,indexAfterFrom);
			// When FROM ends the text there is no table name, and the prefix is appended at the
			// end.
			if(tblNameIndex == -1) {
				tblNameIndex = indexAfterFrom;
			}//end if
			resultBuffer.append(sql.substring(0,tblNameIndex))
				.append(getDbOwner()).append(".");
				
			// Only the first table is prefixed here. A later SELECT, such as a subquery in the
			// WHERE clause, is handed to processSelect, and everything before it is copied
			// unchanged.
			int selectIndex = upperSql.indexOf(SELECT_, tblNameIndex);
			if(selectIndex == -1) {
				resultBuffer.append(sql.substring(tblNameIndex));
			} else {
				resultBuffer.append(sql.substring(tblNameIndex, selectIndex));
				processSelect(sql.substring(selectIndex),resultBuffer);	
			}//end if
		}//end if
	}//processDelete
	
	/**
	 * Same steps as processDelete, keyed on " INTO ". Example: "INSERT INTO T1 (A) SELECT A FROM
	 * T2" becomes "INSERT INTO OWN.T1 (A) SELECT A FROM OWN.T2".
	 */
	private void processInsert(String sql, StringBuffer resultBuffer) {
		String upperSql = sql.toUpperCase();
		int intoIndex = upperSql.indexOf(_INTO_);
		
		if(intoIndex == -1) {
			resultBuffer.append(sql);
		} else {
			int indexAfterInto = intoIndex + _INTO_.length();
			int tblNameIndex = getNextNoneBlankCharIndex(sql,indexAfterInto);
			if(tblNameIndex == -1) {
				tblNameIndex = indexAfterInto;
			}//end if
			resultBuffer.append(sql.substring(0,tblNameIndex))
				.append(getDbOwner()).append(".");
				
			int selectIndex = upperSql.indexOf(SELECT_, tblNameIndex);
			if(selectIndex == -1) {
				resultBuffer.append(sql.substring(tblNameIndex));
			} else {
				resultBuffer.append(sql.substring(tblNameIndex, selectIndex));
				processSelect(sql.substring(selectIndex),resultBuffer);	
			}//end if
		}//end if

	}//processInsert
	
	private void processUpdate(String sql, StringBuffer resultBuffer) {
		String upperSql = sql.toUpperCase();
		
		// The table name is taken to follow "UPDATE " (7 characters) and any further spaces.
		// Example: "UPDATE T1 SET A = 1" becomes "UPDATE OWN.T1 SET A = 1".
		int tblNameIndex = getNextNoneBlankCharIndex(sql, UPDATE_.length() );
		if(tblNameIndex == -1) {
			tblNameIndex = UPDATE_.length();
		}//end if
		
		resultBuffer.append(sql.substring(0,tblNameIndex))
				.append(getDbOwner()).append(".");
			
		int selectIndex = upperSql.indexOf(SELECT_, tblNameIndex);
		if(selectIndex == -1) {
			resultBuffer.append(sql.substring(tblNameIndex));
		} else {
			resultBuffer.append(sql.substring(tblNameIndex, selectIndex));
			processSelect(sql.substring(selectIndex),resultBuffer);	
		}//end if
	}//processUpdate
	
	/**
	 * Look for from clause and parse everything following it until an order
	 * by is encountered.  Parse everything up to the from clause into
	 * a result buffer. 
	 * @param sql
	 */
	private void processSelect(String sql, StringBuffer resultBuffer) {
		String upperSql = sql.toUpperCase();
		
		// Only the text from the first " FROM " on is rewritten, and everything from the first "
		// ORDER BY " on is copied verbatim.
		int fromIndex = upperSql.indexOf(_FROM_);
		if(fromIndex > -1) {
			//Extract everything up to the from clause
			resultBuffer.append(sql.substring(0,fromIndex));
			
			//If there is an order by, then don't process it.  Only output it.
			int orderByIndex = upperSql.indexOf(_ORDER_BY_);
			if(orderByIndex == -1) {
				processSelectFrom(sql.substring(fromIndex),resultBuffer);
			} else {
				processSelectFrom(sql.substring(fromIndex,orderByIndex),
						resultBuffer);
				resultBuffer.append(sql.substring(orderByIndex));
			}//end if
		} else {
			resultBuffer.append(sql);
		}//end if
	}//processSelect
	
	/**
	 * This method processes a SQL statement portion containing a FROM clause.
	 * The table name(s) in the from clause are prefixed and the rest (a where
	 * or group by clause, or what follows a closing parenthesis) is processed for
	 * sub-selects.
	 * @param sql - The SQL statement fragment containing the FROM clause
	 * @param resultBuffer - The SQLBuffer into which the result is placed.
	 */
	private void processSelectFrom(String sql, StringBuffer resultBuffer) {
		String upperSql = sql.toUpperCase();
		
		//The table names end either at the where clause (else a group by) or at
		//a closing parenthesis, whichever comes first.
		int whereIndex = upperSql.indexOf(_WHERE_);
		if(whereIndex == -1) {
			whereIndex = upperSql.indexOf(_GROUP_BY_);
		}//end if
		// Whichever of these two comes first ends the table list, and the rest goes to
		// processWhereClause to find nested SELECTs. If both are missing, the whole remainder is
		// treated as the table list.
		int closeParenIndex = upperSql.indexOf(CLOSE_PARENTHESIS);
		// Copies the six characters of " FROM " unchanged.
		resultBuffer.append(sql.substring(0,_FROM_.length()));
		if(closeParenIndex != -1 || whereIndex != -1) {
			if(closeParenIndex == -1 || (whereIndex != -1 && whereIndex < closeParenIndex)) {
				prefixTableNames(sql.substring(_FROM_.length(),whereIndex),resultBuffer);
				processWhereClause(sql.substring(whereIndex),resultBuffer);
			} else {
				prefixTableNames(sql.substring(_FROM_.length(),closeParenIndex),resultBuffer);
				processWhereClause(sql.substring(closeParenIndex),resultBuffer);
			}//end if
		} else {
			prefixTableNames(sql.substring(_FROM_.length()),resultBuffer);
		}//end if
	}//processSelectFrom
	
	/**
	 * This method processes a where clause.  The only positon to look for is 
	 * for a select statement.
	 * @param whereClause
	 * @param resultBuffer
	 */
	private void processWhereClause(String whereClause, StringBuffer resultBuffer) {
		String upperWhereClause = whereClause.toUpperCase();
		// Only the first SELECT is followed here; any later one is reached through the recursive
		// processSelect.
		int selectIndex = upperWhereClause.indexOf(SELECT_);
		if(selectIndex == -1) {
			resultBuffer.append(whereClause);
		} else {
			resultBuffer.append(whereClause.substring(0,selectIndex));
			processSelect(whereClause.substring(selectIndex), resultBuffer);	
		}//end if
	}//processWhereClause
	
	/**
	 * This method takes a comma delimited list of table names and parses out
	 * the table names and adds the DB_OWNER prefixe.  
	 * <b>Assumption:</b>
	 * Table names don't have spaces within them.
	 * @param tablesInFromClause 
	 */
	private void prefixTableNames(String tablesInFromClause, 
			StringBuffer resultBuffer) {
		// Each comma-separated entry is trimmed and prefixed, and an alias stays after the name: "
		// A a1, B" becomes "OWN.A a1, OWN.B". Commas are written back as ", ", and an empty list
		// adds nothing.
		StringTokenizer st = new StringTokenizer(tablesInFromClause, ",");
		while(st.hasMoreTokens()) {
			String table = st.nextToken().trim();
			resultBuffer.append(getDbOwner())
				.append(".")
				.append(table);
			//Any token after the first one should be preceded by a comma.
			if(st.hasMoreTokens()) {
				resultBuffer.append(", ");
			}//end if
		}//end while
	}//prefixTableNames

	/**
	 * This method returns the index of first none blank character in the
	 * string.  If no first none blank character can be found, then return
	 * -1;
	 * @param pStr
	 * @return
	 */
	private int getNextNoneBlankCharIndex(String pStr, int pStartOffset) {
		// Only the space character counts as blank. Returns pStr.length() when only spaces remain,
		// and -1 only when pStartOffset is already at or past the end.
		int i = pStartOffset;
		
		if(i >= pStr.length()) {
			return -1;
		}//end if

		//Move pointer until a none blank character is found.
		while((i < pStr.length()) && (pStr.charAt(i) == ' ')) { 
			i++;
		}//end while
		
		return i;
	}//getNextNoneBlankCharIndex()
	
	/**
	 * This method returns the end index of the word the starts at the given 
	 * pStartOffset within pStr.  A word is defined by consecutive characters
	 * being blank spaces and comma.  If the given pStartOffset points at a
	 * blank or comma, then the length will be zero.
	 * @param pStr
	 * @return
	 */
	protected static int getEndOfWord(String pStr, int pStartOffset) {
		int i = pStartOffset;
		
		if(i >= pStr.length()) {
			return -1;
		}//end if

		//Move pointer until a blank or comma is found.
		while((i < pStr.length()) && 
				(pStr.charAt(i) != ' ') &&
				(pStr.charAt(i) != ',')
			 )
		{ 
			i++;
		}//end while
		
		return i;
	}//getEndOfWord()
	
	/**
	 * Returns the DML statement type of the given SQL, or 0 if it is not DML.
	 * @return int
	 * @param pSql java.lang.String
	 */
	private static int getSQLStatementType(String pSql) {
		// Only an all-upper or all-lower keyword at the very start is recognised. "Select ..." or
		// text with leading blanks returns 0 and passes through unchanged.
		if(pSql.startsWith("SELECT") || pSql.startsWith("select")) {
			return STMT_TYPE_SELECT;
		} else if(pSql.startsWith("UPDATE") || pSql.startsWith("update")) {
			return STMT_TYPE_UPDATE;
		} else if(pSql.startsWith("INSERT") || pSql.startsWith("insert")) {
			return STMT_TYPE_INSERT;
		} else if(pSql.startsWith("DELETE") || pSql.startsWith("delete")) {
			return STMT_TYPE_DELETE;
		} else {
			return 0;
		}//end if
	}//getSQLStatementType

	public String getDbOwner() {return dbOwner;}
	public void setDbOwner(String dbOwner) {this.dbOwner = dbOwner;}
}
