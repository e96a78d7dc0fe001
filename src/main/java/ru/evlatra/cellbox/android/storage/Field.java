/*
 * Abstract base for one typed field in a record. It holds the key, display name, hint and the
 * dirty and edit flags, and defines how a field is drawn into a table layout, read back, written
 * to XML or CSV and parcelled. Parcelling is polymorphic: writeToParcel writes the subclass's
 * describeContents code first, and CREATOR reads that code to pick the subclass constructor, which
 * reads the base data through Field(Parcel) before its own. The setup button from
 * createSetupButton opens a dialog listing the getSetupMenuItems labels. The chosen position comes
 * back to onClick(DialogInterface, int), which subclasses can forward to doOnClick to show the
 * add, rename or delete dialogs through the ControlActivity. Context menus take a parallel path
 * through doOnCreateContextMenu and doOnContextItemSelected, in edit mode only.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

/**
 * Класс Field - абстрактный интерфейс поля в наборе
 *
 */

public abstract class Field implements Parcelable,
	DialogInterface.OnDismissListener, View.OnClickListener,
	DialogInterface.OnClickListener {
	/* начало констант для меню */
	public static final int MenuViewURL = R.string.sendEmail;
	public static final int MenuViewFile = R.string.viewImage;
	public static final int MenuViewImage = R.string.viewURL;

	public static final int MenuShowPassword = R.string.hidePassword;
	public static final int MenuHidePassword = R.string.generatePassword;
	public static final int MenuGeneratePassword = R.string.addField;
	public static final int MenuSendEmail = R.string.dialPhone;
	public static final int MenuSendMessage = R.string.copyFileName;
	public static final int MenuDial = R.string.sendMessage;

	public static final int MenuImportImage = R.string.exportImage;
	public static final int MenuShootImage = R.string.importImage;
	public static final int MenuExportImage = R.string.importFile;
	public static final int MenuImportFile = R.string.exportFile;
	public static final int MenuExportFile = R.string.showPassword;

	public static final int MenuCopyText = R.string.addData;
	public static final int MenuCopyFileName = R.string.copyDate;
	public static final int MenuCopyDate = R.string.copyText;
	
	/**
	 * Menu item ids that doOnCreateContextMenu adds and doOnContextItemSelected matches; they are
	 * string resource ids, so they are distinct ints.
	 */
	public static final int MenuAddField = R.string.renameField;
	public static final int MenuRenameField = R.string.deleteField;
	public static final int MenuDeleteField = R.string.viewFile;
	/* окончание констант для меню */

	protected final String TAG = Field.class.getName();

	/**
	 * Display name; the explicit constructor falls back to the key when no name is given, and
	 * getHint falls back to this name.
	 */
	protected String name;

	public static final String PROMPT = ": ";

	/**
	 * Reads the type code that writeToParcel writes first and dispatches to the matching subclass
	 * constructor, which consumes the rest of the parcel; an unknown code returns null and leaves
	 * the remaining data unread.
	 */
	public static final Parcelable.Creator<Field> CREATOR = new Creator<Field>() {
		@Override
		public Field createFromParcel(final Parcel source) {
			Field field = null;

			int fieldType = source.readInt();
			switch (fieldType) {
			case R.string.fieldName:
				field = new FieldName(source);
				break;
			case R.string.fieldInteger:
				field = new FieldInteger(source);
				break;
			case R.string.fieldFloat:
				field = new FieldFloat(source);
				break;
			case R.string.fieldNumeric:
				field = new FieldNumeric(source);
				break;
			case R.string.fieldString:
				field = new FieldString(source);
				break;
			case R.string.fieldMemo:
				field = new FieldMemo(source);
				break;
			case R.string.fieldURL:
				field = new FieldURL(source);
				break;
			case R.string.fieldEmail:
				field = new FieldEmail(source);
				break;
			case R.string.fieldPhone:
				field = new FieldPhone(source);
				break;
			case R.string.fieldPassword:
				field = new FieldPassword(source);
				break;
			case R.string.fieldDate:
				field = new FieldDate(source);
				break;
			case R.string.fieldImage:
				field = new FieldImage(source);
				break;
			case R.string.fieldFile:
				field = new FieldFile(source);
				break;
			case R.string.fieldVideo:
				field = new FieldVideo(source);
				break;
			case R.string.indexIcon:
				field = new IndexIcon(source);
				break;
			case R.string.fieldChoice:
				field = new FieldChoice(source);
				break;
			}

			return field;
		}

		@Override
		public Field[] newArray(final int size) {
			return new Field[size];
		}

	};

	protected String key;
	protected String hint;
	/**
	 * Manual change flag set through setDirty or by subclasses when view input differs; subclass
	 * isDirty implementations may also compare against the live widget.
	 */
	protected boolean dirty = false;
	/**
	 * Created by createSetupButton and compared by id in onClick, so clicks are recognised only
	 * after that call.
	 */
	protected ImageButton setupButton;

	/**
	 * конструктор из парсабла
	 *
	 * @param parcel
	 */
	protected Field(final Parcel parcel) {
		// Read order must mirror writeToParcel after the type code: key, name, hint, then a
		// two-element boolean array.
		key = parcel.readString();
		name = parcel.readString();
		hint = parcel.readString();
		// readBooleanArray requires the array length to equal the written length, so this stays 2
		// to match writeToParcel.
		boolean[] booleans = new boolean[2];
		parcel.readBooleanArray(booleans);
		dirty = booleans[0];
		edit = booleans[1];
	}

	/**
	 * данные поля устанавливаются явно
	 */
	protected Field(final String fieldCode, final String aName,
		final String aHint) {
		key = fieldCode;
		// A null name falls back to the key, e.g. key "color" with no name is shown as "color".
		if (aName == null) {
			name = fieldCode;
		} else {
			name = aName;
		}
		hint = aHint;
	}

	public abstract Field clone(Activity parent);

	/**
	 * поместить виджет в представление
	 *
	 * @param parent
	 * @param rlayout
	 */
	public abstract View inflateToView(ControlActivity parent,
		ViewGroup rlayout);

	/**
	 * получить представление поля
	 *
	 * @return
	 */
	public abstract View getView();

	/**
	 * считать значение поля с виджета
	 *
	 */
	public abstract void deflateFromView(ControlActivity parent);

	public void setDirty() {
		dirty = true;
	}

	public void clearDirty() {
		dirty = false;
	}

	public abstract boolean isDirty();

	public abstract void setValue(Activity parent, final Object value);

	public abstract boolean isEmpty();

	/***
	 * поместить поле в XML
	 *
	 * @param xmlWriter
	 * @return
	 * @throws IOException
	 */
	public abstract Writer inflateToXML(Writer xmlWriter) throws IOException;

	/**
	 * поместить определение поля в XML
	 *
	 * @param xmlWriter
	 * @return
	 * @throws IOException
	 */
	public abstract Writer inflateStructureToXML(Writer xmlWriter)
		throws IOException;

	public abstract Writer inflateToCSV(Writer csvWriter, String delimiter,
		String quote) throws IOException;

	public boolean saveRaws(final Storage database) {
		return false;
	}

	public long copyRaws(final Storage database) {
		return -1;
	}

	public boolean exportRaw(File file) {
		return false;
	}

	public boolean deleteRaws(final Storage database) {
		return false;
	}

	public abstract long getRawId();

	public abstract void setRawId(long rawId);

	public abstract void enableEditing();

	public abstract int[] getSetupMenuItems();

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getHint() {
		// A null or empty hint falls back to the name, so a field built with hint "" returns its
		// name here.
		return hint == null || hint.length() == 0 ? name : hint;
	}

	public void setName(final String fieldName) {
		name = fieldName;
	}

	@Override
	public String toString() {
		return "Abstract field key=" + key + ", name=" + name;
	}

	public abstract boolean search(final SearchClause textToFind);

	public void clear() {
	}

	/**
	 * описатель контента
	 *
	 * @return
	 */
	@Override
	public abstract int describeContents();

	/**
	 * записать поле в парсабл
	 *
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The type code goes first because CREATOR reads it to choose the subclass before any
		// other data; subclasses append their own data after calling this.
		dest.writeInt(describeContents());
		dest.writeString(key);
		dest.writeString(name);
		dest.writeString(hint);
		boolean[] booleans = new boolean[2];
		booleans[0] = dirty;
		booleans[1] = edit;
		dest.writeBooleanArray(booleans);
	}

	/**
	 * Single-element boolean helpers for subclasses; a value written with writeBoolean must be
	 * read back with readBoolean at the same position in the parcel.
	 */
	protected void writeBoolean(final Parcel dest, final boolean value) {
		boolean[] booleans = new boolean[1];
		booleans[0] = value;
		dest.writeBooleanArray(booleans);
	}

	protected boolean readBoolean(final Parcel dest) {
		boolean[] booleans = new boolean[1];
		dest.readBooleanArray(booleans);
		return booleans[0];
	}

	public boolean doOnContextItemSelected(ControlActivity parent,
		final MenuItem item) {
		boolean res = true;
		Bundle arguments;

		arguments = new Bundle();
		// The field itself travels under "key.field", but only the rename dialog receives these
		// arguments.
		arguments.putParcelable("key.field", this);

		switch (item.getItemId()) {
		case MenuAddField:
			parent.showControlDialog(R.layout.lite_dialog, null);
			break;

		case MenuRenameField:
			parent.showControlDialog(R.layout.rename_field_dialog, arguments);
			break;

		case MenuDeleteField:
			parent.showControlDialog(R.layout.lite_dialog, null);
			break;
		default:
			// Unknown ids return false, so the result tells the caller the item was not handled
			// here.
			res = false;
			break;
		}

		return res;
	}

	public abstract Object getValue();

	public void doOnCreateContextMenu(ContextMenu menu) {
		// Field-management items appear only in edit mode.
		if (isEdit()) {
			menu.add(0, MenuAddField, 0, R.string.addField);
			menu.add(0, MenuRenameField, 0, R.string.renameField);
			menu.add(0, MenuDeleteField, 0, R.string.deleteField);
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
	}


	/**
	 * Edit mode flag; it is parcelled with dirty, toggled by setEdit, and decides which menus
	 * subclasses offer.
	 */
	private boolean edit;

	protected ViewGroup.LayoutParams getRowLayoutParams(ControlActivity parent) {
		final TableRow.LayoutParams rowParams =
			new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		return rowParams;
	}

	protected ViewGroup.LayoutParams getFieldLayoutParams(
		ControlActivity parent) {
		// The button side in pixels is the global text size scaled by ydpi/160 and multiplied by
		// 4; e.g. size 12 at ydpi 320 gives 12*2*4 = 96, so on a 1080-pixel-wide screen the field
		// cell is 1080-96 = 984 wide.
		float dpi = (parent.getResources().getDisplayMetrics().ydpi);
		int height =
			(int) (SimpleTextView.getGlobalSize() * dpi / 160.0F * 4.0F);
		int width = parent.getResources().getDisplayMetrics().widthPixels;

		final TableRow.LayoutParams fieldRowParams =
			new TableRow.LayoutParams(width - height,
				TableRow.LayoutParams.WRAP_CONTENT);
		fieldRowParams.gravity = Gravity.CENTER_VERTICAL;
		return fieldRowParams;
	}

	protected ViewGroup.LayoutParams getButtonLayoutParams(
		ControlActivity parent) {
		// Uses the same height formula as getFieldLayoutParams, giving a square button that fills
		// the width the field cell leaves.
		float dpi = (parent.getResources().getDisplayMetrics().ydpi);
		int height =
			(int) (SimpleTextView.getGlobalSize() * dpi / 160.0F * 4.0F);
		final TableRow.LayoutParams buttonParams =
			new TableRow.LayoutParams(height, height);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		return buttonParams;
	}

	protected ImageButton createSetupButton(ControlActivity activity) {
		setupButton = new ImageButton(activity);
		setupButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setupButton.setPadding(5, 5, 5, 5);
		setupButton.setAdjustViewBounds(true);
		// With no setup items the button gets no image or listener and stays disabled, so onClick
		// never runs for it.
		if (getSetupMenuItems().length > 0) {
			setupButton.setImageResource(R.drawable.more);
			setupButton.setEnabled(true);
			setupButton.setOnClickListener(this);
		} else {
			setupButton.setEnabled(false);
		}
		setupButton.setBackgroundResource(0);
		// onClick compares against the id from the activity, which tells this button apart from
		// other views sharing the listener.
		setupButton.setId(activity.getUniqueId());
		return setupButton;
	}

	@Override
	public void onClick(final View view) {
		if (view.getId() == setupButton.getId()) {
			Context context = view.getContext();

			ArrayAdapter<String> adapter =
				new ArrayAdapter<>(context,
					android.R.layout.select_dialog_item);

			// Each label's adapter position equals its index in getSetupMenuItems, so doOnClick
			// can map the dialog's which back to a resource id.
			if (getSetupMenuItems().length > 0) {
				for (int item : getSetupMenuItems()) {
					adapter.add(context.getString(item));
				}
				AlertDialog.Builder alertBuilder =
					new AlertDialog.Builder(view.getContext());
				alertBuilder.setAdapter(adapter, this);
				alertBuilder.show();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base class only logs the chosen position; subclasses route it to doOnClick.
		Log.v(TAG, "Setup menu selected=" + which);
	}

	public boolean doOnClick(ControlActivity parent, int which) {
		boolean res = true;
		Bundle arguments;
		// which is the position in the setup dialog list; e.g. for items {addField, renameField,
		// deleteField}, which 1 selects renameField and opens the rename dialog with this field as
		// its argument.
		int item = getSetupMenuItems()[which];

		arguments = new Bundle();
		arguments.putParcelable("key.field", this);

		switch (item) {
		case R.string.addField:
			parent.showControlDialog(R.layout.lite_dialog, null);
			break;
		case R.string.renameField:
			parent.showControlDialog(R.layout.rename_field_dialog, arguments);
			break;
		case R.string.deleteField:
			parent.showControlDialog(R.layout.lite_dialog, null);
			break;
		default:
			res = false;
			break;
		}

		return res;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean aEdit) {
		this.edit = aEdit;
	}

}
