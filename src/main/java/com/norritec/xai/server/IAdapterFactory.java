package com.norritec.xai.server;

/**
 * Creates instances of one adapter.
 */
public interface IAdapterFactory {

	IAdapter create() throws AdapterCreationException;
}
