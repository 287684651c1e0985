package com.norritec.xai.registry;

import org.w3c.dom.Element;

/**
 * A named collection of registry objects: a List element. Opaque to callers; XAI_Registry
 * reads it.
 */
public class XAI_Registry_Collection {

	final Element oElement;

	XAI_Registry_Collection(Element pElement) {
		oElement = pElement;
	}
}
