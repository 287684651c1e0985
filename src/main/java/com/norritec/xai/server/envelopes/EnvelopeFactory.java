package com.norritec.xai.server.envelopes;

import com.norritec.xai.externalparameters.IExternalParameters;
import com.norritec.xai.server.ServerUtil;

/**
 * This class is a factory class that constructs the
 * envelope handler class for a specific envelope type.
 */
public final class EnvelopeFactory {
	
	/**
	 * The "type" parameter selects the handler by exact, case-sensitive match. A null or unknown
	 * type returns null, which callers must check.
	 */
	public static IEnvelopeHandler createEnvelopeHandler(ServerUtil pServerUtil, IExternalParameters pHandlerParm) {
		
		String type = pHandlerParm.getParameterValue("type");
		// field type can't be empty
		if (type == null) {
			return null;
		}
		if (type.equals("SOAP")) {
			return new SOAPEnvelopeHandlerImpl(pServerUtil, pHandlerParm);
		} else if (type.equals("SiebelMessage")) {
			return new SiebelMessageEnvelopeHandlerImpl(pServerUtil);
		} else if (type.equals("SiebelVBC")) {
			return new SiebelXMLGatewayEnvelopeHandlerImpl(pHandlerParm);
		} else if(type.equals("Default")) {
			return new DefaultEnvelopeHandlerImpl(pServerUtil);
		} else {
			return null;
		}
	}	
	
	/**
	 * Returns the single shared SOAP namespace info (default prefix and URI).
	 */
	public static IFaultNameSpaceInfo getDefaultNameSpaceInfo(){
		return SOAPEnvelopeHandlerImpl.getSOAPNameSpaceInfo();
	}
}
