/*
 * Mutable holder for an authentication result: a user name, two flags and two namespace strings,
 * each with a plain getter and setter.
 */
package com.norritec.xai.server;

public class AuthenticationResponse {

	/**
	 * Strings start empty and flags false, so the getters never return null unless a setter stores
	 * null.
	 */
	private String user = "";
	/**
	 * A fresh instance therefore reports invalid and no credentials supplied until the setters say
	 * otherwise.
	 */
	private boolean isValid = false;
	private boolean isAuthInfoSupplied = false;
	private String soapNamespace = "";
	private String wsseNamespace = "";
	
	public boolean isAuthInfoSupplied() {
		return isAuthInfoSupplied;
	}
	public void setAuthInfoSupplied(boolean isAuthInfoSupplied) {
		this.isAuthInfoSupplied = isAuthInfoSupplied;
	}
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getSoapNamespace() {
		return soapNamespace;
	}
	public void setSoapNamespace(String soapNamespace) {
		this.soapNamespace = soapNamespace;
	}
	public String getWsseNamespace() {
		return wsseNamespace;
	}
	public void setWsseNamespace(String wsseNamespace) {
		this.wsseNamespace = wsseNamespace;
	}
}
