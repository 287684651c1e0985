package com.norritec.xai.formatconversion;

/**
 * The result of XAI_FormatConversion.convertToFormat: whether the value was converted, and the
 * converted value.
 */
public class XAI_FormatConversionResult {

	private final boolean oConverted;
	private final Object oResultData;

	XAI_FormatConversionResult(boolean pConverted, Object pResultData) {
		oConverted = pConverted;
		oResultData = pResultData;
	}

	public boolean isConverted() {
		return oConverted;
	}

	/**
	 * @return The converted value; null when the value was not converted
	 */
	public Object getResultData() {
		return oResultData;
	}
}
