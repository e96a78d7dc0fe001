/*
 * Shows the license agreement in an alert dialog. The title and buttons come from string
 * resources, and the message is the text of an asset file read as UTF-8. Accept calls
 * onEulaAgreedTo on the activity. Refuse and cancelling both go through refuse to onEulaRefuseTo.
 * An activity that does not implement OnEulaAction gets no callback either way.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows the end-user license agreement (the eula_asset text) with accept and refuse, and tells an
 * activity that implements OnEulaAction which one was chosen.
 */
public class Eula {

	private static final String TAG = Eula.class.getName();

	public interface OnEulaAction {
		void onEulaAgreedTo();

		void onEulaRefuseTo();
	}

	public static void show(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setMessage(readEula(activity))
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The instanceof test lets any activity show the dialog; one without the
						// interface only sees it close.
						if (activity instanceof OnEulaAction) {
							((OnEulaAction) activity).onEulaAgreedTo();
						}
					}
				}).setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						refuse(activity);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling, for example with the back key, counts as a refusal, so an
					// implementing activity hears an outcome rather than nothing.
					public void onCancel(DialogInterface dialog) {
						refuse(activity);
					}
				}).show();
	}

	private static void refuse(Activity activity) {
		if (activity instanceof OnEulaAction) {
			((OnEulaAction) activity).onEulaRefuseTo();
		}
	}

	private static CharSequence readEula(Activity activity) {
		try {
			// The asset's file name itself comes from a string resource.
			InputStream in = activity.getAssets().open(activity.getString(R.string.eula_asset));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoding happens only after the whole file is buffered, so a multibyte UTF-8
			// character split across two chunks stays intact.
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, such as a missing asset, is logged and gives an empty message; the
			// dialog still shows with both buttons.
			Log.e(TAG, "Error reading EULA", e);
			return "";
		}
	}

}
