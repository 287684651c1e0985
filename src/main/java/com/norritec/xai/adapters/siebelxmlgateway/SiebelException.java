package com.norritec.xai.adapters.siebelxmlgateway;

import com.norritec.xai.common.XAI_Exception;
import com.norritec.xai.common.XAI_Message;

/**
 * Carries the field and message that SiebelXMLGateway turns into a status response. Only the
 * two-argument constructor sets them. The other constructors leave both null, which the gateway
 * then writes as "null".
 */
public class SiebelException extends XAI_Exception 
{

    private String oErrorField;
    private String oErrorMessage;

    public SiebelException()
    {
        super();
    }

    /**
     * @param pErrorMsg
     */
    public SiebelException(XAI_Message pErrorMsg)
    {
        super(pErrorMsg);
    }

    /**
     * @param pMsg
     */
    public SiebelException(String pMsg)
    {
        super(pMsg);
        
    }
    
    /**
     * @param pField
     * @param pMsg
     */
    public SiebelException(String pField, String pMsg)
    {
        // Set the message with Error-Message
        super(pMsg);
        // Set the Error-Field
        oErrorField = pField;
        oErrorMessage = pMsg;
        
    }
    
    /**
     * @return oErrorField
     */
    public String getErrorField()
    {
        // Return the oErrorField
        return(oErrorField);
    }
    
    /**
     * @return oErrorMessage
     */
    public String getErrorMessage()
    {
        // Return the oErrorMessage
        return(oErrorMessage);
    }
}
