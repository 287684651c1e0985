package com.norritec.xai.externalparameters.db;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.support.context.FrameworkSession;
import com.norritec.base.support.context.SessionExecutable;
import com.norritec.base.support.context.SessionHolder;
import com.norritec.shared.common.HibernateHelper;
import com.norritec.xai.common.jdbc.JDBCConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

/**
 * A connection to the application database, for the external parameters source type CORDAPTIX.
 * It is the JDBC connection of a framework session opened as the given user and language; the
 * session stays open until close() is called, which ends it (the session commits and closes its
 * connection). Framework sessions run on a thread of their own (SessionExecutable.doInNewSession
 * ends the session when it returns), so each connection keeps one thread waiting for close().
 * The SQL passes unchanged: the wrapper is given no table owner.
 */
public class CorDaptixConnection extends JDBCConnectionWrapper {

	private final OpenSession oSession;

	/**
	 * Opens the session; a failure to open it comes back as an unchecked exception.
	 */
	public CorDaptixConnection(String pUser, String pLanguage) {
		this(new OpenSession(pUser, pLanguage));
	}

	private CorDaptixConnection(OpenSession pSession) {
		super(pSession.getConnection(), new HashMap());
		oSession = pSession;
	}

	/**
	 * Ends the framework session and returns when its connection is closed.
	 */
	public void close() throws SQLException {
		oSession.end();
	}

	/**
	 * A framework session kept open on its own thread: execute() hands the session's connection
	 * over and waits until end() is called.
	 */
	private static class OpenSession extends SessionExecutable {

		private final CompletableFuture oConnection = new CompletableFuture();
		private final CountDownLatch oEnd = new CountDownLatch(1);
		private final Thread oThread;

		OpenSession(String pUser, String pLanguage) {
			final RequestContext requestContext = new RequestContext();
			requestContext.setUserId(pUser);
			requestContext.setLanguageCode(pLanguage);
			oThread = new Thread("CorDaptixConnection session of " + pUser) {
				public void run() {
					try {
						doInNewSession(requestContext);
					} catch (RuntimeException e) {
						// only matters when the session failed before its connection was handed over
						oConnection.completeExceptionally(e);
					}
				}
			};
			oThread.start();
		}

		public Object execute() throws Exception {
			FrameworkSession frameworkSession = (FrameworkSession) SessionHolder.getSession();
			oConnection.complete(HibernateHelper.getConnection(frameworkSession.getHibernateSession()));
			oEnd.await();
			return null;
		}

		Connection getConnection() {
			return (Connection) oConnection.join();
		}

		void end() {
			oEnd.countDown();
			try {
				oThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
