package ru.evlatra.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import gnu.crypto.cipher.Anubis;

/**
 * The Anubis block cipher in CFB mode over 16-byte blocks: the key is the SHA-256 of the password,
 * the start block is made from n, and each later block's keystream is the enciphered previous
 * ciphertext block, so rows that differ go on with different keystreams. The last partial block
 * takes as many keystream bytes as it has, so lengths are kept.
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
		return crypt(plain.clone(), true);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return crypt(data, false);
	}

	/**
	 * XORs data in place with the keystream; the feedback is the output when encrypting, the
	 * input when decrypting.
	 */
	private byte[] crypt(byte[] data, boolean encrypting) {
		byte[] feedback = new byte[BLOCK];
		for (int i = 0; i < 8; i++) {
			feedback[BLOCK - 1 - i] = (byte) (start >>> (8 * i));
		}
		byte[] stream = new byte[BLOCK];
		for (int offset = 0; offset < data.length; offset += BLOCK) {
			anubis.encrypt(feedback, 0, stream, 0, sessionKey, BLOCK);
			for (int i = 0; i < BLOCK && offset + i < data.length; i++) {
				byte in = data[offset + i];
				data[offset + i] ^= stream[i];
				feedback[i] = encrypting ? data[offset + i] : in;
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
