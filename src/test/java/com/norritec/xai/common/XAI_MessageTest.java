/*
 * Checks that message texts get their %1-style parameters filled in, and that texts loaded from a
 * message table replace the default text only for the numbers they carry.
 */
package com.norritec.xai.common;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class XAI_MessageTest {

	/**
	 * init keeps the texts in shared static state, so each test ends with an empty iterator, which
	 * brings back the default texts for later tests.
	 */
	@After
	public void restoreDefaultTexts() {
		XAI_Message.init(Collections.emptyIterator());
	}

	@Test
	public void textHasItsParametersFilledIn() {
		XAI_Message msg = new XAI_Message(1015, "LDAPImport", "class not found");
		assertEquals("Adapter LDAPImport could not be created: class not found", msg.getMessageText());
		assertEquals(11011, msg.getMessageCategory());
		assertEquals("Adapter %1 has no class", XAI_Message.getMessageText(1014));
		assertEquals("Adapter X has no class", new XAI_Message(1014, "X").getMessageText());
	}

	@Test
	public void textsReadFromTheMessageTableReplaceTheDefaultTexts() {
		XAI_Message.init(Collections.singletonList(new IMessageRawText() {
			public int getNumber() {
				return 1010;
			}

			public String getText() {
				return "Service %1 is off";
			}
		}).iterator());
		assertEquals("Service X is off", new XAI_Message(1010, "X").getMessageText());
		// Number 1014 was not in the loaded table, so its default text is still there.
		assertEquals("Adapter %1 has no class", XAI_Message.getMessageText(1014));
	}
}
