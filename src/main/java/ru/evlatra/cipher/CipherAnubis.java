package ru.evlatra.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import gnu.crypto.cipher.Anubis;

/**
 * The Anubis block cipher in counter mode: the key is the SHA-256 of the password, and n is where
 * the counter starts. Counter mode keeps lengths, so stored chunks stream out as they decrypt.
 */
public class CipherAnubis implements Cipher {

	private static final int BLOCK = 16;

	private final Anubis anubis = new Anubis();
	private final long start;
	private byte[] key;
	private Object sessionKey;

	public CipherAnubis(String password, int n) {
		start = n;
		try {
			key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			sessionKey = anubis.makeKey(key, BLOCK);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] encrypt(byte[] plain) {
		return decrypt(plain.clone());
	}

	@Override
	public byte[] decrypt(byte[] data) {
		byte[] counter = new byte[BLOCK];
		byte[] stream = new byte[BLOCK];
		for (int offset = 0; offset < data.length; offset += BLOCK) {
			long block = start + offset / BLOCK;
			for (int i = 0; i < 8; i++) {
				counter[BLOCK - 1 - i] = (byte) (block >>> (8 * i));
			}
			anubis.encrypt(counter, 0, stream, 0, sessionKey, BLOCK);
			for (int i = 0; i < BLOCK && offset + i < data.length; i++) {
				data[offset + i] ^= stream[i];
			}
		}
		return data;
	}

	@Override
	public void clean() {
		if (key != null) {
			Arrays.fill(key, (byte) 0);
		}
		key = null;
		sessionKey = null;
	}

}
