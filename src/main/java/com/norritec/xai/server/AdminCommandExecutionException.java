/*
 * Checked exception that carries nothing but the message text given to it.
 */
package com.norritec.xai.server;

public class AdminCommandExecutionException extends Exception {

	public AdminCommandExecutionException(String pMsg) {
		super(pMsg);
	}
}
