/*
 * Uses two connections to one in-memory database to check NotificationDownloadSemaphore on a
 * CI_NT_DWN row. lock() adds one to the row's version and holds the row lock until commit, so a
 * second connection cannot lock the row before then. Locking a missing id returns false.
 */
package com.norritec.xai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * A row of CI_NT_DWN as a lock: NotificationDownloadSemaphore.
 */
public class SemaphoreTableTest {

	/**
	 * H2 drops a named in-memory database once its last connection closes, so both connections are
	 * opened in the same try.
	 */
	private static final String URL = "jdbc:h2:mem:xaisem;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";

	@Test
	public void lockCountsInVersionAndHoldsTheRowUntilCommit() throws Exception {
		SemaphoreTable semaphore = new NotificationDownloadSemaphore();
		try (Connection holder = DriverManager.getConnection(URL, "sa", "");
			 Connection other = DriverManager.getConnection(URL + ";LOCK_TIMEOUT=100", "sa", "")) {
			// Inserted while auto-commit is still on, so the row is committed and visible to the
			// other connection.
			holder.createStatement().execute("insert into CI_NT_DWN (NT_DWN_ID) values ('DWN1')");
			holder.setAutoCommit(false);
			other.setAutoCommit(false);
			assertEquals(0, semaphore.getVersion("DWN1", holder));
			assertTrue(semaphore.lock("DWN1", holder));
			assertEquals(1, semaphore.getVersion("DWN1", holder));
			assertFalse(semaphore.lock("NONE", holder));
			try {
				semaphore.lock("DWN1", other);
				fail("the row is locked");
			} catch (SQLException e) {
				// the lock timed out
			}
			holder.commit();
			// Once the holder commits, the other connection can lock the row, and the version goes
			// from 1 to 2.
			assertTrue(semaphore.lock("DWN1", other));
			other.commit();
			assertEquals(2, semaphore.getVersion("DWN1", holder));
		}
	}
}
