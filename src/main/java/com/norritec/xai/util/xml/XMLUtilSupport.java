package com.norritec.xai.util.xml;

import java.util.ArrayList;

import org.dom4j.Namespace;
import org.dom4j.QName;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*------------------------------- XMLUtilSupport ------------------------------
//
//  Class Name:     XMLUtilSupport
//
//  Description:    Static XML helpers shared by XMLUtilImpl and the server.
//-------------------------------------------------------------------------------*/
public class XMLUtilSupport {

    /* This converts XML special characters to their xml character equivalents */
    public static String convertXMLSpecialCharacters(String pStr) {
        if (pStr == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(pStr.length() + 16);
        for (int i = 0; i < pStr.length(); i++) {
            char c = pStr.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&apos;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /* The first child element with the given (qualified) name; null when there is none */
    public static Element getChildElement(Node pParentNode, String pElementName) {
        if (pParentNode == null) {
            return null;
        }
        for (Node child = pParentNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(pElementName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /* The name space prefix of the element; null when it has none */
    public static String getElementNameSpace(Element pElement) {
        String name = pElement.getTagName();
        int colon = name.indexOf(':');
        return colon < 0 ? null : name.substring(0, colon);
    }

    /* Moves every element of name space pFrom into name space pTo; null stands for no name space */
    public static void changeNamespace(org.dom4j.Document pDocument, String pFrom, String pTo) {
        String from = pFrom == null ? "" : pFrom;
        String to = pTo == null ? "" : pTo;
        if (!from.equals(to)) {
            changeNamespace(pDocument.getRootElement(), from, Namespace.get(to));
        }
    }

    private static void changeNamespace(org.dom4j.Element pElement, String pFrom, Namespace pTo) {
        if (pElement.getNamespaceURI().equals(pFrom)) {
            pElement.setQName(QName.get(pElement.getName(), pTo));
        }
        for (Namespace declared : new ArrayList<Namespace>(pElement.declaredNamespaces())) {
            if (declared.getURI().equals(pFrom)) {
                pElement.remove(declared);
            }
        }
        for (org.dom4j.Element child : pElement.elements()) {
            changeNamespace(child, pFrom, pTo);
        }
    }
}
