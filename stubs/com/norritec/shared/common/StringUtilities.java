/*
 * Stand-in for the host application framework's StringUtilities: the few string tests and the
 * right padding the integration server calls.
 */
package com.norritec.shared.common;

/**
 * Static string helpers.
 */
public final class StringUtilities
{
	private StringUtilities()
	{
	}

	/** True for null or a string of blanks only (including ""). */
	public static boolean isBlankOrNull(String pValue)
	{
		return pValue == null || pValue.trim().length() == 0;
	}

	/** True for null or "". */
	public static boolean isEmptyOrNull(String pValue)
	{
		return pValue == null || pValue.length() == 0;
	}

	/** True when the string holds something other than blanks. */
	public static boolean notEmptyOrBlank(String pValue)
	{
		return !isBlankOrNull(pValue);
	}

	/** Pads the string with blanks on the right up to pLength; a longer string is left as it is. */
	public static String padRight(String pValue, int pLength)
	{
		StringBuilder padded = new StringBuilder(pValue);
		while (padded.length() < pLength)
		{
			padded.append(' ');
		}
		return padded.toString();
	}
}
