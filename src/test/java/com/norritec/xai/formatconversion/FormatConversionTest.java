/*
 * Checks number and date conversion against named formats loaded from the test registry, and
 * checks that a date pattern is valid. The default FORMAT locale is set to US for the whole class
 * and restored afterwards, because grouping and decimal signs follow that locale.
 */
package com.norritec.xai.formatconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norritec.xai.externalparameters.ExternalParameterFactory;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Converts values to the formats of the test registry's "Formats" list.
 */
public class FormatConversionTest {

	private static Locale sLocale;

	@BeforeClass
	public static void init() throws Exception {
		sLocale = Locale.getDefault(Locale.Category.FORMAT);
		// Under US the Amount result uses "," for grouping and "." for decimals, which is what the
		// Amount assertion expects.
		Locale.setDefault(Locale.Category.FORMAT, Locale.US);
		assertEquals(4, XAI_FormatConversion.init(ExternalParameterFactory
			.createExternalParameterObject("src/test/resources/registry/XAIParameterInfo.xml")));
	}

	@AfterClass
	public static void restoreLocale() {
		Locale.setDefault(Locale.Category.FORMAT, sLocale);
	}

	@Test
	public void numberAndDateAreConverted() {
		XAI_FormatConversionResult result = XAI_FormatConversion.convertToFormat("1234.5", "Amount");
		assertTrue(result.isConverted());
		assertEquals("1,234.50", result.getResultData().toString());
		// Late in the day in UTC: the date is written with no time zone shift.
		assertEquals("2024-03-15", XAI_FormatConversion.convertToFormat("20240315233000Z", "LDAPDate").getResultData().toString());
	}

	@Test
	public void badValueIsNotConverted() {
		// An unparsable date, a non-numeric amount and an unknown format name each give a result
		// that is not converted.
		assertFalse(XAI_FormatConversion.convertToFormat("March 15th", "LDAPDate").isConverted());
		assertFalse(XAI_FormatConversion.convertToFormat("12a", "Amount").isConverted());
		assertFalse(XAI_FormatConversion.convertToFormat("20240315", "NoSuchFormat").isConverted());
	}

	@Test
	public void dateFormatIsValidForTypeOne() {
		assertTrue(XAI_FormatConversion.isValidFormat("yyyy-MM-dd HH:mm", 1));
		// 'b' is not a date pattern letter, so the second pattern is rejected.
		assertFalse(XAI_FormatConversion.isValidFormat("yyyy-MM-dd bb", 1));
	}
}
