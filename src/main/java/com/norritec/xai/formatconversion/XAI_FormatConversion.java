package com.norritec.xai.formatconversion;

import com.norritec.xai.externalparameters.IExternalParameters;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Converts values to the named formats of the registry's "Formats" list. Each item has a name
 * (its id), a "type" (text, date, phone or currency, as CI_XAI_FORMAT.FORMAT_TYPE_FLG gives them)
 * and a "format":
 * <ul>
 * <li>date: a SimpleDateFormat pattern. The value is a date as LDAP or the database gives it
 * (yyyyMMddHHmmss'Z', yyyyMMddHHmmss, yyyyMMdd or yyyy-MM-dd); its fields are written again in
 * the pattern, with no time zone shift.</li>
 * <li>currency: a DecimalFormat pattern. The value is a plain decimal number.</li>
 * <li>phone: a mask whose # characters take the digits of the value in turn; the value must
 * have as many digits as the mask has #.</li>
 * <li>text: a mask whose # characters take the characters of the value in turn; the value must
 * have as many characters as the mask has #.</li>
 * </ul>
 */
public class XAI_FormatConversion {

	private static final int TYPE_TEXT = 0;
	private static final int TYPE_DATE = 1;
	private static final int TYPE_PHONE = 2;
	private static final int TYPE_CURRENCY = 3;

	private static final String FORMAT_LIST_PARM_NAME = "Formats";
	private static final String TYPE_PARM_NAME = "type";
	private static final String FORMAT_PARM_NAME = "format";

	private static final char MASK_CHAR = '#';

	/** Forms a date value may come in, tried in turn. */
	private static final String[] DATE_INPUT_PATTERNS =
		{ "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM-dd" };

	private static final Map<String, Integer> sTypeNames = new HashMap<String, Integer>();

	static {
		sTypeNames.put("text", TYPE_TEXT);
		sTypeNames.put("date", TYPE_DATE);
		sTypeNames.put("phone", TYPE_PHONE);
		sTypeNames.put("currency", TYPE_CURRENCY);
	}

	/** Format name to Format; replaced whole by init. */
	private static volatile Map<String, Format> sFormats = new HashMap<String, Format>();

	/**
	 * Reads the "Formats" list. Items with an unknown type, no format, or a date or currency
	 * pattern that does not compile are left out.
	 * 
	 * @param pExtParms The server's parameters
	 * @return The number of formats taken
	 */
	public static int init(IExternalParameters pExtParms) {

		Map<String, Format> formats = new HashMap<String, Format>();

		Iterator formatIterator = pExtParms.getListParameterIterator(FORMAT_LIST_PARM_NAME);
		if ( formatIterator != null ) {
			while ( formatIterator.hasNext() ) {
				IExternalParameters formatParm = (IExternalParameters) formatIterator.next();
				String typeName = formatParm.getParameterValue(TYPE_PARM_NAME);
				String pattern = formatParm.getParameterValue(FORMAT_PARM_NAME);
				Integer type = (typeName == null) ? null : sTypeNames.get(typeName.trim().toLowerCase());
				if ( type == null || pattern == null || !isValidFormat(pattern, type) ) {
					continue;
				}
				formats.put(formatParm.getId().trim(), new Format(type, pattern));
			}
		}

		sFormats = formats;
		return formats.size();
	}

	/**
	 * Converts a value to the named format.
	 * 
	 * @param pValue The value
	 * @param pFormatName The name of a format of the "Formats" list
	 * @return The result; not converted when the format is unknown or the value does not fit it
	 */
	public static XAI_FormatConversionResult convertToFormat(String pValue, String pFormatName) {

		Format format = sFormats.get(pFormatName.trim());
		String result = null;

		if ( format != null && pValue != null ) {
			switch ( format.oType ) {
				case TYPE_DATE:
					result = convertDate(pValue.trim(), format.oPattern);
					break;
				case TYPE_CURRENCY:
					result = convertNumber(pValue.trim(), format.oPattern);
					break;
				case TYPE_PHONE:
					result = applyMask(pValue.replaceAll("[^0-9]", ""), format.oPattern);
					break;
				case TYPE_TEXT:
					result = applyMask(pValue, format.oPattern);
					break;
			}
		}

		return new XAI_FormatConversionResult(result != null, result);
	}

	/**
	 * Tells whether a format expression is valid for the given type (0 text, 1 date, 2 phone,
	 * 3 currency): a date or currency pattern must compile.
	 */
	public static boolean isValidFormat(String pPattern, int pType) {

		try {
			if ( pType == TYPE_DATE ) {
				new SimpleDateFormat(pPattern);
			} else if ( pType == TYPE_CURRENCY ) {
				new DecimalFormat(pPattern);
			}
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String convertDate(String pValue, String pPattern) {

		TimeZone utc = TimeZone.getTimeZone("UTC");
		for ( int i = 0; i < DATE_INPUT_PATTERNS.length; i++ ) {
			SimpleDateFormat parser = new SimpleDateFormat(DATE_INPUT_PATTERNS[i]);
			parser.setLenient(false);
			parser.setTimeZone(utc);
			ParsePosition pos = new ParsePosition(0);
			Date date = parser.parse(pValue, pos);
			if ( date != null && pos.getIndex() == pValue.length() ) {
				SimpleDateFormat formatter = new SimpleDateFormat(pPattern);
				formatter.setTimeZone(utc);
				return formatter.format(date);
			}
		}
		return null;
	}

	private static String convertNumber(String pValue, String pPattern) {

		try {
			return new DecimalFormat(pPattern).format(new BigDecimal(pValue));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String applyMask(String pValue, String pMask) {

		StringBuffer result = new StringBuffer(pMask.length());
		int next = 0;
		for ( int i = 0; i < pMask.length(); i++ ) {
			char c = pMask.charAt(i);
			if ( c == MASK_CHAR ) {
				if ( next == pValue.length() ) {
					return null;
				}
				result.append(pValue.charAt(next++));
			} else {
				result.append(c);
			}
		}
		return (next == pValue.length()) ? result.toString() : null;
	}

	/** A format of the "Formats" list. */
	private static class Format {

		final int oType;
		final String oPattern;

		Format(int pType, String pPattern) {
			oType = pType;
			oPattern = pPattern;
		}
	}
}
