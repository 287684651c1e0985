package com.norritec.xai.server;

import com.norritec.xai.externalparameters.IExternalParameters;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The adapter of the ServerCommand service. Each Command element of the request becomes an admin
 * command that the server runs, its arguments given as arg1, arg2 attributes, e.g.
 * <ServerCommand><Command command="Refresh" arg1="SCHEMA" arg2="Account.xsd"/></ServerCommand>.
 */
public class ServerCommandAdapter implements IAdapter {

	public Object init(ServerUtil pServerUtil, IExternalParameters pAdapterParm) {
		return null;
	}

	/**
	 * Element 0 of the result is the (empty) warning list; the commands follow.
	 */
	public Object executeRequest(Object pAdapterContext, ServerUtil pServerUtil, RequestServerUtil pRequestServerUtil)
		throws AdapterRequestExecutionException {
		Vector result = new Vector();
		result.add(new ArrayList());
		NodeList commands = pRequestServerUtil.getRequestXMLRootElement().getElementsByTagName("Command");
		for (int i = 0; i < commands.getLength(); i++) {
			result.add(new ServerAdminCommandImpl(String.valueOf(i + 1), (Element) commands.item(i)));
		}
		return result;
	}

	public void refreshExternalParameters(ServerUtil pServerUtil, IExternalParameters pAdapterParm, Object pAdapterContext) {
	}

	public String executeAdminCommand(Object pAdapterContext, ServerUtil pServerUtil, IServerAdminCommand pCommand) {
		return null;
	}
}
