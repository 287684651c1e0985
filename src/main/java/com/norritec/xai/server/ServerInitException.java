/*
 * Checked exception whose whole content is the message passed to the constructor.
 */
package com.norritec.xai.server;

public class ServerInitException extends Exception {

	public ServerInitException(String pMsg) {
		super(pMsg);
	}
}
