/*
 * Item-name field built on FieldString, reusing its storage, parcel layout and view while tagging
 * exports with type "name". Its setup menus and context menu have no delete entry. The context
 * menu is built entirely here without calling the superclass, so it offers at most copy, add and
 * rename. Because doOnCreateContextMenu reads editText, it relies on the view having been built
 * first.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.view.ContextMenu;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;

/**
 * Represents field named Item name
 */
public class FieldName extends FieldString {

    /**
     * Reads exactly what FieldString wrote; this class adds no parcel data.
     */
    protected FieldName(Parcel in) {
        super(in);
    }

    public FieldName(String key, String name, String hint) {
        super(key, name, hint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Reports the type through the fieldName string resource.
        return R.string.fieldName;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "FieldName key=" + key + ", name=" + getName() +
                ", value=" + value;
    }

    /**
     * Copy needs a clipboard and non-empty text; add and rename appear only in edit mode.
     */
    @Override
    public void doOnCreateContextMenu(ContextMenu menu) {
        if (Me.getMe().getClipboard() != null &&
                editText.getText().toString().length() > 0) {
            menu.add(0, MenuCopyText, 0, R.string.copyText);
        }
        if (isEdit()) {
            menu.add(0, MenuAddField, 0, R.string.addField);
            menu.add(0, MenuRenameField, 0, R.string.renameField);
        }
    }

    @Override
    public Field clone(Activity context) {
        // Copies key, name, hint and value into a new name field; dirty state and views are not
        // copied.
        FieldName field = new FieldName(key, getName(), getHint());
        field.setValue(context, value);
        return field;
    }

    @Override
    public Writer inflateToXML(Writer output) throws IOException {
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("name").append('"');
        sb.append(">");
        // A null value gives an empty element body rather than encoded text.
        if (value != null)
            sb.append(ParseUtils.stringToBase64(value));
        sb.append("</field>\n");
        output.append(sb.toString());
        return output;
    }

    @Override
    public Writer inflateToCSV(Writer output, String fieldDelimiter, String itemId) throws IOException {
        // The CSV row is name, value, item id, each followed by the delimiter, then the tag
        // "name".
        StringBuilder sb = new StringBuilder();
        sb.append(ParseUtils.escapeCSV(getName(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(getValue(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(itemId, fieldDelimiter)).append(fieldDelimiter);
        sb.append("name");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    public Writer inflateStructureToXML(Writer output) throws IOException {
        // Writes only the field's description as a self-closing element, with no value.
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("name").append('"');
        sb.append("/>\n");
        output.append(sb.toString());
        return output;
    }

    // Setup menu operations
    private final int[] setupMenuEdit = {
            R.string.addField,
            R.string.renameField,
            R.string.copyText
    };

    /**
     * doOnClick indexes these arrays by position; edit mode puts copyText at position 2, view mode
     * at 0.
     */
    private final int[] setupMenuView = {
            R.string.copyText
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getSetupMenuItems() {
        return isEdit() ? setupMenuEdit : setupMenuView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface menu, int id) {
        // Passes the selected index on only when the box belongs to a ControlActivity.
        if (editText.getContext() instanceof ControlActivity) {
            doOnClick((ControlActivity) editText.getContext(), id);
        }
    }
}
