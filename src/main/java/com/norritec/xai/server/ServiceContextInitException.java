package com.norritec.xai.server;

import com.norritec.xai.common.XAI_Exception;

/**
 * Thrown when a service cannot be found in the registry.
 */
public class ServiceContextInitException extends XAI_Exception {

	public ServiceContextInitException(String pMsg) {
		super(pMsg);
	}
}
