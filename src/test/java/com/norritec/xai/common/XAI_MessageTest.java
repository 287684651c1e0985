package com.norritec.xai.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XAI_MessageTest {

	@Test
	public void textHasItsParametersFilledIn() {
		XAI_Message msg = new XAI_Message(1015, "LDAPImport", "class not found");
		assertEquals("Adapter LDAPImport could not be created: class not found", msg.getMessageText());
		assertEquals(11011, msg.getMessageCategory());
		assertEquals("Adapter %1 has no class", XAI_Message.getMessageText(1014));
		assertEquals("Adapter X has no class", new XAI_Message(1014, "X").getMessageText());
	}
}
