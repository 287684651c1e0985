/*
 * Plain checked exception holding only its message; it adds no fields of its own.
 */
package com.norritec.xai.server;

public class RequestContextException extends Exception {

	public RequestContextException(String pMsg) {
		super(pMsg);
	}
}
