/*
 * Stand-in for the host application framework's Base64Encoder: standard Base64 (java.util.Base64)
 * of the UTF-8 bytes of a string.
 */
package com.norritec.shared.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes and decodes strings in standard Base64 over UTF-8.
 */
public final class Base64Encoder
{
	private Base64Encoder()
	{
	}

	public static String encode(String pValue)
	{
		return Base64.getEncoder().encodeToString(pValue.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String pValue)
	{
		return new String(Base64.getDecoder().decode(pValue), StandardCharsets.UTF_8);
	}
}
