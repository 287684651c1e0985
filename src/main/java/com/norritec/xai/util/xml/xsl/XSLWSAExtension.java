package com.norritec.xai.util.xml.xsl;

// XSL extension class that returns its argument unchanged
public final class XSLWSAExtension {

	private XSLWSAExtension() {
	}
	
	public static Object getValue(Object obj) {
		// Returns the argument itself, unchanged.
		return obj;
	}
}
