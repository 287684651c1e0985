package com.norritec.xai.common;

import java.text.SimpleDateFormat;

/**
 * Small helpers shared by the server and its adapters.
 */
public class MiscCommonUtil {

	public static SimpleDateFormat getDateFormatter(String pPattern) {
		return new SimpleDateFormat(pPattern);
	}
}
