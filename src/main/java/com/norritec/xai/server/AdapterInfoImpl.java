/*
 * Bundles one adapter's factory, context object and name, each null until its setter runs; the
 * getters return the stored reference unchanged.
 */
package com.norritec.xai.server;

class AdapterInfoImpl implements IAdapterInfo {
	private IAdapterFactory oAdapterFactory;
	private Object oAdapterContext;
	private String oAdapterName;
	
	public Object getAdapterContext() {
		return oAdapterContext;
	}

	public IAdapterFactory getAdapterFactory() {
		return oAdapterFactory;
	}

	public String getAdapterName() {
		return oAdapterName;
	}

	public void setAdapterContext(Object pAdapterContext) {
		oAdapterContext = pAdapterContext;
	}

	public void setAdapterFactory(IAdapterFactory pAdapterFactory) {
		oAdapterFactory = pAdapterFactory;
	}

	/**
	 * Protected, so code outside this package can set the name only through a subclass.
	 */
	protected void setAdapterName(String pAdapterName) {
		oAdapterName = pAdapterName;
	}

}
