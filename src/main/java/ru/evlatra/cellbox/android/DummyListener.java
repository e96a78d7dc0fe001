/*
 * Consumes every key on the dialog it is set on, so back cannot dismiss that dialog.
 */
package ru.evlatra.cellbox.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DummyListener implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}

}
