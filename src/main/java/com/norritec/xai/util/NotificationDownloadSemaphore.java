/*
 * Binds SemaphoreTable's version-counter locking to the CI_NT_DWN table, keyed by its NT_DWN_ID
 * column.
 */
package com.norritec.xai.util;

public class NotificationDownloadSemaphore extends SemaphoreTable {
     
    private static final String TABLE_NAME  = "CI_NT_DWN";
    private static final String PRIMARY_KEY = "NT_DWN_ID";
    
    public NotificationDownloadSemaphore() {
        super(TABLE_NAME, PRIMARY_KEY);
    }
}
