package com.norritec.xai.server;

// Holds the response XML of a request.
class ResponseImpl implements IResponse 
  {
  /**
   * Null until setResponseXML is called.
   */
  String oResponseXML;      // response XML
  
  public String getResponseString()
    {
    return oResponseXML;
    }
    
  public void setResponseXML(String pResponseXML)
    {
    oResponseXML = pResponseXML;  
    }    
  }
