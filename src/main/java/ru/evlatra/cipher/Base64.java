package ru.evlatra.cipher;

/**
 * Base64 with the standard alphabet and '=' padding. Encoding writes no line breaks; decoding
 * skips white space and throws IllegalArgumentException on any other character outside the
 * alphabet.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}

}
