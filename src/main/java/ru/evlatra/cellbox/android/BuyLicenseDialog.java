/*
 * Shows a license prompt that the user can only leave by buying, reading help or exiting. Buy
 * opens the market page of this package and finishes the activity. Help opens an AlertDialog whose
 * WebView loads the license help resource. Cancel, the back key and cancelling the dialog all end
 * in Me.getMe().forceExit(). readLicenseHelp reads the same resource as an asset into text and
 * always closes the reader through closeStream.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;

/**
 * Dialog displays if the buy license alert needed.
 */
public class BuyLicenseDialog extends ControlDialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
	/**
	 * Main activity
	 */
	private ControlActivity activity;

	public void doOnPrepare(ControlActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}
	
	public BuyLicenseDialog(ControlActivity activity, Bundle savedInstanceState) {
		super(activity);
		doOnPrepare(activity, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.buy_license_dialog);
		SimpleButton buyButton = (SimpleButton) findViewById(R.id.buy);
		SimpleButton cancelButton = (SimpleButton) findViewById(R.id.cancel);
		SimpleButton helpButton = (SimpleButton) findViewById(R.id.help);
		buyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.info);
		// Both listeners route back and cancel to a forced exit instead of simply dismissing.
		setOnCancelListener(this);
		setOnKeyListener(this);
		setTitle(R.string.warningTitle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		onUserInteraction();
		SimpleButton b = (SimpleButton) v;
		if(b.getId() == R.id.buy) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
			activity.startActivity(i);
			activity.finish();
		} else if(b.getId() == R.id.help) {
			// Help stacks an AlertDialog over this one; this prompt stays open underneath.
			BuyLicenseDialog.show(activity);
		} else {
			// Any other button, which is cancel, finishes the activity and forces exit.
			activity.finish();
			Me.getMe().forceExit();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true consumes back so the default cancel does not also run; other keys return
		// false and keep normal handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Me.getMe().forceExit();
			return true;
		}
		return false;
	}

	public void onDismiss(DialogInterface arg0) {
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		Me.getMe().forceExit();
	}
	
	static void show(final ControlActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.license_help_title);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
				// The help dialog's OK only touches the activity; the help dialog itself closes
				// through the normal dialog behavior.
				activity.touch();
			}
		});
		WebView wv = new WebView(activity);
		// The same string resource serves here as a URL and in readLicenseHelp as an asset path.
		wv.loadUrl(activity.getString(R.string.license_help_asset));
		builder.setView(wv);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private static CharSequence readLicenseHelp(Activity activity) {
		BufferedReader in = null;
		CharSequence result = "";
		try {
			String assetPath = activity.getString(R.string.license_help_asset);
			in = new BufferedReader(new InputStreamReader(
					activity.getAssets().open(assetPath)));
			String line;
			StringBuilder buffer = new StringBuilder();
			// readLine drops line endings and each line gets '\n' back, so lines "a" and "b" give
			// "a\nb\n".
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}

			result = buffer;
		} catch (IOException e) {
			// If the open or read fails, the empty string is returned; the finally block still
			// runs.
			return result;
		} finally {
			closeStream(in);
		}

		return result;
	}

	private static void closeStream(Closeable stream) {
		// The reader is null when the open failed before it was assigned. Errors raised while
		// closing are swallowed.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
}
