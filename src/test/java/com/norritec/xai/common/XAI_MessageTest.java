package com.norritec.xai.common;

import static org.junit.Assert.assertEquals;

import com.norritec.xai.externalparameters.ExternalParameterFactory;
import com.norritec.xai.externalparameters.IUpdatableExternalParameters;
import com.norritec.xai.externalparameters.db.PasswordCiphering;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class XAI_MessageTest {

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
		assertEquals("Adapter %1 has no class", XAI_Message.getMessageText(1014));
	}

	/**
	 * The registry's messagesJDBCConnection: enciphered password, table owner MSG.
	 */
	@Test
	public void registryRefreshReloadsTheTextsOfTheLanguage() throws Exception {
		String defaultText = new XAI_Message(1010, "X").getMessageText();
		String url = "jdbc:h2:mem:xaimsg;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:db/xai-ddl.sql'";
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			conn.createStatement().execute("create schema MSG; create table MSG.CI_MSG_L as select * from CI_MSG_L with no data;"
				+ " create user MSGUSR password 'msgpw'; grant select on MSG.CI_MSG_L to MSGUSR;"
				+ " insert into MSG.CI_MSG_L values (11011, 1010, 'FRA', 'Le service %1 est inactif');"
				+ " insert into MSG.CI_MSG_L values (11011, 1010, 'ENG', 'Service %1 is off')");
			IUpdatableExternalParameters registry = ExternalParameterFactory.createUpdatableExternalParameterObject();
			registry.setListItem("Options", "messagesJDBCConnection", item("messagesJDBCConnection", "value", "MSGS"));
			registry.setListItem("JDBCConnections", "MSGS", item("MSGS", "type", "ORACLE", "jdbcURL", "jdbc:h2:mem:xaimsg",
				"databaseUser", "MSGUSR", "databaseUserPassword", PasswordCiphering.cipher("msgpw"), "databaseSchema", "MSG"));

			XAI_Message.init(registry, "FRA");
			assertEquals("Le service X est inactif", new XAI_Message(1010, "X").getMessageText());

			XAI_Message.init(ExternalParameterFactory.createUpdatableExternalParameterObject(), "FRA");
			assertEquals(defaultText, new XAI_Message(1010, "X").getMessageText());
		}
	}

	private static IUpdatableExternalParameters item(String pId, String... pParameters) {
		IUpdatableExternalParameters item = ExternalParameterFactory.createUpdatableExternalParameterObject();
		item.setId(pId);
		for (int i = 0; i < pParameters.length; i += 2) {
			item.setParameter(pParameters[i], pParameters[i + 1]);
		}
		return item;
	}
}
