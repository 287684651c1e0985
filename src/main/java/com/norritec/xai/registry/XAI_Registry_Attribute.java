package com.norritec.xai.registry;

import org.w3c.dom.Attr;

/**
 * A named string attribute of a registry object. Opaque to callers; XAI_Registry reads it.
 */
public class XAI_Registry_Attribute {

	final Attr oAttr;

	XAI_Registry_Attribute(Attr pAttr) {
		oAttr = pAttr;
	}
}
