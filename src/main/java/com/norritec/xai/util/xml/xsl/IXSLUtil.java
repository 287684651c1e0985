package com.norritec.xai.util.xml.xsl;

import java.util.Map;

import org.w3c.dom.Node;

/*------------------------------- IXSLUtil ------------------------------
//
//  Description:    Transforms XML with stylesheets compiled once and kept until refreshed.
//-------------------------------------------------------------------------------*/
public interface IXSLUtil {

    String transform(String pXSLFileName, String pXML) throws TransformationException;

    String transform(String pXSLFileName, String pXML, Map pParmMap) throws TransformationException;

    Node transformNode(String pXSLFileName, Node pNode) throws TransformationException;

    Node transformNode(String pXSLFileName, Node pNode, Map pParmMap) throws TransformationException;

    /* Drops one stylesheet, or all of them for a null name; returns how many were dropped */
    int refresh(String pXSLFileName);

    /* Drops the stylesheets whose name compares 0 with the given object */
    int refresh(Comparable pCompObject);
}
