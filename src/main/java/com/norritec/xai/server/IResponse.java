package com.norritec.xai.server;

/**
 * The response that the server returns to the host for a request.
 */
public interface IResponse {

	String getResponseString();
}
