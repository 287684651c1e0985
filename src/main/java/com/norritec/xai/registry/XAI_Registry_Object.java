package com.norritec.xai.registry;

import org.w3c.dom.Element;

/**
 * An object of the registry: an Object element with its Id, its attributes and its List
 * elements. Opaque to callers; XAI_Registry reads it.
 */
public class XAI_Registry_Object {

	final Element oElement;

	XAI_Registry_Object(Element pElement) {
		oElement = pElement;
	}
}
