/*
 * Contract for a Siebel XML gateway service: init returns field names found in the request and
 * response schemas, and query sends request fields and returns result XML, failing with
 * SiebelException.
 */
package com.norritec.xai.adapters.siebelxmlgateway;

import com.norritec.xai.schema.ISchemaNode;
import com.norritec.xai.server.RequestServerUtil;
import com.norritec.xai.server.ServerUtil;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;

public interface SetService {

    public Vector init(Node pRequestXML, ISchemaNode pRequestSchemaRoot,

    ISchemaNode pResponseSchemaRoot, String pServiceName)

    throws SiebelException;

    public String query(Node pRequestXML, ServerUtil pServerUtil,

    RequestServerUtil pRequestServerUtil, HashMap pRequestFields,

    ISchemaNode pRequestSchemaRoot, ISchemaNode pResponseSchemaRoot,

    String pServiceName) throws SiebelException, Exception;

}
