/*
 * Uses a row's VERSION column as a counter-based lock. lock increments VERSION on the row whose
 * key equals the given id, and getVersion reads that counter back. Both SQL strings are built once
 * in the constructor, with the table and key names placed in the SQL text and the id bound as a
 * parameter. Callers supply the Connection, so its transaction settings decide when the increment
 * is committed.
 */
package com.norritec.xai.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SemaphoreTable {

    private String table;
    private String primaryKey;

    private final String lockStatement;
    private final String getVersionStatement;

    public SemaphoreTable(String tableName, String key) {
        table = tableName;
        primaryKey = key;

        lockStatement = "UPDATE " + table + " SET VERSION = VERSION+1 WHERE " + primaryKey + " = ?";

        getVersionStatement = "SELECT VERSION FROM " + table + " WHERE " + primaryKey + " = ?";
    }

    public boolean lock(String id, Connection connection) throws SQLException {
        int nrows = 0;
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(lockStatement);
            ps.setString(1, id);
            nrows = ps.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        // True when at least one row matched; an unknown id updates nothing and gives false.
        return nrows > 0;
    }

    public long getVersion(String id, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long version = 0;
        try {
            ps = connection.prepareStatement(getVersionStatement);
            ps.setString(1, id);
            rs = ps.executeQuery();
            // The result of next() is not checked, so an id with no row makes getLong throw
            // SQLException instead of returning 0.
            rs.next();
            version = rs.getLong(1);
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return version;
    }
}
