/*
 * Dialog that lets the user rename a Field belonging to an IndexElement. The constructor reads
 * both objects from the argument Bundle through doOnPrepare. onCreate builds the layout and routes
 * both buttons to onClick, and onStart puts the current name into the text box each time the
 * dialog is shown. On OK the trimmed text becomes the field's new name, the field is marked dirty
 * and the element is redrawn.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.IndexElement;

public class RenameFieldDialog extends ControlDialog implements
		View.OnClickListener {	
	/**
	 * Field to rename
	 */
	private Field field;
	private IndexElement indexElement;
	
	@Override
	public void doOnPrepare(ControlActivity context, Bundle args) {
		if (args != null) {
			field = (Field)args.getParcelable("key.field");
			indexElement = (IndexElement)args.getParcelable("key.indexElement");
		}
	}
	
	/**
	 * Default constructor
	 * @param context is an activity that created this dialog
	 * @param args is a Bundle, that contains all preferences, regarding to this dialog type 
	 */
	public RenameFieldDialog(ControlActivity context, Bundle args) {
		super(context);
		// Runs after super so that field and indexElement are set before onCreate and onStart read
		// them.
		doOnPrepare(context, args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rename_field_dialog);
		setTitle(R.string.renameField);

		SimpleButton ok = (SimpleButton)findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton)findViewById(R.id.cancel);
		
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		((SimpleEditText)findViewById(R.id.fieldToRename)).setText(field.getName());
	}
	
	@Override
	public void onClick(View v) {
		if (((SimpleButton)v).getId() == R.id.ok) {
			String newName = ((SimpleEditText)findViewById(R.id.fieldToRename)).getText().toString().trim();
			// Input such as "   " trims to length 0 and gets the shared no-name placeholder
			// instead of an empty name.
			if (newName.length() == 0) {
				newName = ControlActivity.getNoName();
			}
			field.setName(newName);	//set new name
			field.setDirty();
			//Update
			indexElement.redraw((ControlActivity) getOwnerActivity(), true);
		}
		// Both buttons dismiss; Cancel skips only the rename.
		dismiss();
	}

}
