/*
 * Shows a dialog telling the user an operation is restricted in the lite version. doOnPrepare
 * stores the activity and reads the message type from a bundle. onStart then picks the message
 * text from that type, and the OK button closes the dialog.
 */
package ru.evlatra.cellbox.android.lite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;

/**
 * Lite version has limited functionality. If user tries to do restricted
 * operation, this dialog is shown.
 */
public class LiteDialog extends ControlDialog implements View.OnClickListener {
	/**
	 * Message selectors: any value other than FEATURE_RECORDS_LIMIT shows the generic
	 * restricted-feature text.
	 */
	public static final int FEATURE_COMMON = 0;
	public static final int FEATURE_RECORDS_LIMIT = 1;

	private int type = FEATURE_COMMON;
	private ControlActivity activity;

	/**
	 * This constructor does not call doOnPrepare, so type stays FEATURE_COMMON unless doOnPrepare
	 * is called later.
	 */
	public LiteDialog(Activity ca, Bundle savedInstanceState) {
		super(ca);
	}

	public LiteDialog(ControlActivity ca, Bundle savedInstanceState) {
		super(ca);
		doOnPrepare(ca, savedInstanceState);
	}

	@Override
	public void doOnPrepare(ControlActivity ca, Bundle bundle) {
		activity = ca;
		// A null bundle keeps the current type, while a bundle lacking the key resets it to
		// FEATURE_COMMON.
		if (bundle != null)
			type = bundle.getInt("key.liteFeatureType", FEATURE_COMMON);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.lite_dialog);

		setTitle(R.string.liteTitle);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.info);
	}

	@Override
	public void onStart() {
		super.onStart();
		TextView liteFeature = (TextView) findViewById(R.id.liteFeature);
		// The text is set on each start, so a type changed by doOnPrepare is shown the next time
		// the dialog appears.
		if (type == FEATURE_RECORDS_LIMIT)
			liteFeature
					.setText(ru.evlatra.cellbox.android.lite.R.string.liteRecordsLimit);
		else
			liteFeature.setText(ru.evlatra.cellbox.android.lite.R.string.liteFeature);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
