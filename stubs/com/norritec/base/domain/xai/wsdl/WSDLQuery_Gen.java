/*
 * Stand-in for the host application framework's WSDLQuery_Gen: the names of the header and body
 * values of the WSDL page service (FWXAIWSDL).
 */
package com.norritec.base.domain.xai.wsdl;

/**
 * Value names of the WSDL page service.
 */
public final class WSDLQuery_Gen
{
	private WSDLQuery_Gen()
	{
	}

	public static final class STRUCTURE
	{
		/** Body value: the WSDL text. */
		public static final String WSDL = "WSDL";

		private STRUCTURE()
		{
		}

		public static final class HEADER
		{
			public static final String XAI_IN_SVC_ID = "XAI_IN_SVC_ID";
			public static final String SCHEMA_DIRECTORY = "SCHEMA_DIRECTORY";
			public static final String BASE_URL = "BASE_URL";

			private HEADER()
			{
			}
		}
	}
}
