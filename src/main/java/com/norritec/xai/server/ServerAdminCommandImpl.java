package com.norritec.xai.server;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An admin command read from a Command element: its command attribute names the type
 * (Refresh, Trace, Info, SchemaDirectory, Ping) and its arg1, arg2 attributes the arguments. An
 * unknown name gives type 0, which the server answers with the echo alone.
 */
class ServerAdminCommandImpl implements IServerAdminCommand {

	private static final List<String> COMMAND_NAMES =
		Arrays.asList("Refresh", "Trace", "Info", "SchemaDirectory", "Ping");

	private final String oCommandId;
	private final Element oCommandElement;

	ServerAdminCommandImpl(String pCommandId, Element pCommandElement) {
		oCommandId = pCommandId;
		oCommandElement = pCommandElement;
	}

	public int getCommandType() {
		return COMMAND_NAMES.indexOf(oCommandElement.getAttribute("command")) + 1;
	}

	public String getCommandStamp() {
		return oCommandId;
	}

	public String getCommandId() {
		return oCommandId;
	}

	/**
	 * Null when the argument is not given.
	 */
	public Object getCommandArgument(int pArgNumber) {
		String name = "arg" + pArgNumber;
		return oCommandElement.hasAttribute(name) ? oCommandElement.getAttribute(name) : null;
	}

	public String toString() {
		StringBuffer text = new StringBuffer(oCommandElement.getAttribute("command"));
		for (int i = 1; getCommandArgument(i) != null; i++) {
			text.append(' ').append(getCommandArgument(i));
		}
		return text.toString();
	}
}
