package ru.evlatra.cipher;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes and back, in UTF-8 (the stored XML says utf-8).
 */
public class ByteUtils {

	public static String byteArrayToString(byte[] b, int off) {
		return new String(b, off, b.length - off, StandardCharsets.UTF_8);
	}

	public static byte[] stringToByteArray(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

}
