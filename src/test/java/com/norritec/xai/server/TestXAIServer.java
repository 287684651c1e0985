/*
 * Runs the server inside the test's process the way the servlets do, and gives it an environment
 * context that records every log line in a list the tests read. serve wraps each request XML in a
 * request context with the user and the info string "test". It returns the response text or lets
 * the server's XAISoapFault through.
 */
package com.norritec.xai.server;

import com.norritec.xai.common.XAISoapFault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the XAI server in process as the servlets join it (init, then serveRequest), with an
 * environment that keeps its log. The registry of a server context is static: the server
 * started last serves every context.
 */
public class TestXAIServer {

	public static final String SHIPPED_PARAMETER_INFO = "src/main/webapp/WEB-INF/xai/XAIParameterInfo.xml";

	public final List<String> log = new ArrayList<String>();
	public final IXAIServer server = XAIServerFactory.createXAIServer();
	public final Object context;

	public TestXAIServer(String pParametersInfo) throws ServerInitException {
		// init returns the context object that each later serveRequest call must be given.
		context = server.init(new EnvContext(pParametersInfo));
	}

	public String serve(String pRequestXML) throws XAISoapFault {
		// Requests run as SYSUSER unless a user is given.
		return serve(pRequestXML, "SYSUSER");
	}

	public String serve(final String pRequestXML, final String pUser) throws XAISoapFault {
		return server.serveRequest(context, new IEnvRequestContext() {
			public String getRequestInfoString() {
				// This string is written after the request number in trace entries, as TraceTest
				// expects.
				return "test";
			}

			public String getUser() {
				return pUser;
			}

			public String getRequestXML() {
				return pRequestXML;
			}
		}).getResponseString();
	}

	public String logText() {
		return String.join("\n", log);
	}

	private class EnvContext implements IEnvContext {
		private final String oParametersInfo;
		private final Map<String, String> oProperties = new HashMap<String, String>();

		EnvContext(String pParametersInfo) {
			oParametersInfo = pParametersInfo;
		}

		public String getServerId() {
			// Shows as the server Id in trace entries.
			return "TEST";
		}

		public String getEnvironmentInfoString() {
			return "Environment is test.";
		}

		public String getParametersInfo() {
			return oParametersInfo;
		}

		public void log(String pMsg) {
			log.add(pMsg);
		}

		public void log(String pMsg, Throwable pException) {
			// The exception is appended through its toString, so its stack trace is not kept.
			log.add(pMsg + " " + pException);
		}

		public void setEnvProperty(String pPropertyName, String pValue) {
			oProperties.put(pPropertyName, pValue);
		}

		public String getEnvProperty(String pPropertyName) {
			return oProperties.get(pPropertyName);
		}
	}
}
