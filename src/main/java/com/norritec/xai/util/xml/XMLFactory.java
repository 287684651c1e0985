package com.norritec.xai.util.xml;

/*------------------------------- XMLFactory ------------------------------
//
//  Class Name:     XMLFactory
//
//  Description:    Creates the XML helper objects.
//-------------------------------------------------------------------------------*/
public class XMLFactory {

    public static IXMLUtil createXMLUtil() {
        return new XMLUtilImpl();
    }
}
