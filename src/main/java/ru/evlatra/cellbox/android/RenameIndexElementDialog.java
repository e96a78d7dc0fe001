/*
 * Dialog that renames an IndexElement in the current folder and writes the change to storage.
 * doOnPrepare keeps the creating activity and reads the element from the Bundle, and onStart shows
 * the element's current name for editing. On OK, onClick first checks that the database is
 * writable. It then stores the trimmed name, or the no-name placeholder if the box is blank, in
 * the element's name field and marks that field dirty. Finally it saves the element under the
 * current folder's id and reopens that folder so the list is rebuilt.
 */
package ru.evlatra.cellbox.android;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.IndexElement;

public class RenameIndexElementDialog extends ControlDialog implements
		View.OnClickListener {	
	/**
	 * IndexElement to rename
	 */
	private IndexElement indexElement;
	/**
	 * Kept from the constructor because onClick needs a Context for toasts and for setValue.
	 */
	ControlActivity activity;
	
	@Override
	public void doOnPrepare(ControlActivity context, Bundle args) {
		activity = context;
		if (args != null) {
			indexElement = (IndexElement)args.getParcelable("key.indexElement");
		}
	}
	
	/**
	 * Default constructor
	 * @param context is an activity that created this dialog
	 * @param args is a Bundle, that contains all preferences, regarding to this dialog type 
	 */
	public RenameIndexElementDialog(ControlActivity context, Bundle args) {
		super(context);
		doOnPrepare(context, args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rename_index_element_dialog);
		setTitle(R.string.rename);

		SimpleButton ok = (SimpleButton)findViewById(R.id.ok);
		SimpleButton cancel = (SimpleButton)findViewById(R.id.cancel);
		
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		((SimpleEditText)findViewById(R.id.elementToRename)).setText(indexElement.getName());
	}
	
	@Override
	public void onClick(View v) {
		if (((SimpleButton)v).getId() == R.id.ok) {
			//Check, if the database is writable
			if (!Me.getMe().getStorage().isWritableDatabase()) {
				// Version 19 is KitKat, which gets its own message text.
				if (Build.VERSION.SDK_INT >= 19)
					Toast.makeText(activity, activity.getString(R.string.cantWriteDatabaseKitKat), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(activity, activity.getString(R.string.cantWriteDatabase), Toast.LENGTH_LONG).show();
				// Returns before dismiss, so the dialog stays open and the typed name is kept.
				return;
			}
			String newName = ((SimpleEditText)findViewById(R.id.elementToRename)).getText().toString().trim();
			if (newName.length() == 0) {
				newName = ControlActivity.getNoName();
			}
			indexElement.getNameField().setValue(activity, newName);	//set new name
			indexElement.getNameField().setDirty();
			// The current folder's id is passed so the element is saved in the folder the user is
			// viewing.
			indexElement.save(Me.getMe().getStorage(), Me.getMe().getCurrentFolder().getId());
			// Reopening the folder reloads its contents, so the new name appears in the list.
			Me.getMe().getCurrentFolder().open(activity, null);
		}
		dismiss();
	}

}
