package com.norritec.xai.externalparameters.db;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the passwords kept in the registry and the XAI tables. The code names
 * no algorithm, so the plainest is used: the UTF-8 bytes of the password are XOR'ed with a fixed
 * key and the result is written in Base64. This hides a password from a casual look; it is no
 * protection against anyone who has this class.
 */
public class PasswordCiphering {

	private static final byte[] KEY = "XAIRegistryPassword".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Returns the ciphered form of the password, or null for null.
	 */
	public static String cipher(String pPassword) {
		if (pPassword == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(xor(pPassword.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns the plain password, null for null, and an empty string for a text that cipher could
	 * not have produced (ServerUtil then falls back to the raw value).
	 */
	public static String decipher(String pCipheredPassword) {
		if (pCipheredPassword == null) {
			return null;
		}
		try {
			String plain = new String(xor(Base64.getDecoder().decode(pCipheredPassword)), StandardCharsets.UTF_8);
			return pCipheredPassword.equals(cipher(plain)) ? plain : "";
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static byte[] xor(byte[] pBytes) {
		byte[] result = new byte[pBytes.length];
		for (int i = 0; i < pBytes.length; i++) {
			result[i] = (byte) (pBytes[i] ^ KEY[i % KEY.length]);
		}
		return result;
	}
}
