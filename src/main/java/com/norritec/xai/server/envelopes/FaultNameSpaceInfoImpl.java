/*
 * Holds a fault namespace prefix and its xmlns declaration. For example, ("SOAP-ENV", "urn:x")
 * yields xmlns:SOAP-ENV="urn:x".
 */
package com.norritec.xai.server.envelopes;

class FaultNameSpaceInfoImpl implements IFaultNameSpaceInfo {
	
	private String oNameSpace;
	private String oNameSpaceDefinition;
	
	protected FaultNameSpaceInfoImpl(String pNameSpace, String pNameSpaceURI) {
		oNameSpace = pNameSpace;
		// A null URI gives an empty definition.
		if (pNameSpaceURI != null) {
			oNameSpaceDefinition = "xmlns:" + pNameSpace + "=\"" + pNameSpaceURI + "\"";
		} else {
			oNameSpaceDefinition = "";
		}
	}
	
	public String getNameSpace(){
		return oNameSpace;
	}
	
	public String getNameSpaceDefinition(){
		return oNameSpaceDefinition;
	}
}
