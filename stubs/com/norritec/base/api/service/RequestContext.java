/*
 * Stand-in for the host application framework's RequestContext: a plain holder of the user and
 * language of a call; the diagnostic and trace calls do nothing here.
 */
package com.norritec.base.api.service;

/**
 * User, language and warning setting of a call to the application services.
 */
public class RequestContext
{
	private String oUserId;
	private String oLanguageCode;
	private boolean oIgnoreWarnings;

	public RequestContext()
	{
	}

	public void setUserId(String pUserId)
	{
		oUserId = pUserId;
	}

	public void setLanguageCode(String pLanguageCode)
	{
		oLanguageCode = pLanguageCode;
	}

	public void ignoreWarnings(boolean pIgnoreWarnings)
	{
		oIgnoreWarnings = pIgnoreWarnings;
	}

	/** No diagnostic context in the stand-in. */
	public void populateDiagnosticContext()
	{
	}

	/** No tracing in the stand-in. */
	public void traceAll()
	{
	}

	/** No diagnostic context in the stand-in. */
	public void clearDiagnosticContext()
	{
	}
}
