/*
 * Contract for authenticating a web service call, either from a SOAP document or from HTTP header
 * information.
 */
package com.norritec.xai.server;

import org.dom4j.Document;

public interface WSAuthentication {

	public AuthenticationResponse authenticate(Document pSOAPRequest) throws Exception;
	public AuthenticationResponse authenticateHTTPHeaderInformation(String pHTTPHeaderInformation) throws Exception;
	public String getAuthenticationSoapFault(AuthenticationResponse pReturnObject);
}
