/*
 * Keeps one process-wide map from service name to a stored XML string, reached only through static
 * methods, so every caller shares the same entries.
 */
package com.norritec.xai.adapters.siebelxmlgateway;

import java.util.HashMap;

public class SiebelXMLGatewayAdapterContext 
{
    private static HashMap FieldsCollection;
    
    static
    {
        FieldsCollection = new HashMap();
    }
    
    public static void
    addServiceFields(String pServiceName, String pResponseXML)
    {
        // A later call with the same service name replaces the earlier string.
        FieldsCollection.put(pServiceName, pResponseXML);
    }
    
    
    public static String
    getFieldsCollection(String pServiceName)
    {
        // An unknown service name returns null.
        if (FieldsCollection.containsKey(pServiceName) == true)
        {
            return ((String)FieldsCollection.get(pServiceName));
        }
        else
        {
            return null;
        }
    }
}
