/*
 * Checked exception with a message only, which IAdapterFactory.create declares when no adapter can
 * be made.
 */
package com.norritec.xai.server;

public class AdapterCreationException extends Exception {

	public AdapterCreationException(String pMsg) {
		super(pMsg);
	}
}
