package ru.evlatra.cipher;

/**
 * A length-keeping cipher over byte arrays of any length. encrypt leaves its input alone and
 * returns a new array; decrypt works in place and returns the same array. A wrong key gives wrong
 * bytes, never an exception.
 */
public interface Cipher {

	byte[] encrypt(byte[] plain);

	byte[] decrypt(byte[] data);

	/**
	 * Wipes the key; calling it again does nothing.
	 */
	void clean();

}
