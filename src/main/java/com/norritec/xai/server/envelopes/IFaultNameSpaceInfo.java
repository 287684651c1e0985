package com.norritec.xai.server.envelopes;

/**
 * Prefix and optional xmlns declaration applied to a fault element, used as "prefix:Fault".
 */
public interface IFaultNameSpaceInfo {

	/**
	 * Gets a name space value
	 * @return Name space value
	 */
	public String getNameSpace();

	/**
	 * Gets a name space definition,
	 * for example, xmlns:SOAP-ENV="urn:schemas-xmlsoap-org:envelope"
	 * @return Name space definition, or empty string if not defined.
	 */
	public String getNameSpaceDefinition();
	
}
