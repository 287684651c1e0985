package com.norritec.xai.util.xml.xsl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*------------------------------- XSLUtilImpl ------------------------------
//
//  Class Name:     XSLUtilImpl
//
//  Description:    This is the internal implementation of the IXSLUtil Interface.
//-------------------------------------------------------------------------------*/
class XSLUtilImpl implements IXSLUtil {

    /* We store transformers as template objects which can be reused by multiple threads */
    private Map<String,Templates> templatesMap = new HashMap<String,Templates>();

    /* This method refreshes all XSL Templates whose key matches the given pattern */
    @SuppressWarnings("unchecked")
	public int refresh(Comparable pCompObject) {
        // Same matching rule as the cache manager: keys for which compareTo returns 0 are removed.
        // Matches are collected before removal so the open iterator stays valid.
        int refreshedCount = 0;
        List<String> toDeleteList = new ArrayList<String>();
            synchronized (templatesMap) {
                Iterator<String> mapIterator = templatesMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    String key = mapIterator.next();
                    if (pCompObject.compareTo(key) == 0) {
                        toDeleteList.add(key);
                        refreshedCount++;
                    }
                }
                templatesMap.keySet().removeAll(toDeleteList);
            }
        return refreshedCount;
    }

    /* This refreshes an active XSL Template which exists in the cache. Note that XSL Templates are lazy-loaded
       hence this method can also be used to simply force a recompilation.
       If an XSL file name is not supplied, then this method removes all existing XSL Templates from the cache
       so that they can be recompiled
    */
    public int refresh(String pXSLFileName) {
        int numRefrehsed = 0;
        synchronized (templatesMap) {
            // A null name clears the whole cache. The return is the number of templates dropped.
            if (pXSLFileName == null) {
                numRefrehsed = templatesMap.size();
                templatesMap.clear();
            } else {
                if (templatesMap.remove(pXSLFileName) == null) {
                    numRefrehsed = 0;
                } else {
                    numRefrehsed = 1;
                }
            }
        }
        return numRefrehsed;
    }

    /* This method performs a transformation on a document, given the XSL file to use and the
       XML string to transform.  See transform(String,String,Map) */
    public String transform(String pXSLFileName, String pXML) throws TransformationException {
        return transform(pXSLFileName, pXML, null);
    }

    /* This method performs a transformation on a document, given the XSL file to use
       and the XML string to transform.
       para key name is the parameter name to pass to the XSLT processor
       para value is the parameter value to pass to the XSLT processor */
    public String transform(String pXSLFileName, String pXML, Map pParmMap) throws TransformationException {

        Transformer xmlTransformer = null;
        try {

            // Create a transformn if not found
            xmlTransformer = getTransformer(pXSLFileName);

            // Create ou input stream to apply the xslt too
            StreamSource inputSource = new StreamSource();
            inputSource.setReader(new StringReader(pXML));
            // Create the writer for the TRANSFORMED file
            StringWriter myWriter = new StringWriter();
            // Create the result from the writer
            StreamResult result = new StreamResult(myWriter);
            setParmsForTransformation(xmlTransformer, pParmMap);
            xmlTransformer.transform(inputSource, result);

            return myWriter.toString();

        } catch (Throwable e) {
            // Errors as well as exceptions are caught, so a stylesheet failure always reaches the
            // caller as TransformationException.
            throw new TransformationException(e);
        }
    }

    /* This method performs a transformation on a document, given the XSL file to use and the
       XML node to transform.  See transformNode(String,Node, Map) */
    public Node transformNode(String pXSLFileName, Node pNode) throws TransformationException {
        return transformNode(pXSLFileName, pNode, null);
    }

    /* This method performs a transformation on a document, given the XSL file to use
       and the XML node to transform.
       para xslFileName is the path to the xsl file for transforming the XML
       para node is the Node having the XML for transformation
       para params is the map containing the parameters to pass to the xslt processor */
    public Node transformNode(String xslFileName, Node node, Map params) throws TransformationException {
        Transformer xmlTransformer = null;
        Node nodeToTransform = node;
        Document origDoc = null;
        Element rootElement = null;

        try {
            // Create a transformn if not found
            xmlTransformer = getTransformer(xslFileName);

            // Make sure the origional document 'node is normalized prior to
            // sending it to the getdocumentelement
            
            origDoc = node.getOwnerDocument();
            if (origDoc != null) {
                rootElement = origDoc.getDocumentElement();
            }
            if (rootElement != null) {
                // Normalizing merges adjacent text nodes and drops empty ones, so the stylesheet
                // sees each run of text as one node.
                rootElement.normalize();
            }

            // Wrap the node in a document fragment unless the JDK's built-in
            // XSLTC transformer is used
            if ((xmlTransformer.getClass().getName().indexOf("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerImpl") == -1)
                    && (origDoc != null)) {
                // appendChild moves the node out of its current parent. After this call, the
                // caller's node is detached from its original place in the document.
                nodeToTransform = origDoc.createDocumentFragment();
                nodeToTransform.appendChild(node);
            }

            DOMSource inputSource = new DOMSource(nodeToTransform);
            DOMResult resultObject = new DOMResult();


            setParmsForTransformation(xmlTransformer, params);
            // set the origDocument local variable so we can use it in our
            // templates
            if (rootElement != null) {
                // Stylesheets can reach the whole source document through the origDocument
                // parameter, not only the node passed in.
                xmlTransformer.setParameter("origDocument", rootElement);
            }

            xmlTransformer.transform(inputSource, resultObject);

            // DOMResult was built without a node, so the transformer creates a Document, and only
            // its root element is returned.
            return ((Document) resultObject.getNode()).getDocumentElement();

        } catch (Throwable e) {
            throw new TransformationException(e);
        }
    }
    
    /**
     * Returns null when the transformer cannot be created or the transform fails. The stack trace
     * is printed first.
     */
    public static String xmlToString(Node node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    

    /* Simple method to set the parameters on a particular Transformer */
    private void setParmsForTransformation(Transformer pTransformer, Map pParmMap) {
        if (pParmMap != null) {
            Iterator parmIterator = pParmMap.entrySet().iterator();
            while (parmIterator.hasNext()) {
                Map.Entry parmEntry = (Map.Entry) parmIterator.next();
                // Keys must be Strings, or the cast throws ClassCastException. Values are passed
                // to the processor unchanged.
                pTransformer.setParameter((String) parmEntry.getKey(), parmEntry.getValue());
            }
        }
    }

    /* Method to load an XSL based on the file name passed in */
    private Transformer getTransformer(String pXSLFileName) throws TransformerConfigurationException {
        Templates templateObject;
        // Compilation runs while the lock is held, so a first use of one stylesheet delays lookups
        // of all others. The cache key is the name exactly as given, so two spellings of one path
        // compile twice.
        synchronized (templatesMap) {
            templateObject = templatesMap.get(pXSLFileName);
            if (templateObject == null) {
                templateObject = createTemplate(pXSLFileName);
                // If we still are not able to find the object with that name, then it MUST be an invalid file
                // name
                if (templateObject == null) {
                    throw new TransformerConfigurationException("Invalid File or File Name " + pXSLFileName);
                }
                templatesMap.put(pXSLFileName, templateObject);
            }
        }
        // Templates are safe to share, but a Transformer is not. A new one is made for every call.
        return templateObject.newTransformer();
    }

    /* Simple method to lazy-load an XSL from a file into a Template Object (for reuse) */
    private Templates createTemplate(String pXSLFileName) throws TransformerConfigurationException {
        TransformerFactory newTransformerFactory = TransformerFactory.newInstance();
        StreamSource xslStream = new StreamSource(pXSLFileName);
        // A missing or unreadable file normally makes newTemplates throw, before the null check in
        // getTransformer is reached.
        Templates newTemplate = newTransformerFactory.newTemplates(xslStream);
        return newTemplate;
    }

}
