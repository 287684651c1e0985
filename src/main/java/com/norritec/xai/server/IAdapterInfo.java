package com.norritec.xai.server;

/**
 * What the server keeps of an initialized adapter.
 */
public interface IAdapterInfo {

	String getAdapterName();

	IAdapterFactory getAdapterFactory();

	Object getAdapterContext();
}
