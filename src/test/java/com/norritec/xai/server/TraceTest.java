/*
 * Checks the trace file the server writes under target. It covers which requests get Request and
 * Response entries under By Demand and Full tracing, and the Error entry of a failed request. It
 * also covers the Trace admin command with ON, OFF, SWAP and any other argument. The admin
 * registry writes admin-trace.log and the full registry writes admin-full-trace.log. Both are
 * removed before each test, so counts start from that test's own server. Request numbers in the
 * entries count every request a server serves, whether traced or not.
 */
package com.norritec.xai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The trace file: which requests are traced (option traceType Full, or the trace parameter of the
 * envelope or the service), its entries, and the Trace admin command.
 */
public class TraceTest {

	private static final File TRACE_DIR = new File("target");
	private static final File TRACE_FILE = new File(TRACE_DIR, "admin-trace.log");
	private static final File FULL_TRACE_FILE = new File(TRACE_DIR, "admin-full-trace.log");

	/**
	 * The format arguments are the Trace header value, then the service name, which %2$s repeats
	 * for the closing tag.
	 */
	private static final String SOAP_REQUEST =
		"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"urn:schemas-xmlsoap-org:envelope\">"
		+ "<SOAP-ENV:Header><Trace>%s</Trace></SOAP-ENV:Header>"
		+ "<SOAP-ENV:Body><%s><Command command=\"Ping\"/></%2$s></SOAP-ENV:Body></SOAP-ENV:Envelope>";

	@Before
	public void removeTraceFiles() {
		// mkdirs gives listFiles a directory to read. Names with a suffix, the swapped copies, are
		// removed too.
		TRACE_DIR.mkdirs();
		for (File file : TRACE_DIR.listFiles()) {
			if (file.getName().startsWith("admin-trace.log") || file.getName().startsWith("admin-full-trace.log")) {
				file.delete();
			}
		}
	}

	private static String read(File pFile) throws Exception {
		return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
	}

	private static int count(String pText, String pPart) {
		// Pattern.quote keeps the asterisks literal, and limit -1 keeps trailing empty strings, so
		// the number of parts minus one is the count. For example, "aXbX" split on "X" gives "a",
		// "b" and "", a count of 2.
		return pText.split(java.util.regex.Pattern.quote(pPart), -1).length - 1;
	}

	@Test
	public void byDemandTracesOnlyServicesWithTraceYes() throws Exception {
		TestXAIServer server = new TestXAIServer(AdminCommandTest.PARAMETER_INFO);
		// The first Ping is request 1 and is not traced. TracedCommand is traced by demand and is
		// request 2.
		server.serve("<ServerCommand><Command command=\"Ping\"/></ServerCommand>");
		server.serve("<TracedCommand><Command command=\"Ping\"/></TracedCommand>");

		String trace = read(TRACE_FILE);
		assertTrue(trace, trace.startsWith("****Init At: "));
		assertTrue(trace, trace.contains(" Id:TEST TraceType=\"By Demand\"\nEnvironment is test.\n"));
		assertEquals(trace, 1, count(trace, "****Request At: "));
		assertTrue(trace, trace.contains(" TEST\\2 test\n<TracedCommand><Command command=\"Ping\"/></TracedCommand>\n"));
		assertTrue(trace, trace.contains("****Response At: "));
		assertTrue(trace, trace.contains("<TracedCommand>\n<Command id=\"1\">Ping</Command></TracedCommand>"));
	}

	@Test
	public void envelopeTraceComesBeforeTheServices() throws Exception {
		TestXAIServer server = new TestXAIServer(AdminCommandTest.PARAMETER_INFO);
		// The envelope's Trace value decides over the service: NO stops the traced service, and
		// YES traces ServerCommand.
		server.serve(String.format(SOAP_REQUEST, "NO", "TracedCommand"));
		server.serve(String.format(SOAP_REQUEST, "YES", "ServerCommand"));

		String trace = read(TRACE_FILE);
		assertEquals(trace, 1, count(trace, "****Request At: "));
		assertTrue(trace, trace.contains("<Trace>YES</Trace>"));
		assertFalse(trace, trace.contains("<Trace>NO</Trace>"));
		assertEquals(trace, 1, count(trace, "****Response At: "));
	}

	@Test
	public void fullTraceTracesEveryRequestAndItsError() throws Exception {
		TestXAIServer server = new TestXAIServer(AdminCommandTest.FULL_PARAMETER_INFO);
		server.serve("<ServerCommand><Command command=\"Ping\"/></ServerCommand>");
		// A request that is not well-formed XML is traced with an Error entry numbered 1006 and
		// gets no Response entry.
		server.serve("<ServerCommand>");

		String trace = read(FULL_TRACE_FILE);
		assertTrue(trace, trace.contains(" Id:TEST TraceType=\"Full\""));
		assertEquals(trace, 2, count(trace, "****Request At: "));
		assertEquals(trace, 1, count(trace, "****Response At: "));
		assertTrue(trace, trace.contains(" TEST\\2 test\n<ServerCommand>\n****Error At: "));
		assertTrue(trace, trace.contains(" TEST\\2 test Error Number:1006\n"));
	}

	@Test
	public void traceOnAndOffSwitchToFullAndBack() throws Exception {
		TestXAIServer server = new TestXAIServer(AdminCommandTest.PARAMETER_INFO);
		// ON switches the server to Full, so the next Ping and the OFF request are traced. After
		// OFF, the last Ping is not traced.
		AdminCommandTest.command(server, "command=\"Trace\" arg1=\"ON\"");
		server.serve("<ServerCommand><Command command=\"Ping\"/></ServerCommand>");
		AdminCommandTest.command(server, "command=\"Trace\" arg1=\"OFF\"");
		server.serve("<ServerCommand><Command command=\"Ping\"/></ServerCommand>");

		String trace = read(TRACE_FILE);
		assertTrue(trace, trace.contains(" Id:TEST TraceType=\"Full\"\n"));
		assertTrue(trace, trace.contains(" Id:TEST TraceType=\"By Demand\"\n"));
		// Request 2 (Ping) and request 3 (Trace OFF, whose ChangeType entry comes before its response).
		assertEquals(trace, 2, count(trace, "****Request At: "));
		assertTrue(trace, trace.contains(" TEST\\3 test\n<ServerCommand><Command command=\"Trace\" arg1=\"OFF\"/></ServerCommand>\n"
			+ "****ChangeType At: "));
		assertFalse(trace, trace.contains("TEST\\4"));
		assertTrue(server.logText(), server.logText().contains("Full trace started."));
		assertTrue(server.logText(), server.logText().contains("Full trace stopped. Current trace status is \"By demand\""));
	}

	@Test
	public void traceSwapRenamesTheFileAndAnyOtherArgumentEmptiesIt() throws Exception {
		TestXAIServer server = new TestXAIServer(AdminCommandTest.PARAMETER_INFO);
		server.serve("<TracedCommand><Command command=\"Ping\"/></TracedCommand>");
		// SWAP renames the current file with a 17-digit suffix and starts a new file that holds
		// only an Init entry.
		AdminCommandTest.command(server, "command=\"Trace\" arg1=\"SWAP\"");

		File[] swapped = TRACE_DIR.listFiles((dir, name) -> name.matches("admin-trace\\.log\\.\\d{17}"));
		assertEquals(1, swapped.length);
		assertTrue(read(swapped[0]).contains("<TracedCommand><Command command=\"Ping\"/></TracedCommand>"));
		String trace = read(TRACE_FILE);
		assertTrue(trace, trace.startsWith("****Init At: "));
		assertFalse(trace, trace.contains("TracedCommand"));

		server.serve("<TracedCommand><Command command=\"Ping\"/></TracedCommand>");
		// Any other argument, here CLEAR, empties the file without making another renamed copy.
		AdminCommandTest.command(server, "command=\"Trace\" arg1=\"CLEAR\"");
		assertEquals(1, TRACE_DIR.listFiles((dir, name) -> name.startsWith("admin-trace.log.")).length);
		trace = read(TRACE_FILE);
		assertTrue(trace, trace.startsWith("****Init At: "));
		assertFalse(trace, trace.contains("TracedCommand"));
	}
}
