package com.norritec.xai.server;

import com.norritec.xai.server.envelopes.IFaultNameSpaceInfo;

/**
 * Per-request state, read mostly through RequestServerUtil. Fields are plain with no locking.
 */
class ServerRequestContext
	{
	/**
	 * Appears in every RequestServerUtil.debug log line.
	 */
	private long requestNumber;
	private String user;
	/**
	 * Passed as the files version when RequestServerUtil fetches schemas for the current service.
	 */
	private String xmlFilesVersion;
	/**
	 * Off until setDebugStatus(true), so RequestServerUtil.debug writes nothing before then.
	 */
	private boolean debugStatus = false;
	/**
	 * Must be set before RequestServerUtil.buildResponse receives a non-empty warning list, which
	 * dereferences it.
	 */
	private IFaultNameSpaceInfo faultNameSpaceInfo;
	private String uploadStagingId;
	private String requestXML;
	private String replyToMessageId;
	private String targetNamespace;

	public String getReplyToMessageId()
		{
		return replyToMessageId;
		}

	public String getRequestXML()
		{
		return requestXML;
		}

	/*
	 * returns upload staging id 
	 */
	public String getUploadStagingId()
		{
		return uploadStagingId;
		}

	/*
	 * sets upload staging id 
	 */
	public void setUploadStagingId(String uploadStagingId)
		{
		this.uploadStagingId = uploadStagingId;
		}

	/*
	 * returns the fault name space info object
	 */
	public IFaultNameSpaceInfo getFaultNameSpaceInfo()
		{
		return faultNameSpaceInfo;
		}

	/*
	 * returns request number
	 */
	public long getRequestNumber()
		{
		return requestNumber;
		}

	/*
	 * return user name
	 */
	public String getUser()
		{
		return user;
		}

	/*
	 * returns xml file version
	 */
	public String getXMLFilesVersion()
		{
		return xmlFilesVersion;
		}

	/*
	 * return debug status
	 */
	public boolean isDebugOn()
		{
		return debugStatus;
		}

	/**
	 * sets debug status on the request
	 */
	public void setDebugStatus(boolean debugStatus)
		{
		this.debugStatus = debugStatus;
		}

	/*
	 * sets the fault name space info object
	 */
	public void setFaultNameSpaceInfo(IFaultNameSpaceInfo faultSoapNameSpaceInfo)
		{
		this.faultNameSpaceInfo = faultSoapNameSpaceInfo;
		}

	/*
	 * sets request numbers
	 */
	public void setRequestNumber(long requestNumber)
		{
		this.requestNumber = requestNumber;
		}

	/*
	 * sets user name 
	 */
	public void setUser(String user)
		{
		this.user = user;
		}

	/*
	 * sets xml file version
	 */
	public void setXMLFilesVersion(String version)
		{
		xmlFilesVersion = version;
		}
		
	public void setRequestXML(String requestXML)
		{
		this.requestXML = requestXML;
		}

	public void setReplyToMessageId(String replyToMessageId)
		{
		this.replyToMessageId = replyToMessageId;
		}

	public String getTargetNamespace()
		{
		return targetNamespace;
		}

	public void setTargetNamespace(String targetNamespace)
		{
		this.targetNamespace = targetNamespace;
		}
	}
