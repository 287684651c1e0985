package com.norritec.xai.externalparameters.db;

import com.norritec.base.api.service.RequestContext;
import com.norritec.base.support.context.FrameworkSession;
import com.norritec.shared.common.HibernateHelper;
import com.norritec.xai.common.jdbc.JDBCConnectionWrapper;

import java.util.HashMap;

/**
 * A connection to the application database, for the external parameters source type CORDAPTIX:
 * the JDBC connection of a framework session opened for the given user and language, which
 * close() closes. A failure to open it comes back as an unchecked exception. The SQL passes
 * unchanged: the wrapper is given no table owner.
 */
public class CorDaptixConnection extends JDBCConnectionWrapper {

	public CorDaptixConnection(String pUser, String pLanguage) {
		super(HibernateHelper.getConnection(FrameworkSession.open(createRequestContext(pUser, pLanguage)).getHibernateSession()),
				new HashMap());
	}

	private static RequestContext createRequestContext(String pUser, String pLanguage) {
		RequestContext requestContext = new RequestContext();
		requestContext.setUserId(pUser);
		requestContext.setLanguageCode(pLanguage);
		return requestContext;
	}
}
