package com.telbelor.pkeytool;

/**
 * Base64 coding for PEM armoring; the coding itself is done by the JDK's
 * java.util.Base64.
 */
public final class Base64 {
	/** Encodes the data as plain base64 characters, with no line breaks */
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/** Returns the characters with all whitespace (line breaks, spaces, tabs) removed */
	public static char[] strip(char[] chars) {
		return new String(chars).replaceAll("\\s", "").toCharArray();
	}

	/** Decodes base64 characters, which must hold no whitespace, into bytes */
	public static byte[] decode(char[] chars) {
		return java.util.Base64.getDecoder().decode(new String(chars));
	}
}
