package com.norritec.xai.server;

/**
 * Creates the XAI server implementation that the hosts (the servlets) drive.
 */
public class XAIServerFactory {

	public static IXAIServer createXAIServer() {
		return new XAIServer();
	}
}
