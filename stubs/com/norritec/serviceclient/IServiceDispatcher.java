/*
 * Stand-in for the host application framework's IServiceDispatcher: the calls the integration
 * server makes to the application services.
 */
package com.norritec.serviceclient;

import com.norritec.base.api.businessObject.BusinessObjectAction;
import com.norritec.base.api.service.PageBody;
import com.norritec.base.api.service.PageHeader;
import com.norritec.base.api.service.RequestContext;

/**
 * Calls to the application services.
 */
public interface IServiceDispatcher
{
	PageBody read(String pService, PageHeader pHeader, RequestContext pRequestContext);

	void add(String pService, PageBody pBody, RequestContext pRequestContext);

	String executeBO(String pXML, String pBusinessObject, BusinessObjectAction pAction,
			RequestContext pRequestContext, boolean pFlag);

	String executeBS(String pXML, String pBusinessService, RequestContext pRequestContext, boolean pFlag);

	String executeSS(String pScript, String pXML, RequestContext pRequestContext, boolean pFlag);
}
