package ru.evlatra.cipher;

import java.security.SecureRandom;

/**
 * Random salt bytes, as hexadecimal text and as Base64 for storing.
 */
public class Salt {

	private final byte[] salt;

	public Salt(int n) {
		salt = new byte[n];
		new SecureRandom().nextBytes(salt);
	}

	public Salt(byte[] salt) {
		this.salt = salt;
	}

	public String getSaltString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : salt) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public String getEncodedSaltString() {
		return Base64.encodeBytes(salt);
	}

}
