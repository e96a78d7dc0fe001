/*
 * Collects a name and a type for a new field and adds it to an IndexElement next to a template
 * field. doOnPrepare keeps the activity and, from the saved bundle, restores the template field
 * and target element under "key.field" and "key.indexElement" and builds the localized type
 * labels. onStart fills the spinner with those labels, so spinner positions follow the array
 * order. On OK, onClick turns the selected position into a Field subclass, marks it dirty, adds it
 * and redraws the element. Both buttons then clear the activity and dismiss.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleSpinner;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.FieldDate;
import ru.evlatra.cellbox.android.storage.FieldEmail;
import ru.evlatra.cellbox.android.storage.FieldFile;
import ru.evlatra.cellbox.android.storage.FieldFloat;
import ru.evlatra.cellbox.android.storage.FieldImage;
import ru.evlatra.cellbox.android.storage.FieldInteger;
import ru.evlatra.cellbox.android.storage.FieldMemo;
import ru.evlatra.cellbox.android.storage.FieldNumeric;
import ru.evlatra.cellbox.android.storage.FieldPassword;
import ru.evlatra.cellbox.android.storage.FieldPhone;
import ru.evlatra.cellbox.android.storage.FieldString;
import ru.evlatra.cellbox.android.storage.FieldURL;
import ru.evlatra.cellbox.android.storage.IndexElement;

/**
 * Add field to index element dialog
 * @see IndexElement
 */
public class AddFieldDialog extends ControlDialog implements View.OnClickListener {
	/**
	 * Main activity
	 */
	private ControlActivity activity;
	/**
	 * Template field - used as a sample
	 */
	private Field field;
	/**
	 * Field types defined as strings
	 */
	private String[] fieldTypes;
	/**
	 * Target index element to receive new field
	 */
	private IndexElement indexElement;

	/**
	 * Prepare dialog
	 */
	public void doOnPrepare(ControlActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		if(savedInstanceState != null) {
			field = savedInstanceState.getParcelable("key.field");
			indexElement = savedInstanceState.getParcelable("key.indexElement");
			// Label order must match the switch cases in onClick: index 0 is string and 11 is
			// file. Reordering one without the other creates the wrong field type.
			fieldTypes = new String[] {
					activity.getString(R.string.fieldString),
					activity.getString(R.string.fieldMemo),
					activity.getString(R.string.fieldPassword),
					activity.getString(R.string.fieldURL),
					activity.getString(R.string.fieldPhone),
					activity.getString(R.string.fieldEmail),
					activity.getString(R.string.fieldNumeric),
					activity.getString(R.string.fieldInteger),
					activity.getString(R.string.fieldFloat),
					activity.getString(R.string.fieldDate),
					activity.getString(R.string.fieldImage),
					activity.getString(R.string.fieldFile),
			};
		}
	}
	
	public AddFieldDialog(ControlActivity activity, Bundle savedInstanceState) {
		super(activity);
		doOnPrepare(activity, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView so the left icon set at the end of onCreate can be
		// applied.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.add_field_dialog);
		setTitle(R.string.addField);
		SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_data);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		SimpleEditText fieldName = (SimpleEditText) findViewById(R.id.fieldName);
		SimpleSpinner type = (SimpleSpinner) findViewById(R.id.fieldType);
		// A fresh adapter is built on each start, so restarting the dialog does not add the labels
		// twice.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		for(int i = 0; i < fieldTypes.length; i++) adapter.add(fieldTypes[i]);
		type.setAdapter(adapter);
		type.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		// The cast holds because only the ok and cancel SimpleButtons register this listener.
		SimpleButton b = (SimpleButton) v;
		if(b.getId() == R.id.ok) {
			SimpleEditText fieldName = (SimpleEditText) findViewById(R.id.fieldName);
			String name = fieldName.getText().toString().trim();
			// Empty or whitespace-only input falls back to the shared placeholder name.
			if(name.length() == 0) name = ControlActivity.getNoName();
			// The code is the name's hash, "@" and the current milliseconds. Two fields with the
			// same name get different codes only if they are created in different milliseconds.
			String fieldCode = name.hashCode() + "@" + System.currentTimeMillis();
			SimpleSpinner type = (SimpleSpinner) findViewById(R.id.fieldType);
			Field newField = null;
			switch(type.getSelectedItemPosition()) {
				case 0:
					newField = new FieldString(fieldCode, name, Me.getMe().getString(R.string.fieldStringHint));
					break;
				case 1:
					newField = new FieldMemo(fieldCode, name, Me.getMe().getString(R.string.fieldMemoHint));
					break;
				case 2:
					newField = new FieldPassword(fieldCode, name, Me.getMe().getString(R.string.fieldPasswordHint), false);
					break;
				case 3:
					newField = new FieldURL(fieldCode, name, Me.getMe().getString(R.string.fieldURLHint));
					break;
				case 4:
					newField = new FieldPhone(fieldCode, name, Me.getMe().getString(R.string.fieldPhoneHint));
					break;
				case 5:
					newField = new FieldEmail(fieldCode, name, Me.getMe().getString(R.string.fieldEmailHint));
					break;
				case 6:
					newField = new FieldNumeric(fieldCode, name, Me.getMe().getString(R.string.fieldNumericHint));
					break;
				case 7:
					newField = new FieldInteger(fieldCode, name, Me.getMe().getString(R.string.fieldIntegerHint));
					break;
				case 8:
					newField = new FieldFloat(fieldCode, name, Me.getMe().getString(R.string.fieldFloatHint));
					break;
				case 9:
					newField = new FieldDate(fieldCode, name, Me.getMe().getString(R.string.fieldDateHint));
					break;
				case 10:
					newField = new FieldImage(fieldCode, name, Me.getMe().getString(R.string.fieldImageHint));
					break;
				case 11:
					newField = new FieldFile(fieldCode, name, Me.getMe().getString(R.string.fieldFileHint));
					break;
				default:
					// An unexpected position is only logged. newField stays null, so nothing is
					// added, but the dialog still dismisses below.
					Log.i(TAG, "Unknown field type: " + type.getSelectedItemPosition());
					break;
			}
			if(newField != null) {
				// Marked dirty before it is attached, so the element sees it as changed data.
				newField.setDirty();
				// Add field to template field
				indexElement.addField(field, newField);
				// Redraw element with sort order conservation
				indexElement.redraw(activity, true);
			}
		}
		// Reached by OK and by cancel alike. Dropping the reference here means later calls that
		// use activity would fail.
		activity = null;
		this.dismiss();
	}
}
