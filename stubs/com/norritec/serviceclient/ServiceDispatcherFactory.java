/*
 * Stand-in for the host application framework's ServiceDispatcherFactory: gives a dispatcher
 * standing in for the application services, which answers from what it is given:
 * - executeBO / executeBS / executeSS echo the request XML back as the response;
 * - read("CILTINSP") answers an empty page; read("FWXAIWSDL") answers a small WSDL built from
 *   the header's service id, schema directory and base URL;
 * - add("XAICreateUploadExceptionService") writes the body's values to the log;
 * - any other service name raises a LoggedException.
 */
package com.norritec.serviceclient;

import com.norritec.base.api.businessObject.BusinessObjectAction;
import com.norritec.base.api.service.PageBody;
import com.norritec.base.api.service.PageHeader;
import com.norritec.base.api.service.RequestContext;
import com.norritec.base.domain.xai.wsdl.WSDLQuery_Gen;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Gives the service dispatcher.
 */
public final class ServiceDispatcherFactory
{
	private static final IServiceDispatcher oDispatcher = new EchoServiceDispatcher();

	private ServiceDispatcherFactory()
	{
	}

	public static IServiceDispatcher getServiceDispatcher()
	{
		return oDispatcher;
	}

	/**
	 * Dispatcher answering from the request it receives.
	 */
	private static final class EchoServiceDispatcher implements IServiceDispatcher
	{
		private static final Logger logger = LoggerFactory.getLogger(ServiceDispatcherFactory.class);
		private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
		private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

		public PageBody read(String pService, PageHeader pHeader, RequestContext pRequestContext)
		{
			if ("CILTINSP".equals(pService))
			{
				return new PageBody();
			}
			if ("FWXAIWSDL".equals(pService))
			{
				PageBody body = new PageBody();
				body.put(WSDLQuery_Gen.STRUCTURE.WSDL, buildWSDL(
						(String) pHeader.get(WSDLQuery_Gen.STRUCTURE.HEADER.XAI_IN_SVC_ID),
						(String) pHeader.get(WSDLQuery_Gen.STRUCTURE.HEADER.SCHEMA_DIRECTORY),
						(String) pHeader.get(WSDLQuery_Gen.STRUCTURE.HEADER.BASE_URL)));
				return body;
			}
			throw LoggedException.raised(logger, "Unknown read service " + pService);
		}

		public void add(String pService, PageBody pBody, RequestContext pRequestContext)
		{
			if (!"XAICreateUploadExceptionService".equals(pService))
			{
				throw LoggedException.raised(logger, "Unknown add service " + pService);
			}
			logger.warn("XAI upload exception recorded: " + pBody);
		}

		public String executeBO(String pXML, String pBusinessObject, BusinessObjectAction pAction,
				RequestContext pRequestContext, boolean pFlag)
		{
			return pXML;
		}

		public String executeBS(String pXML, String pBusinessService, RequestContext pRequestContext, boolean pFlag)
		{
			return pXML;
		}

		public String executeSS(String pScript, String pXML, RequestContext pRequestContext, boolean pFlag)
		{
			return pXML;
		}

		/** A WSDL naming the service id, its schema directory and its address (the base URL). */
		private static String buildWSDL(String pServiceId, String pSchemaDirectory, String pBaseURL)
		{
			Document document = DocumentHelper.createDocument();
			Element definitions = document.addElement(QName.get("definitions", WSDL_NS));
			definitions.addAttribute("name", pServiceId);
			definitions.addAttribute("targetNamespace", pBaseURL);
			definitions.addElement(QName.get("documentation", WSDL_NS))
					.setText("Schema directory: " + pSchemaDirectory);
			Element service = definitions.addElement(QName.get("service", WSDL_NS));
			service.addAttribute("name", pServiceId);
			Element port = service.addElement(QName.get("port", WSDL_NS));
			port.addAttribute("name", pServiceId + "Port");
			port.addElement(QName.get("address", "soap", SOAP_NS)).addAttribute("location", pBaseURL);
			return document.asXML();
		}
	}
}
