/*
 * Checks the Anubis cipher as used on stored rows. It looks at the keystream, found by XOR of
 * ciphertext and plaintext, at how encrypt and decrypt treat their arrays, and at decrypting with
 * a wrong key.
 */
package ru.evlatra.cipher;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherAnubisTest {

	/**
	 * XOR of the ciphertext with the plaintext leaves only the bytes the cipher mixed in, so two
	 * rows can be compared by keystream alone.
	 */
	private static byte[] keystream(byte[] plain) {
		byte[] enciphered = new CipherAnubis("master", 0).encrypt(plain);
		for (int i = 0; i < plain.length; i++) {
			enciphered[i] ^= plain[i];
		}
		return enciphered;
	}

	@Test
	public void rowsWithACommonOpeningShareNoKeystreamBeyondTheFirstBlock() {
		byte[] note = "<bulk key=\"Note\"><field key=\"name\">milk and bread</field>".getBytes(StandardCharsets.UTF_8);
		byte[] card = "<bulk key=\"Card\"><field key=\"name\">visa card number</field>".getBytes(StandardCharsets.UTF_8);
		byte[] a = keystream(note);
		byte[] b = keystream(card);
		// Both rows start with a 16-byte block that differs only in the key word, yet the first
		// block's keystream is the same; every later block must differ.
		assertArrayEquals(Arrays.copyOf(a, 16), Arrays.copyOf(b, 16));
		for (int offset = 16; offset < a.length; offset += 16) {
			// copyOfRange pads with zeros past the end, so the shorter note's last partial block
			// is compared with padding.
			assertFalse(Arrays.equals(Arrays.copyOfRange(a, offset, offset + 16), Arrays.copyOfRange(b, offset, offset + 16)));
		}
	}

	@Test
	public void keepsLengthAndInputAndGivesWrongBytesForAWrongKey() {
		// 21 bytes is one full 16-byte block plus 5, so the length check covers a partial block.
		byte[] plain = "a row of 21 bytes....".getBytes(StandardCharsets.UTF_8);
		byte[] copy = plain.clone();
		byte[] enciphered = new CipherAnubis("master", 0).encrypt(plain);
		assertArrayEquals(copy, plain);
		assertEquals(plain.length, enciphered.length);
		byte[] wrong = new CipherAnubis("other", 0).decrypt(enciphered.clone());
		assertFalse(Arrays.equals(plain, wrong));
		byte[] deciphered = new CipherAnubis("master", 0).decrypt(enciphered);
		// Decrypt works in place and returns its argument, while encrypt leaves its input
		// untouched, so the wrong-key check decrypts a clone.
		assertSame(enciphered, deciphered);
		assertArrayEquals(plain, deciphered);
	}
}
