package ru.evlatra.cellbox.android;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Keys for numeric text such as card or account numbers: digits and the usual separators, typed
 * on the phone keypad.
 */
public class NumericListener extends NumberKeyListener {

	private static final char[] ACCEPTED = "0123456789 -+.,".toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTED;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_PHONE;
	}

}
