package com.norritec.xai.adapters.batchinterfacesinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the three browsers the jobs rest on, through the services of the registry of
 * src/test/resources/batch: columns of the CSV and fixed-width files by the request schema
 * (defaults, required fields, size repeats), and the parameters of the database browser.
 */
public class BatchBrowsersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BatchRuns batch;

	@Before
	public void start() throws Exception {
		batch = new BatchRuns();
	}

	private String file(String pEncoding, String... pLines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), (String.join("\n", pLines) + "\n").getBytes(Charset.forName(pEncoding)));
		return file.getPath();
	}

	@Test
	public void csvColumnsTakeDefaultsRepeatAndFailWhenRequired() throws Exception {
		// An empty or blank column takes the default, a missing one is empty; phone (size 2) takes two columns and a third is not read; an empty
		// required column fails its record alone.
		BatchRuns.control(11, file("UTF-8", "7001, ,Al Aho", "7002,B,Bo Berg,1,2,3", ",C,Cy Cole") + "?enc=?UTF-8");
		assertEquals(BatchRuns.counts("W", 3, 2, 1), batch.run("BatchAccountCSV", 11));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"7001\" status=\"A\"><name>Al Aho</name><phone></phone><phone></phone></Account>",
				"P |<Account accountId=\"7002\" status=\"B\"><name>Bo Berg</name><phone>1</phone><phone>2</phone></Account>",
				"UE|<Error>com.norritec.xai.common.XAI_Exception:  The field Account/accountId is required</Error>"),
				BatchRuns.staged(11));
		assertEquals("C |2| ", BatchRuns.controlRow(11));
	}

	@Test
	public void runWhoseRecordsAllFailIsInErrorWithNothingStaged() throws Exception {
		BatchRuns.control(12, file("UTF-8", "7001,A,"));
		assertEquals(BatchRuns.counts("W", 1, 0, 1), batch.run("BatchAccountCSV", 12));
		assertEquals(Collections.emptyList(), BatchRuns.staged(12));
		assertEquals("E |0|Record upload failed for 1 records. See log for details", BatchRuns.controlRow(12));
	}

	@Test
	public void fixedWidthColumnsAreCutByMaxLength() throws Exception {
		// accountId 4, status 2, name 12, phone 8 twice. A column that starts with a blank takes
		// the default (" B" too); a blank required column fails its record; a line whose trailing
		// blanks are cut keeps what is left and its missing columns are empty.
		BatchRuns.control(13, file("UTF-8",
				"7001 BAl Aho      11111111        ",
				"7002C Bo Berg     2222222233333333",
				"7003D             44444444        ",
				"7004E Cy Cole"));
		assertEquals(BatchRuns.counts("W", 4, 3, 1), batch.run("BatchAccountSEQ", 13));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"7001\" status=\"A\"><name>Al Aho</name><phone>11111111</phone><phone></phone></Account>",
				"P |<Account accountId=\"7002\" status=\"C\"><name>Bo Berg</name><phone>22222222</phone><phone>33333333</phone></Account>",
				"UE|<Error>com.norritec.xai.common.XAI_Exception:  The field Account/name is required, but not existing in the upload file</Error>",
				"P |<Account accountId=\"7004\" status=\"E\"><name>Cy Cole</name><phone></phone><phone></phone></Account>"),
				BatchRuns.staged(13));
	}

	@Test
	public void databaseNullIsEmptyAndANestedQueryTakesTheRequestDefaultAndGivesEachRowOnce() throws Exception {
		// 2005 has no name. BatchAccountDBPhones reads two phones an account (size 2) for the
		// request's status, which the request does not carry: its default A is taken.
		BatchRuns.source();
		BatchRuns.control(16, " ", "status", "N", "fromAccountId", "2001");
		assertEquals(BatchRuns.counts("O", 1, 1, 0), batch.run("BatchAccountDB", 16));
		assertEquals(Arrays.asList("P |<Account accountId=\"2005\" status=\"N\"><name/></Account>"), BatchRuns.staged(16));
		BatchRuns.control(17, " ", "status", " ", "fromAccountId", "2001");
		assertEquals(BatchRuns.counts("O", 3, 3, 0), batch.run("BatchAccountDBPhones", 17));
		assertEquals(Arrays.asList(
				"P |<Account accountId=\"2001\" status=\"A\"><name>Eve Hart</name><phone>555-1001</phone><phone>555-1002</phone></Account>",
				"P |<Account accountId=\"2002\" status=\"A\"><name>Fay Kim</name></Account>",
				"P |<Account accountId=\"2004\" status=\"A\"><name>Hal Ng</name><phone>555-4001</phone></Account>"),
				BatchRuns.staged(17));
	}

	@Test
	public void databaseParameterBlankWithoutDefaultMissingOrTooLongOrNoSourceTableFailsTheRun() throws Exception {
		// A blank required parameter without default, a missing one, one longer than its
		// maxLength and a source without the table of the query fail the run.
		BatchRuns.control(15, " ", "status", "A", "fromAccountId", " ");
		assertEquals(BatchRuns.failure("com.norritec.xai.common.XAI_Exception:  The field BatchAccountDB/Request/fromAccountId is required"),
				batch.run("BatchAccountDB", 15));
		BatchRuns.control(15, " ", "status", "A");
		assertEquals(BatchRuns.failure("com.norritec.xai.common.XAI_Exception: No request parameter value defined for service"
				+ " &apos;BatchAccountDB&apos; in table CI_XAI_SVC_PARM"), batch.run("BatchAccountDB", 15));
		BatchRuns.control(15, " ", "status", "A", "fromAccountId", "20011");
		assertEquals(BatchRuns.failure("com.norritec.xai.common.XAI_Exception: The field BatchAccountDB/Request/fromAccountId is too long"),
				batch.run("BatchAccountDB", 15));
		BatchRuns.control(15, " ", "status", "A", "fromAccountId", "2001");
		String failure = batch.run("BatchAccountDBNoSource", 15);
		assertTrue(failure, failure.startsWith("<ResponseStatus>F</ResponseStatus>\n<ResponseCode>1001</ResponseCode>\n<ResponseText>XAI error: "
				+ "com.norritec.xai.common.XAI_Exception: Error building Result SetTable &quot;BATCH_ACCT&quot; not found"));
		assertEquals("||", BatchRuns.controlRow(15));
		assertEquals(Collections.emptyList(), BatchRuns.staged(15));
	}
}
