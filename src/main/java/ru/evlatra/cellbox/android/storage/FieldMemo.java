/*
 * Multi-line text field that reuses FieldString for its stored string, parcel layout and value
 * handling. It replaces the view, the input type and the XML/CSV output. inflateToView builds a
 * label row and a box at least three lines tall next to the setup button. enableEditing switches
 * the box between edit and view mode and dismisses the soft keyboard when leaving edit mode.
 * Exports tag the field with type "memo". Context-menu building is left to the superclass.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlEditText;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * Represents Memo field class
 */
public class FieldMemo extends FieldString {

    /**
     * Adds nothing to the parcel, so a memo uses the same layout as FieldString.
     */
    protected FieldMemo(Parcel in) {
        super(in);
    }

    public FieldMemo(String key, String name, String hint) {
        super(key, name, hint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // No extra data is written, keeping the format matched to the Parcel constructor.
        super.writeToParcel(parcel, i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return R.string.fieldMemo;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "FieldMemo key=" + key + ", name=" + getName() +
                ", value=" + value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field clone(Activity context) {
        // Copies key, name, hint and value into a new memo; the dirty state and views are not
        // carried over.
        FieldMemo field = new FieldMemo(key, getName(), getHint());
        field.setValue(context, value);
        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View inflateToView(ControlActivity context, ViewGroup tl) {
        // fill in any details dynamically here
        ViewGroup.LayoutParams flp = getRowLayoutParams(context);
        // Same two-row layout as the other fields: a label row, then the editor with the setup
        // button.
        ViewGroup.LayoutParams llp = getFieldLayoutParams(context);
        ViewGroup.LayoutParams mlp = getButtonLayoutParams(context);

        TableRow tr = new TableRow(context);
        ControlTextView label = new ControlTextView(this, context);
        label.setText(getName() + ": ");
        tr.addView(label, llp);
        tl.addView(tr, flp);

        tr = new TableRow(context);
        editText = new ControlEditText(this, context);
        editText.setText(value);
        editText.setHint(getHint());
        editText.setEnabled(true);
        // Keeps the box at least three lines tall even when the text is short.
        editText.setMinLines(3);
        editText.setVerticalScrollBarEnabled(true);
        tr.addView(editText, llp);
        setupButton = createSetupButton(context);
        tr.addView(setupButton, mlp);
        tl.addView(tr, flp);

        // Must run after editText exists, since enableEditing sets its input type and may read its
        // window token.
        enableEditing();
        context.registerForContextMenu(editText);
        return tl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableEditing() {
        // Both branches set the same multi-line text input type, so the difference between modes
        // comes from hiding the keyboard and from editText.enableEditing.
        if (isEdit())
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            // Dismisses a keyboard left open from editing once the field turns read-only.
            InputMethodManager imm = (InputMethodManager) Me.getMe().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.enableEditing(isEdit());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateToXML(Writer output) throws IOException {
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("memo").append('"');
        // The value goes straight into stringToBase64 here, with no null check around it as the
        // integer field has.
        sb.append(">").append(ParseUtils.stringToBase64(value)).append("</field>\n");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateToCSV(Writer output, String fieldDelimiter, String itemId) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The CSV row is name, value, item id, each followed by the delimiter, then the tag
        // "memo".
        sb.append(ParseUtils.escapeCSV(getName(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(getValue(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(itemId, fieldDelimiter)).append(fieldDelimiter);
        sb.append("memo");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateStructureToXML(Writer output) throws IOException {
        // Writes only the field's description as a self-closing element, with no value.
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("memo").append('"');
        sb.append("/>\n");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRawId() {
        // A memo has no raw id, so -1 is returned.
        return -1L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doOnCreateContextMenu(ContextMenu menu) {
        // Adds no entries of its own; the superclass builds the whole context menu.
        super.doOnCreateContextMenu(menu);
    }

    // Setup menu operations
    private final int[] setupMenuEdit = {
            R.string.addField,
            R.string.renameField,
            R.string.deleteField,
            R.string.copyText
    };
    /**
     * doOnClick indexes these arrays by position, so entry order decides which action each
     * position runs.
     */
    private final int[] setupMenuView = {
            R.string.copyText
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getSetupMenuItems() {
        // Edit mode offers four setup actions; view mode offers only copying.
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
