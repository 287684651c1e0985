package com.norritec.xai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norritec.shared.common.LoggedException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WSDL requests (XAIWSServlet/Service?wsdl) as the servlet hands them to WSDLUtil, for a service
 * of CI_XAI_IN_SVC in the application database.
 */
public class WSDLTest {

	/**
	 * The shipped registry's connection XAIDB, opened at the start, loads the sample inbound
	 * service Account (ACCOUNT01) into the application database.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WSDLUtil.setServerContext(new TestXAIServer(TestXAIServer.SHIPPED_PARAMETER_INFO).context);
	}

	/** A servlet request or response answering each method named in pAnswers, others null. */
	private static <T> T servletObject(Class<T> pInterface, Map<String, Object> pAnswers) {
		return pInterface.cast(Proxy.newProxyInstance(pInterface.getClassLoader(), new Class<?>[] {pInterface},
				(proxy, method, args) -> pAnswers.get(method.getName())));
	}

	private static String wsdl(String pService) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getQueryString", "wsdl");
		request.put("getPathInfo", "/" + pService);
		request.put("getRequestURL", new StringBuffer("http://localhost/xai/XAIWSServlet/" + pService));
		StringWriter out = new StringWriter();
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("getWriter", new PrintWriter(out));
		assertTrue(WSDLUtil.doWSDLRequest(servletObject(HttpServletRequest.class, request),
				servletObject(HttpServletResponse.class, response), "text/xml"));
		return out.toString();
	}

	@Test
	public void wsdlOfAServiceInTheDatabase() throws Exception {
		String wsdl = wsdl("Account");
		assertTrue(wsdl, wsdl.contains("<service name=\"ACCOUNT01\">"));
		assertTrue(wsdl, wsdl.contains("location=\"http://localhost/xai/XAIWSServlet/\""));
		assertTrue(wsdl, wsdl.contains("Schema directory: /") && wsdl.contains("/src/main/webapp/WEB-INF/xai/schemas"));
		try {
			wsdl("NoSuchService");
			fail("no error");
		} catch (LoggedException e) {
			assertEquals("invalid XAI Inbound Service NoSuchService", e.getMessage());
		}
	}
}
