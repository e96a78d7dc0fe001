/*
 * Shows one index element (a folder or a template-based bulk record) either read-only or for
 * editing, picked by the intent action: new data, open, or renew after saving. inflate chooses the
 * edit or view form from isEdit and has the element inflate its fields into it, and
 * deflateFromView is called on the element before saving or leaving. Saving runs WaiterSave on a
 * new thread, which writes to storage, compacts it, and then either finishes or restarts this
 * activity with ACTION_RENEW_DATA through the control bundle. Field context-menu actions record
 * the target field, start other activities and complete their work in onActivityResult.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.ControlField;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.file.FileUtils;
import ru.evlatra.cellbox.android.lite.LiteDialog;
import ru.evlatra.cellbox.android.storage.Bulk;
import ru.evlatra.cellbox.android.storage.Field;
import ru.evlatra.cellbox.android.storage.FieldFile;
import ru.evlatra.cellbox.android.storage.FieldImage;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;
import ru.evlatra.cellbox.android.storage.Template;

public class DataActivity extends ControlActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * Export target chosen in onActivityResult, kept as a field so the overwrite dialog's OK
	 * handler can still reach it after that method has returned.
	 */
	File file;
	/**
	 * The folder or bulk record on screen; it is null until onCreate picks one, and while it is
	 * null onSaveInstanceState stores key.alive as false.
	 */
	private IndexElement indexElement;
	/**
	 * For ACTION_OPEN this is a direct index into the indices list; for ACTION_NEW_DATA, 0 means a
	 * new folder and n means the template at index n-1.
	 */
	private int position;
	/**
	 * Static, so the edit or view mode carries across instances of this activity; it is also
	 * written to and read from the instance bundle.
	 */
	private static boolean isEdit;

	/*
	 * Menu options
	 */

	public static final int MenuAbout = Menu.FIRST + 1;
	/**
	 * Item ids are offsets from Menu.FIRST, and onOptionsItemSelected switches on these same
	 * values.
	 */
	public static final int MenuSaveTemplate = Menu.FIRST + 2;
	public static final int MenuHelp = Menu.FIRST + 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check for savedInstanceState
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("key.alive")
				&& savedInstanceState.getBoolean("key.alive")) {
			// restore all values
			indexElement = (IndexElement) savedInstanceState
					.getParcelable("key.indexElement");
			position = savedInstanceState.getInt("key.position");
			isEdit = savedInstanceState.getBoolean("key.isEdit");
			// OK, we are restored
			inflate();
			// Returning here skips the intent-action handling, so a restored activity keeps its
			// saved element instead of building a fresh one.
			return;
		}

		String action = getIntent().getAction();
		// An intent with no action leaves nothing to show, so the activity closes at once.
		if (action == null) {
			finish();
			return;
		}

		// add new data
		if (action.equalsIgnoreCase(Constants.ACTION_NEW_DATA)) {
			// extract position of template
			this.position = this.getIntent().getExtras()
					.getInt("extra.indexPosition", 0);
			// if position is zero, we should create empty folder
			if (this.position == 0) {
				// The new folder's name is built from the localized folder string and the current
				// folder, and the same string is passed as both of Folder's first two arguments.
				String name = getUniqueName(DataActivity.this, getResources()
						.getString(R.string.folder), Me.getMe()
						.getCurrentFolder());
				Folder folder = new Folder(name, name, Me.getMe()
						.getCurrentFolder().getId(), -1L);
				indexElement = folder;
				isEdit = true;
				inflate();
				// The name field is marked dirty after inflate so the new, unsaved record counts
				// as changed.
				folder.getNameField().setDirty();
			} else {
				// use template
				Template template = Me.getMe().getTemplates(DataActivity.this)
						.get(position - 1);
				// The template was fetched at position - 1 because position 0 is reserved for the
				// folder choice; for example, position 3 selects the template at index 2.
				String name = getUniqueName(DataActivity.this,
						template.getName(), Me.getMe().getCurrentFolder());
				Bulk bulk = new Bulk(DataActivity.this, name, template);
				indexElement = bulk;
				isEdit = true;
				inflate();
				bulk.getNameField().setDirty();
				// Selecting all the text lets the user type straight over the suggested name; this
				// only happens when the name field's view is an EditText.
				View view = bulk.getNameField().getView();
				if (view instanceof EditText) {
					((EditText) view).selectAll();
				}
			}
			return;
		}

		// add new folder
		if (action.equalsIgnoreCase(Constants.ACTION_NEW_FOLDER)) {
			// nothing to inflate
			return;
		}

		// open data
		if (action.equalsIgnoreCase(Constants.ACTION_OPEN)) {
			this.position = this.getIntent().getExtras()
					.getInt("extra.indexPosition", 0);
			// Unlike ACTION_NEW_DATA, position is used here with no offset.
			indexElement = Me.getMe().getIndicesListView().getIndices()
					.get(position);
			// if we are click on folder, we don't need edit or view it
			if (indexElement instanceof Folder) {
				// A folder is opened through its own open call, and this activity finishes without
				// showing a form.
				indexElement.open(this, null);
				finish();
				return;
			}
			inflate();
			return;
		}

		// renew data after saving
		if (action.equalsIgnoreCase(Constants.ACTION_RENEW_DATA)) {
			// The saved element arrives through the control bundle filled by WaiterSave, not
			// through intent extras, and it is shown read-only.
			Bundle bundle = getControlBundle();
			indexElement = (IndexElement) bundle
					.getParcelable("key.indexElement");
			isEdit = false;
			inflate();
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (indexElement != null) {
			indexElement.deflateFromView(this);
		}
		indexElement = null;
		System.gc();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// key.alive is false when there is no element, which makes onCreate ignore the saved state
		// and handle the intent action again.
		savedInstanceState.putBoolean("key.alive", indexElement == null ? false
				: true);
		if (indexElement != null) {
			savedInstanceState.putParcelable("key.indexElement", indexElement);
		}
		savedInstanceState.putInt("key.position", position);
		savedInstanceState.putBoolean("key.isEdit", isEdit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MenuHelp, Menu.NONE, R.string.help).setIcon(
				R.drawable.info);
		menu.add(Menu.NONE, MenuSaveTemplate, Menu.NONE,
				R.string.saveTemplate).setIcon(R.drawable.add_template);
		menu.add(Menu.NONE, MenuAbout, Menu.NONE, R.string.about).setIcon(
				R.drawable.cellbox);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MenuHelp:
			Intent intent = new Intent(this, HelpActivity.class);
			this.startActivity(intent);
			return true;
		case MenuSaveTemplate:
			// The save-template dialog receives the current element in a new bundle.
			Bundle bundle = new Bundle();
			bundle.putParcelable("key.indexElement", indexElement);
			showControlDialog(R.layout.save_template_dialog, bundle);
			return true;
		case MenuAbout:
			showDialog(R.layout.about_dialog);
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The field comes from a long-pressed ControlField and is kept for onContextItemSelected
		// and onActivityResult; for any other view the previously recorded field stays in place.
		if (v instanceof ControlField) {
			field = ((ControlField) v).getField();
		}
		if (field != null) {
			// For file fields the menu is cleared first, so only the field's own entries appear.
			if (field instanceof FieldFile) {
				menu.clear();
			}
			field.doOnCreateContextMenu(menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (field != null) {
			field.doOnContextItemSelected(this, item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		touch();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (indexElement == null) {
				return super.onKeyDown(keyCode, event);
			}
			indexElement.deflateFromView(this);
			// A back press with changes opens the confirm dialog and consumes the key, and the
			// answer is handled in onDismiss; without changes the key is passed on and the
			// activity closes normally.
			if (!indexElement.isDirty()) {
				isEdit = false;
				return super.onKeyDown(keyCode, event);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("key.message", getString(R.string.saveChanges) + " " + indexElement.getName());
				bundle.putString("key.title", getString(R.string.confirmTitle));
				showControlDialog(R.layout.confirm_save_data_dialog, bundle);
				isEdit = false;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see ru.evlatra.cellbox.android.controls.ControlActivity#onCreateDialog(int)
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// The base class gets the first try at building the dialog; only ids it returns null for
		// reach this switch, and ids not listed here return null.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null) {
			return dialog;
		}
		Bundle bundle = getControlBundle();
		switch (id) {
		case R.layout.about_dialog:
			dialog = new AboutDialog(this);
			break;
		case R.layout.password_generator_dialog:
			dialog = new PasswordGeneratorDialog(this, bundle);
			break;
		case R.layout.confirm_save_data_dialog:
			dialog = new ConfirmSaveDataDialog(this, bundle);
			break;
		case R.layout.save_template_dialog:
			dialog = new SaveTemplateDialog(this, bundle);
			break;
		case R.layout.rename_field_dialog:
			// The field dialogs act on the element's fields, so the current element is added to
			// the control bundle.
			bundle.putParcelable("key.indexElement", indexElement);
			dialog = new RenameFieldDialog(this, bundle);
			break;
		case R.layout.add_field_dialog:
			bundle.putParcelable("key.indexElement", indexElement);
			dialog = new AddFieldDialog(this, bundle);
			break;
		case R.layout.delete_field_dialog:
			bundle.putParcelable("key.indexElement", indexElement);
			dialog = new DeleteFieldDialog(this, bundle);
			break;
		case R.layout.lite_dialog:
			dialog = new LiteDialog(this, bundle);
			break;
		case R.layout.warning_dialog:
			dialog = new WarningDialog(this, bundle);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		Bundle bundle = getControlBundle();
		if (dialog instanceof ControlDialog) {
			ControlDialog controlDialog = (ControlDialog) dialog;
			// onPrepareDialog runs on every show, while onCreateDialog runs once per id, so the
			// element is put in again here to keep reused field dialogs on the current element.
			if (id == R.layout.add_field_dialog) {
				bundle.putParcelable("key.indexElement", indexElement);
				controlDialog.doOnPrepare(this, bundle);
			} else if (id == R.layout.rename_field_dialog) {
				bundle.putParcelable("key.indexElement", indexElement);
				controlDialog.doOnPrepare(this, bundle);
			} else if (id == R.layout.delete_field_dialog) {
				bundle.putParcelable("key.indexElement", indexElement);
				controlDialog.doOnPrepare(this, bundle);
			} else {
				controlDialog.doOnPrepare(this, bundle);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are the Field menu ids. The target field was recorded in
		// startActivityForResult.
		switch (requestCode) {
		// The camera result only reports success and grabImage fetches the picture itself; the
		// cast relies on the recorded field being a FieldImage.
		case Field.MenuShootImage:
			if (resultCode == Activity.RESULT_OK) {
				FieldImage fieldImage = (FieldImage) field;
				fieldImage.grabImage(this);
			}
			break;
		case Field.MenuImportImage:
			if (resultCode == Activity.RESULT_OK) {
				// The picked content Uri becomes the field value, and the field is marked dirty so
				// a later back press offers to save.
				field.setValue(this, data.getData());
				field.setDirty();
			}
			break;
		case Field.MenuExportImage:
		case Field.MenuExportFile:
			if (resultCode == Activity.RESULT_OK) {
				// importFile from file browser
				FileListElement fileListElement = data.getParcelableExtra("extra.selectedFile");
				String filename = data.getStringExtra("extra.filename");
				// The target is the chosen directory's Uri plus "/" plus the typed name; for
				// example, a directory Uri ending in docs and the name a.txt give a Uri ending in
				// docs/a.txt.
				Uri uri = Uri.parse(FileUtils.getUri(fileListElement.getFile()).toString() + "/" + filename);
				file = FileUtils.getFile(uri);
				if (file.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Setting Dialog Title
					builder.setTitle(R.string.fileExistsTitle);
					// Setting Dialog Message
					String message = getString(R.string.areYouSureOverwrite) + " " + file.getName();
					SpannableString str = new SpannableString(message);
					// The bold span covers only the file name: it starts one past the prompt's
					// length to skip the joining space. For example, a 20-character prompt and the
					// name a.txt give a span from 21 to 26.
					int start = getString(R.string.areYouSureOverwrite).length() + 1;
					int end = message.length();
					str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					builder.setMessage(str);
					// Setting OK Button
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									field.exportRaw(file);
									dialog.dismiss();
								}
							});
					// Setting Cancel Button
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					// Showing Alert Message
					builder.show();
				} else {
					// No file exists at that path, so the export goes ahead without asking.
					field.exportRaw(file);
				}
			}
			break;
		case Field.MenuImportFile:
			if (resultCode == Activity.RESULT_OK) {
				// importFile from file browser
				FileListElement fileListElement = data.getParcelableExtra("extra.selectedFile");
				// The chosen file becomes the field value, and the field is marked dirty.
				field.setValue(this, fileListElement.getFile());
				field.setDirty();
			}
			break;
		case Field.MenuViewImage:
		case Field.MenuViewFile:
			// The indeterminate progress dialog ignores keys through DummyListener and stays up
			// until WaiterView finishes its file cleanup on a background thread.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setOnKeyListener(new DummyListener());
			progress.show();
			new Thread(new WaiterView(this, progress)).start();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(Field field, Intent intent, int requestCode) {
		// The field is recorded first so onActivityResult can tell which field the result belongs
		// to.
		this.field = field;
		// When FLAG_ACTIVITY_FORWARD_RESULT is set, the intent is started plainly; otherwise the
		// base class starts it for a result with requestCode.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
			super.startActivity(intent);
		} else {
			super.startActivityForResult(field, intent, requestCode);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The confirm dialog's choice is read from the shared control bundle under key.selected;
		// other values, or a missing bundle, do nothing.
		Bundle bundle = Me.getMe().getControlBundle();
		if (bundle != null) {
			switch (bundle.getInt("key.selected")) {
			case R.id.confirmYes:
				indexElement.deflateFromView(this);
				setContentView(R.layout.progressor);
				// Yes saves without renew, so the activity simply finishes once saving is done.
				new Thread(new WaiterSave(DataActivity.this, false)).start();
				break;
			case R.id.confirmNo:
				// No discards the changes by closing the activity.
				finish();
				break;
			}
		}
	}

	/**
	 * Runs off the UI thread: it saves the element into the current folder, compacts storage, and
	 * refreshes the folder list when a folder was saved. It then either restarts this activity to
	 * show the saved element or just finishes.
	 */
	class WaiterSave implements Runnable {

		DataActivity activity;
		boolean renew; // renew content view

		/**
		 * WaiterSave constructor.
		 * 
		 * @param activity
		 *            Activity to call
		 * @param renew
		 *            true if needed to restart DataActivity from provided Activity
		 */
		WaiterSave(DataActivity activity, boolean renew) {
			this.activity = activity;
			this.renew = renew;
		}

		@Override
		public void run() {
			indexElement.save(Me.getMe().getStorage(), Me.getMe().getCurrentFolder().getId());
			Me.getMe().getStorage().compact(activity);
			if (indexElement instanceof Folder) {
				Me.getMe().updateFoldersList(activity);
			}
			if (renew) {
				Intent intent = new Intent(activity, DataActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("key.indexElement", indexElement);
				intent.setAction(Constants.ACTION_RENEW_DATA);
				// The element travels in the control bundle, which onCreate reads back under
				// ACTION_RENEW_DATA.
				activity.setControlBundle(bundle);
				activity.startActivity(intent);
			}
			// finish runs in both cases, so with renew the new instance replaces this one.
			activity.finish();
		}
	}

	/**
	 * The layout is chosen from the static isEdit flag, so callers must set isEdit before calling.
	 */
	private void inflate() {
		if (isEdit) {
			inflateForEditing();
		} else {
			inflateForViewing();
		}
	}

	/**
	 * Inflate data record as editable
	 */
	private void inflateForEditing() {
		// Both modes share the data_edit layout and each removes the buttons it doesn't use; here
		// edit and ok go, leaving save and cancel wired to onClick.
		setContentView(R.layout.data_edit);
		if (indexElement != null) {
			setTitle(getString(R.string.editData) + ": " + indexElement.getName());
		} else {
			setTitle(R.string.editData);
		}
		Button save = (Button) findViewById(R.id.save);
		Button cancel = (Button) findViewById(R.id.cancel);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.layoutToInflateData);
		// The third argument is true here and false in inflateForViewing; that is the only
		// difference in how the element is inflated.
		indexElement.inflateToView(this, viewGroup, true);
		ViewGroup layoutButtons = (ViewGroup) findViewById(R.id.layoutButtons);
		// remove edit button
		Button edit = (Button) findViewById(R.id.edit);
		layoutButtons.removeView(edit);
		// remove ok button
		Button ok = (Button) findViewById(R.id.ok);
		layoutButtons.removeView(ok);
	}

	/**
	 * Inflate data record as viewable
	 */
	private void inflateForViewing() {
		// Mirrors inflateForEditing: it keeps edit and ok and removes save and cancel.
		setContentView(R.layout.data_edit);
		if (indexElement != null) {
			setTitle(getString(R.string.viewData) + ": " + indexElement.getName());
		} else {
			setTitle(R.string.viewData);
		}
		Button edit = (Button) findViewById(R.id.edit);
		Button ok = (Button) findViewById(R.id.ok);
		edit.setOnClickListener(this);
		ok.setOnClickListener(this);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.layoutToInflateData);
		indexElement.inflateToView(this, viewGroup, false);
		ViewGroup layoutButtons = (ViewGroup) findViewById(R.id.layoutButtons);
		// remove save button
		Button save = (Button) findViewById(R.id.save);
		layoutButtons.removeView(save);
		// remove cancel button
		Button cancel = (Button) findViewById(R.id.cancel);
		layoutButtons.removeView(cancel);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.save) {
			// Saving is refused with a toast when storage is not writable, and the message differs
			// from KitKat on.
			if (!Me.getMe().getStorage().isWritableDatabase()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					Toast.makeText(this, getString(R.string.cantWriteDatabase), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, getString(R.string.cantWriteDatabaseKitKat), Toast.LENGTH_LONG).show();
				}
			} else {
				isEdit = false;
				boolean renew = true;
				// New records are not reopened after saving: for ACTION_NEW_DATA or
				// ACTION_NEW_FOLDER renew is false, so WaiterSave only finishes, while an opened
				// record comes back in view mode.
				if (getIntent().getAction() != null
						&& (getIntent().getAction().equalsIgnoreCase(
								Constants.ACTION_NEW_DATA) || getIntent()
												.getAction().equalsIgnoreCase(
														Constants.ACTION_NEW_FOLDER))) {
					renew = false;
				}
				indexElement.deflateFromView(this);
				// The form is replaced by a progress layout while the save thread runs.
				setContentView(R.layout.progressor);
				new Thread(new WaiterSave(DataActivity.this, renew)).start();
			}
		} else if (view.getId() == R.id.cancel) {
			isEdit = false;
			// Cancel closes the activity when the element is not populated; otherwise it switches
			// back to the read-only view.
			if (!indexElement.isPopulated()) {
				finish();
			} else {
				inflateForViewing();
			}
		} else if (view.getId() == R.id.ok) {
			isEdit = false;
			finish();
		} else if (view.getId() == R.id.edit) {
			isEdit = true;
			inflate();
		}
	}

	/**
	 * Runs on its own thread after a view result: if key.dirty in the control bundle is false, the
	 * file at key.uri is passed to FileUtils.cleanFile, and then the progress dialog is dismissed.
	 */
	class WaiterView implements Runnable {

		private ControlActivity activity;
		private ProgressDialog pd;

		WaiterView(ControlActivity activity, ProgressDialog pd) {
			this.activity = activity;
			this.pd = pd;
		}

		@Override
		public void run() {
			Bundle bundle = activity.getControlBundle();
			if (bundle != null) {
				boolean dirty = bundle.getBoolean("key.dirty");
				Uri uri = Uri.parse(bundle.getString("key.uri"));
				if (!dirty) {
					FileUtils.cleanFile(FileUtils.getFile(uri));
				}
			}
			activity = null;
			pd.dismiss();
			pd = null;
		}

	}

	/**
	 * Sets the file from the intent's extra.selectedFile as the recorded field's value, then
	 * dismisses the progress dialog.
	 */
	class WaiterImportFile implements Runnable {

		private ControlActivity activity;
		private ProgressDialog pd;
		private Intent intent;

		WaiterImportFile(ControlActivity activity, ProgressDialog pd,
				Intent intent) {
			this.activity = activity;
			this.pd = pd;
			this.intent = intent;
		}

		@Override
		public void run() {
			FileListElement fileListElement = intent
					.getParcelableExtra("extra.selectedFile");
			field.setValue(activity, fileListElement.getFile());
			activity = null;
			pd.dismiss();
			pd = null;
		}

	}

}
