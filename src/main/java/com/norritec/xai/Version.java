package com.norritec.xai;

/**
 * This class provides the version string of this library.
 *
 */
public class Version {
	/**
	 * Public and not final, so this value can be reassigned at run time.
	 */
	public static String VERSION = "[FNH] 2.2.0.0.2009.205";
	/**
	 * Returns whatever VERSION currently holds.
	 */
	public static String getVersion(){
		return VERSION;
	}
}
