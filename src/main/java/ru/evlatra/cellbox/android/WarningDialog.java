/*
 * Confirmation dialog shown before an email, message or dial intent is launched. The constructor
 * copies the field, message, phone number, warning type and target URI from a Bundle. onStart
 * shows the message and clears the checkbox. OK stores the checkbox as the warning preference for
 * that type, launches the matching intent through the owning activity and dismisses; any other
 * clicked view cancels.
 */
package ru.evlatra.cellbox.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleCheckBox;
import ru.evlatra.cellbox.android.storage.Field;

public class WarningDialog extends ControlDialog implements View.OnClickListener {

	public static final int CHECK_EMAIL = 1;
	public static final int CHECK_SEND_MESSAGE = 2;
	public static final int CHECK_DIAL = 3;
	public static final int CHECK_VIEW_IMAGE = 4;
	public static final int CHECK_VIEW_FILE = 5;
	
	/**
	 * Set as the dismiss listener, so it is notified whenever the dialog closes.
	 */
	private Field field;
	private String message;
	private String number;
	/**
	 * One of the CHECK_ constants; it selects which intent OK launches.
	 */
	private int type;
	private String uriString;
	private ControlActivity activity;
	
	public WarningDialog(ControlActivity activity, Bundle data) {
		super(activity);
		
		doOnPrepare(activity, data);
	}

	public void onCreate(Bundle data) {
		super.onCreate(data);
		setContentView(R.layout.warning_dialog);
		setTitle(R.string.warningTitle);
		SimpleButton checkButton = (SimpleButton) this.findViewById(R.id.ok);
		SimpleButton cancelButton = (SimpleButton) this.findViewById(R.id.cancel);
		checkButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	public void onStart() {
		super.onStart();
		// Unchecked on every show, so an earlier choice does not carry over.
		SimpleCheckBox futureCheckBox = (SimpleCheckBox) this.findViewById(R.id.checkFuture);
		futureCheckBox.setChecked(false);
		TextView messageText = (TextView) this.findViewById(R.id.warningMessage);
		messageText.setText(this.message);
	}

	/**
	 * A null Bundle leaves all earlier values unchanged.
	 */
	public void doOnPrepare(ControlActivity activity, Bundle dialogData) {
		if (dialogData != null) {
			field = dialogData.getParcelable("key.field");
			setOnDismissListener(field);
			message = dialogData.getString("key.message");
			number = dialogData.getString("key.number");
			type = dialogData.getInt("key.type");
			uriString = dialogData.getString("key.uri");
			this.activity = activity;
		}
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ok:
			if (type == CHECK_EMAIL) {
				CheckBox futureCheckBox = (CheckBox) this.findViewById(R.id.checkFuture);
				// The checkbox value is stored under this warning type before the intent is
				// launched.
				Me.getMe().setWarningShowPreference(type, futureCheckBox.isChecked());
				Uri uri = Uri.parse(uriString);
				Intent i = new Intent(Intent.ACTION_SENDTO, uri);
				this.activity.startActivity(i);
				this.dismiss();
			} else if (type == CHECK_SEND_MESSAGE) {
				CheckBox futureCheckBox = (CheckBox) this.findViewById(R.id.checkFuture);
				Me.getMe().setWarningShowPreference(type, futureCheckBox.isChecked());
				Uri uri = Uri.parse(uriString);
				Intent i = new Intent(Intent.ACTION_SENDTO, uri);
				this.activity.startActivity(i);
				this.dismiss();
			} else if (type == CHECK_DIAL) {
				CheckBox futureCheckBox = (CheckBox) this.findViewById(R.id.checkFuture);
				Me.getMe().setWarningShowPreference(type, futureCheckBox.isChecked());	
				Uri uri = Uri.parse(uriString);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call; a blank number is not recorded as dialed.
				Intent i = new Intent(Intent.ACTION_DIAL, uri);
				if (number != null && number.trim().length() > 0) {
					Me.getMe().addDialedNumber(number);	
				}			
				this.activity.startActivity(i);
				this.dismiss();				
			}
			break;
		default:
			this.cancel();
		}
		// The activity reference is dropped after every click, so a later click needs doOnPrepare
		// to supply it again.
		this.activity =  null;
	}
}
