/*
 * Message box whose button click force-exits the app through Me.
 */
package ru.evlatra.cellbox.android;

import android.content.Context;
import android.content.DialogInterface;

public class FinalMessageBox extends MessageBox {

	public FinalMessageBox(Context context, String message) {
		super(context, message);
	}
	
	public void onClick (DialogInterface dialog, int which) {
		Me.getMe().forceExit();
	}

}
