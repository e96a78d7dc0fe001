/*
 * Base entry of a storage index list. It holds a record id, a name field and an optional icon, and
 * supplies default null or no-op behaviour for saving, rendering and editing. createIndexElement
 * rebuilds a concrete element from a stored RecordIndex by reading its byte payload as XML and
 * branching on the record type, while getBuffer turns an element back into bytes through
 * inflateToXML. Elements travel between activities as Parcelables: writeToParcel writes a type tag
 * first, and CREATOR reads that tag to pick which constructor consumes the rest. Context menu
 * items added in doCreateContextMenu are handled in doContextItemSelected.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.CopyMoveActivity;
import ru.evlatra.cellbox.android.DataActivity;
import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cipher.ByteUtils;

public class IndexElement implements Parcelable {
	public static String NAME = "name";

	/**
	 * These ids are shared by doCreateContextMenu, which adds the items, and
	 * doContextItemSelected, which switches on them, so both must use the same constants.
	 */
	public static final int MenuOpen = Menu.FIRST+1;
	public static final int MenuRename = Menu.FIRST+2;
	public static final int MenuCopyMove = Menu.FIRST+3;
	public static final int MenuDelete = Menu.FIRST+4;

    protected long id;
    protected IndexIcon indexIcon;
    protected FieldName nameField;
    protected ViewGroup parent;

	private static final String TAG = IndexElement.class.getName();

    /**
     * The given name serves as the key, label and value of the name field. The icon starts null,
     * so getIconBitmap cannot be called until setIndexIcon supplies one.
     */
    public IndexElement(String name) {
        nameField = new FieldName(name, name, null);
        nameField.setValue(null, name);
        indexIcon = null;
    }

    protected IndexElement() {
        // -1 marks an element with no stored record yet; isPopulated tests for it and copy resets
        // id to it.
        id = -1L;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isPopulated() {
        return id != -1L;
    }

    public void setIndexIcon(IndexIcon indexIcon) {
        this.indexIcon = indexIcon;
    }

    public IndexIcon getIndexIcon() {
        return indexIcon;
    }

    /**
     * Requires a non-null icon, since the call goes straight to indexIcon.
     */
    public Bitmap getIconBitmap() {
        return indexIcon.getBitmap();
    }

    public Field getNameField() {
        return nameField;
    }

    public int search(SearchClause searchClause) {
        // Returns a match count rather than a flag: 1 when the name field satisfies the clause, 0
        // otherwise.
        return nameField.search(searchClause)?1:0;
    }

    public String getName() {
        // Yields an empty string when there is no name field, for example after a parcel that
        // carried none.
        return nameField == null ? "" : nameField.getValue().toString();
    }

    public boolean isDirty() {
        return false;
    }

    public RecordIndex save(Storage storage, long folderId) {
        return null;
    }

    public RecordIndex copy(Storage storage, long folderId) {
        // Resetting the id to -1 marks the element as unstored before it is handed to save. In
        // this base class save returns null, so copy does too.
        id = -1L;
        return save(storage, folderId);
    }

    public long getType() {
        return -1L;
    }

    public void redraw(ControlActivity activity, boolean errorIgnored) {
    }

    /**
     * Adds a field relative to another field; this base element holds no fields and returns null.
     */
    public Field addField(Field field, Field refField) {
        return null;
    }

    /**
     * Deletes a field; this base element holds no fields and does nothing.
     */
    public void deleteField(Field field) {
    }

    public Writer inflateToXML(Writer writer) throws IOException {
        return writer;
    }

    public Writer inflateToCSV(Writer writer, String fieldSeparator, String stringQuotation, String rowSeparator) throws IOException {
        return writer;
    }

    public ViewGroup inflateNameToView(Context context) {
		// This local parent shadows the field of the same name; the field is left untouched.
		ViewGroup parent = new LinearLayout(context);
		SimpleTextView textView = new SimpleTextView(context);

        if (indexIcon != null) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(indexIcon.getBitmap());
            // The icon height is capped at two text lines, for example 40 px for 20 px lines;
            // CENTER_INSIDE keeps the image's aspect ratio within that cap.
            imageView.setMaxHeight(2*textView.getLineHeight());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            parent.addView(imageView);
        }

		textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		textView.setText(nameField.getValue().toString());
    	parent.addView(textView);
		
		return parent;
    }

    public ViewGroup inflateStructureToView(ControlActivity activity, ViewGroup parent) {
		return parent;
    }

    public View inflateToView(ControlActivity activity, ViewGroup parent, boolean showErrors) {
        return parent;
    }

    public void deflateFromView(ControlActivity activity) {
    }

    public void open(ControlActivity activity, ViewGroup list) {
    }

    public void rename(ControlActivity activity, ViewGroup list) {
    }

	public boolean delete(Storage storage) {
        return false;
	}

	public void doCreateContextMenu(Menu menu) {
    	// QWERTY mode makes the single-letter shortcuts o, r, c and d active.
    	menu.setQwertyMode(true);
    	menu.add(Menu.NONE, MenuOpen, Menu.NONE, R.string.open).setAlphabeticShortcut('o');
	    menu.add(Menu.NONE, MenuRename, Menu.NONE, R.string.rename).setAlphabeticShortcut('r');
    	menu.add(Menu.NONE, MenuCopyMove, Menu.NONE, R.string.copymove).setAlphabeticShortcut('c');
    	menu.add(Menu.NONE, MenuDelete, Menu.NONE, R.string.delete).setAlphabeticShortcut('d');
    }

    public boolean doContextItemSelected(ControlActivity activity, MenuItem item, int indexPosition) {
    	boolean result = false;

    	switch(item.getItemId()) {
    	case MenuOpen:
            // Open and copy/move pass only the list position, so the started activity has to find
            // the element by that position.
            Intent intent = new Intent(activity, DataActivity.class);
    		intent.putExtra("extra.indexPosition", indexPosition);
    		intent.setAction(Constants.ACTION_OPEN);
    		activity.startActivity(intent);
    		result = true;
    		break;
    	case MenuRename:
            Bundle bundle = new Bundle();
            // Rename hands the element itself to the dialog through the activity's control bundle,
            // which relies on the writeToParcel/CREATOR round trip.
            bundle.putParcelable("key.indexElement", this);
            activity.setControlBundle(bundle);
            activity.showDialog(R.layout.rename_index_element_dialog);
    		result = true;
    		break;
    	case MenuCopyMove:
    		intent = new Intent(activity, CopyMoveActivity.class);
    		intent.putExtra("extra.indexPosition", indexPosition);

    		activity.startActivity(intent);
    		result = true;
    		break;
    	case MenuDelete:
            // Delete only asks for confirmation here; delete(Storage) is not called from this
            // method.
            activity.showDialog(R.layout.confirm_delete_dialog);
			result = true;
    		break;
    	default:
            // Ids not defined here are passed back to the activity's own handler.
            result = activity.onContextItemSelected(item);
    		break;
    	}

    	return result;
    }

	public static IndexElement createIndexElement(Activity activity, RecordIndex recordIndex) {
    	IndexElement result = null;

		try {
			XmlPullParser xpp = null;

			// type -2 (checker) carries no XML payload
			if (recordIndex.getType() != RecordIndex.RECORD_TYPE_CHECKER) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(false);
				xpp = factory.newPullParser();

	    		byte[] encodedXml = recordIndex.getObject();
	    		// The payload bytes are decoded from offset 0 into XML text for a parser that is
	    		// not namespace-aware.
	    		String xml = ByteUtils.byteArrayToString(encodedXml, 0);
				xpp.setInput(new StringReader(xml));
			}

			if (recordIndex.getType() == RecordIndex.RECORD_TYPE_TEMPLATE) {
				Template template = ParseUtils.parseTemplate(activity, xpp, recordIndex.getId());
				result = template;
			} else
			if (recordIndex.getType() == RecordIndex.RECORD_TYPE_BULK) {
				ArrayList<Template> templates = Me.getMe().getTemplates(activity);
				Bulk bulk = ParseUtils.parseBulk(activity, xpp, recordIndex.getId(), templates);
				result = bulk;
			} else
			if (recordIndex.getType() == RecordIndex.RECORD_TYPE_FOLDER) {
				Folder folder = ParseUtils.parseFolder(xpp, recordIndex.getId(), recordIndex.getFolderId());
				result = folder;
	    	} else
            if (recordIndex.getType() == RecordIndex.RECORD_TYPE_CHECKER) {
                Storage storage = Me.getMe().getStorage();
                // For checker records the parser passed on is null, because none was created
                // above.
                result = Checker.parseChecker(storage, xpp);
            } else
			    throw new UnsupportedOperationException("Unknown record RecordIndex.type=" + recordIndex.getType());
        } catch (Exception e) {
			// Any failure, including an unknown type, is only logged and null is returned, so
			// callers must handle a null element.
			Log.e(ParseUtils.class.getName(), "Error creating index element", e);
    	}

    	return result;
    }

	public byte[] getBuffer() {
        StringWriter stringWriter = new StringWriter();
        try {
            // After an IOException the XML written so far is still converted and returned.
            inflateToXML(stringWriter);
        } catch (IOException e) {
            Log.e(TAG, "Error inflating to xml", e);
        }
        String xml = stringWriter.getBuffer().toString();
        return ByteUtils.stringToByteArray(xml);
	}

    public void clear() {
    }

    public String getPath(Folder baseFolder) {
        return baseFolder.getPath();
    }

    @Override
    public int describeContents() {
        // This value doubles as the type tag that writeToParcel writes first and that CREATOR
        // switches on.
        return Constants.INDEX_ELEMENT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is tag, name presence flag, name, id, icon presence flag, icon. The
        // Parcel constructor reads the same order after CREATOR has consumed the tag.
        dest.writeInt(describeContents());

        if (nameField == null)
            writeBoolean(dest, false);
        else {
            writeBoolean(dest, true);
            nameField.writeToParcel(dest, flags);
        }
        dest.writeLong(id);
        if (indexIcon == null)
            writeBoolean(dest, false);
        else {
            writeBoolean(dest, true);
            indexIcon.writeToParcel(dest, flags);
        }
    }

    /**
     * Helper function to write a boolean value
     */
    protected void writeBoolean(Parcel dest, boolean value) {
        dest.writeBooleanArray( new boolean[] { value });
    }

    /**
     * Helper function to read a boolean value
     */
    protected boolean readBoolean(Parcel source) {
        // A read error yields false, so unreadable data is treated as an absent value.
        boolean[] array = new boolean[1];
        try {
            source.readBooleanArray(array);
        } catch (Throwable e) {
            return false;
        }
        return array[0];
    }

    protected IndexElement(Parcel source) {
        if (!readBoolean(source))
            nameField = null;
        else
            nameField = (FieldName) Field.CREATOR.createFromParcel(source);
        id = source.readLong();
        if (!readBoolean(source))
            indexIcon = null;
        else
            indexIcon = (IndexIcon) Field.CREATOR.createFromParcel(source);
    }


    public static final Creator<IndexElement> CREATOR = new Creator<IndexElement>() {
        @Override
        public IndexElement createFromParcel(Parcel source) {
            IndexElement indexElement = null;

            // This reads the tag written by writeToParcel; an unrecognised tag leaves the result
            // null.
            int type = source.readInt();
            switch (type) {
                case Constants.FOLDER:
                    indexElement = new Folder(source);
                    break;
                case Constants.UPPER_FOLDER:
                    indexElement = new UpperFolder(source);
                    break;
                case Constants.TEMPLATE:
                    indexElement = new Template(source);
                    break;
                case Constants.BULK:
                    indexElement = new Bulk(source);
                    break;
                case Constants.INDEX_ELEMENT:
                    indexElement = new IndexElement(source);
                    break;
                case Constants.SEARCH_RESULTS:
                    indexElement = new SearchResults(source);
                    break;
                default:
                    break;
            }

            return indexElement;
        }

        @Override
        public IndexElement[] newArray(int size) {
            return new IndexElement[size];
        }
    };
}
