/*
 * Asks the user to confirm deleting one field of an index element and, on OK, deletes it and has
 * the owner activity redraw the element. The field and element are read from a bundle by
 * doOnPrepare, both at construction and, through DataActivity.onPrepareDialog, each time the
 * dialog is shown. onStart then builds the prompt with the field name in bold.
 */
package ru.evlatra.cellbox.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.IndexElement;

public class DeleteFieldDialog extends ControlDialog implements View.OnClickListener {

	private Field field;
	private IndexElement indexElement;

	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.controls.ControlDialog#doOnPrepare(ru.evlatra.cellbox.android.controls.ControlActivity, android.os.Bundle)
	 */
	@Override
	public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
		if (bundle != null) {
			// The values are read under key.field and key.indexElement; a null bundle leaves the
			// previous ones in place.
			field = bundle.getParcelable("key.field");
			indexElement = bundle.getParcelable("key.indexElement");
		}
	}

	public DeleteFieldDialog(ControlActivity controlActivity, Bundle bundle) {
		super(controlActivity);
		doOnPrepare(controlActivity, bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_field_dialog);
		setTitle(R.string.deleteField);
		SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ControlActivity controlActivity = (ControlActivity) getOwnerActivity();
		SimpleTextView fieldName = (SimpleTextView) findViewById(R.id.fieldToDelete);
		String message = controlActivity.getString(R.string.areYouSureDeleteField) + " " + field.getName();
		SpannableString str = new SpannableString(message);
		// Bold starts one past the prompt's length, skipping the joining space, and runs to the
		// end of the message, so only the field name is bold.
		int start = controlActivity.getString(R.string.areYouSureDeleteField).length() + 1;
		int end = message.length();
		str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		fieldName.setText(str);
	}

	@Override
	public void onClick(View view) {
		switch (((SimpleButton) view).getId()) {
		case R.id.ok:
			// delete field
			indexElement.deleteField(field);
			// After the deletion the element is redrawn in the owner activity.
			indexElement.redraw((ControlActivity) getOwnerActivity(), true);
			break;
		case R.id.cancel:
			// just close the dialog
			break;
		}
		// Either button closes the dialog.
		dismiss();
	}

}
