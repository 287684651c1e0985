package com.norritec.xai.server;

import com.norritec.xai.server.envelopes.IEnvelopeHandler;

import java.io.File;

/**
 * Helpers that resolve the XML files (schemas and XSL) of the services.
 */
public class ServerUtilSupport {

	private static final int XSL_DIRECTORY = 2;

	/**
	 * The file name in the schema directory (pDirectory 1) or the XSL directory (pDirectory 2);
	 * null for no file name (Info SERVICE of a service without requestSchema).
	 */
	public static String getFullXMLFileName(int pDirectory, ServerContext pServerContext, String pFileName) {
		if (pFileName == null) {
			return null;
		}
		String dir = pDirectory == XSL_DIRECTORY ? pServerContext.getXSLDir() : pServerContext.getSchemaDir();
		return new File(dir, pFileName).getPath();
	}

	public static String getXMLFilesVersionFromServiceContext(ServiceContext pServiceContext) {
		return pServiceContext.getParameterValue(IEnvelopeHandler.XML_FILES_VERSION_REQUEST_PARM);
	}
}
