package com.norritec.xai.server;

/**
 * Thrown when no envelope handler takes the root of a request.
 */
class UnidentifiedEnvelopeException extends Exception {

	UnidentifiedEnvelopeException() {
		super();
	}
}
