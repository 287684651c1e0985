package com.norritec.xai.server;

/**
 * Comparator used to search for XML files
 */
class XMLFilesCompObject implements Comparable {
    
    /**
     * Only a four-character extension such as ".xml" is recognised; every length check below
     * depends on this value.
     */
    private static final int SUFFIX_LEN = 4; /* XML file processing assumes extension '.ext' */
    private static final int KEY_MATCH = 0;
    private static final int KEY_NOT_MATCH = -1;
    
    private String oFullFileNamePrefix;

	/**
	 * Constructor used to create object for comparison for current XML file selection.
	 */
	protected XMLFilesCompObject(String pBaseFullFileName) {
        // Strip the extension only when the last '.' is past index 1 and exactly SUFFIX_LEN from
        // the end. For example, "dir/Acct.xml" (length 12, '.' at 8) gives the prefix "dir/Acct".
        // "a.b" is kept whole.
        int Pos = pBaseFullFileName.lastIndexOf('.');
        if (Pos > 1 && Pos == (pBaseFullFileName.length() - SUFFIX_LEN)) {
            oFullFileNamePrefix = pBaseFullFileName.substring(0, Pos);
        } else {
            oFullFileNamePrefix = pBaseFullFileName;
        }
    }
	
	/**
	 * Constructor used to create object for comparison for non-current XML file selection.
	 */
	protected XMLFilesCompObject(String pXMLDir, String pXMLFileName, String pVersion) {
	    /* Not used */
    }

	/**
	 * @param	   pObject      Stored XML file name.
     * @return     XML file name comparison result:
     *                  KEY_MATCH - files match;
     *                  KEY_NOT_MATCH  - files doesn't match.
	 */
	public int compareTo(Object pObject) {
		// Returns only KEY_MATCH or KEY_NOT_MATCH, never a positive value. Any exception,
		// including a null argument, counts as no match.
		try {
		    String Key;
		    Key = pObject.toString();
		    if (!Key.startsWith(oFullFileNamePrefix)) { // No prefix
                return KEY_NOT_MATCH;
	        }
            int KeyLastPointIndex = Key.lastIndexOf('.');
	        if (KeyLastPointIndex < 1) { // '.' not found
                return KEY_NOT_MATCH;
	        }
	        // Assume file name ends with '.ext'
            if (KeyLastPointIndex != (Key.length() - SUFFIX_LEN)) { // Not assumes extension
                return KEY_NOT_MATCH;
	        }
	        // Exact length means the unversioned base file, e.g. "dir/Acct.xml".
	        if (Key.length() == (oFullFileNamePrefix.length() + SUFFIX_LEN)) {
	        	return KEY_MATCH;
	        }	        
            // Version specified, assumes '.V' + "version" (Ex: .V24abbbbbbb)
            if (!Key.startsWith(".V", oFullFileNamePrefix.length())) { // Not starts with .V
	        	return KEY_NOT_MATCH;
	        }
	        // At least one character must follow ".V": "dir/Acct.V.xml" is rejected and
	        // "dir/Acct.V1.xml" matches.
	        if (Key.length() <= (oFullFileNamePrefix.length() + 2 + SUFFIX_LEN)) { // version not specified
	        	return KEY_NOT_MATCH;
	        }
	        return KEY_MATCH;
		} catch (Throwable e) {
			return KEY_NOT_MATCH;
		}
	}
	
}
