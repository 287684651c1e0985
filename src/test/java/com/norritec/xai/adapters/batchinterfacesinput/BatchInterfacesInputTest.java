package com.norritec.xai.adapters.batchinterfacesinput;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the batch input adapter as a user runs them, on the sample sources of
 * src/test/resources/batch: the source of a control row is staged as requests in CI_XML_STGUP and
 * the response counts the records read, staged and failed.
 */
public class BatchInterfacesInputTest {
	private BatchRuns batch;

	@Before
	public void start() throws Exception {
		batch = new BatchRuns();
	}

	@Test
	public void csvFileIsStagedARequestALine() throws Exception {
		BatchRuns.control(1, "src/main/webapp/WEB-INF/xai/samples/accounts.csv");
		assertEquals(BatchRuns.counts("O", 3, 3, 0), batch.run("BatchAccountCSV", 1));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"1001\" status=\"A\"><name>Ann Lee</name><phone>555-0101</phone><phone>555-0102</phone></Account>",
				"P |<Account accountId=\"1002\" status=\"I\"><name>Bob Roe</name><phone>555-0201</phone><phone></phone></Account>",
				"P |<Account accountId=\"1003\" status=\"A\"><name>Cy &amp; Co</name><phone></phone><phone>555-0302</phone></Account>"),
				BatchRuns.staged(1));
		// A SOAP request of the service applServiceName, its id the run number times 100000 plus the record number.
		assertEquals("100002|1|Account|<SOAP-ENV:Envelope xmlns:SOAP-ENV='urn:schemas-xmlsoap-org:envelope'>\n<SOAP-ENV:Body>\n"
				+ "<Account accountId=\"1002\" status=\"I\"><name>Bob Roe</name><phone>555-0201</phone><phone></phone></Account>"
				+ " </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n", BatchRuns.stagedRow(100002));
		assertEquals("C |3| ", BatchRuns.controlRow(1));
	}

	@Test
	public void fixedWidthFileIsReadInTheEncodingAfterItsName() throws Exception {
		BatchRuns.control(2, "src/main/webapp/WEB-INF/xai/samples/accounts.txt?enc=?ISO-8859-1");
		assertEquals(BatchRuns.counts("O", 3, 3, 0), batch.run("BatchAccountSEQ", 2));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"1001\" status=\"A\"><name>Ann Lee</name><phone>555-0101</phone><phone>555-0102</phone></Account>",
				"P |<Account accountId=\"1002\" status=\"I\"><name>Zo\u00eb Brandt</name><phone>555-0201</phone><phone></phone></Account>",
				"P |<Account accountId=\"1003\" status=\"A\"><name>Cy &amp; Co</name><phone></phone><phone>555-0302</phone></Account>"),
				BatchRuns.staged(2));
		assertEquals("C |3| ", BatchRuns.controlRow(2));
	}

	@Test
	public void databaseRowsAreStagedThroughTheRecordXSL() throws Exception {
		// status blank: its default A; the inactive 2003 is not read. Phones are read for each account.
		// The source connection's password is plain, so it is taken as given.
		BatchRuns.source();
		BatchRuns.control(3, " ", "status", " ", "fromAccountId", "2001");
		assertEquals(BatchRuns.counts("O", 3, 3, 0), batch.run("BatchAccountDB", 3));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"2001\" status=\"A\"><name>Eve Hart</name><phone>555-1001</phone><phone>555-1002</phone></Account>",
				"P |<Account accountId=\"2002\" status=\"A\"><name>Fay Kim</name></Account>",
				"P |<Account accountId=\"2004\" status=\"A\"><name>Hal Ng</name><phone>555-4001</phone></Account>"),
				BatchRuns.staged(3));
		assertEquals("C |3| ", BatchRuns.controlRow(3));
	}

	@Test
	public void recordThatCannotBeStagedCountsOnceAsAnError() throws Exception {
		// The applServiceName is longer than APP_SVC_ID: no record is staged, the one without a name included.
		BatchRuns.control(4, "src/main/webapp/WEB-INF/xai/samples/accounts-missing.csv");
		assertEquals(BatchRuns.counts("W", 2, 0, 2), batch.run("BatchAccountLongName", 4));
		assertEquals("E |0|Record upload failed for 2 records. See log for details", BatchRuns.controlRow(4));
	}

	@Test
	public void fileThatDoesNotExistFailsTheRun() throws Exception {
		BatchRuns.control(5, "src/main/webapp/WEB-INF/xai/samples/no-such-file.csv");
		assertEquals(BatchRuns.failure("com.norritec.xai.common.XAI_Exception: Error Opening file src/main/webapp/WEB-INF/xai/samples/no-such-file.csv"
				+ " - Exception:java.io.FileNotFoundException: src/main/webapp/WEB-INF/xai/samples/no-such-file.csv (No such file or directory)"),
				batch.run("BatchAccountCSV", 5));
		assertEquals(Collections.emptyList(), BatchRuns.staged(5));
		assertEquals("||", BatchRuns.controlRow(5));
	}

	@Test
	public void runNumberWithoutAControlRowFails() throws Exception {
		assertEquals(BatchRuns.failure("Run Number &apos;99&apos; not existing in Control table"), batch.run("BatchAccountCSV", 99));
	}
}
