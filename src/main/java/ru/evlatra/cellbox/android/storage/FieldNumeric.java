/*
 * Decimal number field that keeps its value as text through FieldString, so nothing is parsed or
 * range-checked here. In edit mode a NumericListener controls which keys reach the box. In view
 * mode the box gets TYPE_NULL input. inflateToView must run first, since enableEditing and onClick
 * use editText. Exports tag the field "numeric": XML carries the Base64 text, and CSV writes the
 * parts with no escaping.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.NumericListener;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlEditText;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * Represents float field class
 */
public class FieldNumeric extends FieldString {

    /*=== Parcelable implementation ===*/
    protected FieldNumeric(Parcel in) {
        // Reads exactly what FieldString wrote; this class adds no parcel data.
        super(in);
    }

    public FieldNumeric(String key, String name, String hint) {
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
        return R.string.fieldNumeric;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "FieldNumeric key=" + key + ", name=" + getName() +
                ", value=" + value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View inflateToView(ControlActivity context, ViewGroup tl) {
        // fill in any details dynamically here
        ViewGroup.LayoutParams flp = getRowLayoutParams(context);
        // Builds a label row, then the editor beside the setup button, both added to tl.
        ViewGroup.LayoutParams llp = getFieldLayoutParams(context);
        ViewGroup.LayoutParams mlp = getButtonLayoutParams(context);

        TableRow tr = new TableRow(context);
        ControlTextView label = new ControlTextView(this, context);
        label.setText(getName() + ": ");
        tr.addView(label, llp);
        tl.addView(tr, flp);

        tr = new TableRow(context);
        editText = new ControlEditText(this, context);
        editText.setHint(getHint());
        // The stored text is shown as it is, with no number formatting.
        editText.setText(value);
        editText.setEnabled(true);
        tr.addView(editText, llp);
        setupButton = createSetupButton(context);
        tr.addView(setupButton, mlp);
        tl.addView(tr, flp);

        // Must follow the creation of editText, since enableEditing installs the key listener on
        // it.
        enableEditing();
        context.registerForContextMenu(editText);
        return tl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableEditing() {
        if (isEdit()) {
            // Edit mode sets a key listener rather than an input type, so the allowed keys come
            // from NumericListener.
            editText.setKeyListener(new NumericListener());
        } else {
            editText.setInputType(InputType.TYPE_NULL);
        }
        editText.enableEditing(isEdit());
    }

    /**
     * {@inheritDoc}
     */
    public View getView() {
        return editText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field clone(Activity context) {
        // Copies key, name, hint and value into a new numeric field; dirty state and views are not
        // copied.
        FieldNumeric field = new FieldNumeric(key, getName(), getHint());
        field.setValue(context, value);
        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateToXML(Writer output) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("numeric").append('"');
        sb.append(">");
        // A null value gives an empty element body; otherwise the body is the Base64 form of the
        // text.
        if (value != null)
            sb.append(ParseUtils.stringToBase64(value.toString()));
        sb.append("</field>\n");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateToCSV (Writer output, String fieldDelimiter, String itemId) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The parts go in without escapeCSV, so a delimiter inside the name or value is written as
        // it stands. A null value is appended by StringBuilder as "null".
        sb.append(getName()).append(fieldDelimiter);
        sb.append(getValue()).append(fieldDelimiter);
        sb.append(itemId).append(fieldDelimiter);
        sb.append("numeric");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    public Writer inflateStructureToXML(Writer output) throws IOException {
        // Writes only the field's description as a self-closing element, with no value.
        StringBuilder sb = new StringBuilder();
        sb.append("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("numeric").append('"');
        sb.append("/>\n");
        output.append(sb.toString());
        return output;
    }

    // Setup menu operations
    private final int[] setupMenuEdit = {
            R.string.addField,
            R.string.renameField,
            R.string.deleteField,
            R.string.copyText
    };

    /**
     * doOnClick indexes these arrays by position; copyText sits at position 3 in edit mode and
     * position 0 in view mode.
     */
    private final int[] setupMenuView = {
            R.string.copyText
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getSetupMenuItems() {
        // Chooses the array by the current mode, which must match the mode the menu was shown in.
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
