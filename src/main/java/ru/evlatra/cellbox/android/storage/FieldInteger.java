/*
 * Holds a nullable long as a storage field and moves it between a Parcel, an on-screen edit row,
 * XML and CSV text, and the clipboard. The Parcel constructor and writeToParcel share a
 * flag-then-long layout. inflateToView builds the edit box. deflateFromView reads the box back
 * through setValue and raises the dirty flag when the number changes. Within this class editText
 * is created only by inflateToView, so enableEditing, onClick and the context-menu and setup-menu
 * handlers rely on that call having run first. The setup menu offered depends on isEdit().
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlEditText;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * Represents Integer field
 */
public class FieldInteger extends Field {

    /**
     * Value box built by inflateToView; null until then, which is why deflateFromView checks it
     * before reading.
     */
    private ControlEditText editText;
    /**
     * Null means the field is empty; isEmpty, search, the parcel flag and the XML body all branch
     * on this.
     */
    private Long value;

    /**
     * Reads the superclass data first, then the presence flag, then the long only when the flag is
     * true, mirroring writeToParcel exactly.
     */
    protected FieldInteger(Parcel in) {
        super(in);
        if (!readBoolean(in))
            value = null;
        else
            value = in.readLong();
    }

    /**
     * A new field starts empty, so isEmpty is true until a value is set.
     */
    public FieldInteger(String key, String name, String hint) {
        super(key, name, hint);
        value = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // A primitive long cannot carry null, so a boolean is written first; the reader skips the
        // long when it sees false.
        if (value == null)
            writeBoolean(parcel, false);
        else {
            writeBoolean(parcel, true);
            parcel.writeLong(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return R.string.fieldInteger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(final Activity activity, final Object newValue) {
        // A null argument leaves the current value unchanged, and so does any type other than
        // Integer, Long or String. An Integer is widened, so 7 becomes 7L.
        if (newValue != null) {
            if (newValue instanceof Integer)
                this.value = new Long(((Integer) newValue).longValue());
            else if (newValue instanceof Long)
                this.value = (Long) newValue;
            else if (newValue instanceof String)
                try {
                    // parseLong accepts an optional sign, e.g. "-42" gives -42L. Empty text or
                    // text outside the long range throws, so clearing the edit box empties the
                    // field.
                    this.value = Long.parseLong((String) newValue);
                } catch (Throwable t) {
                    // Any parse failure clears the value rather than keeping the previous one, so
                    // typing "abc" or "" leaves the field empty.
                    this.value = null;
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean search(SearchClause clause) {
        // An empty field never matches any clause.
        boolean isSatisfied = false;
        if (value != null) {
            String tmpValue = getValue().toString();
            if (!clause.isCaseSensitive()) {
                // Matching is a substring test on the decimal text, so value 1234 matches clause
                // "23" and value -15 matches "-1". Lower-casing only changes letters in the
                // clause.
                if (tmpValue.toLowerCase().indexOf(clause.toString().toLowerCase()) >= 0)
                    isSatisfied = true;
            } else {
                // Empty string found into any string
                if (tmpValue.indexOf(clause.toString()) >= 0)
                    isSatisfied = true;
            }
        }
        return isSatisfied;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "FieldInteger key=" + key + ", name=" + getName() +
                ", value=" + value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View inflateToView(ControlActivity context, ViewGroup tl) {
        // fill in any details dynamically here
        ViewGroup.LayoutParams flp = getRowLayoutParams(context);
        // Builds two rows in tl: the label alone, then the edit box beside the setup button. The
        // same tl is returned.
        ViewGroup.LayoutParams llp = getFieldLayoutParams(context);
        ViewGroup.LayoutParams mlp = getButtonLayoutParams(context);

        TableRow tr = new TableRow(context);
        ControlTextView label = new ControlTextView(this, context);
        label.setText(getName() + ": ");

        tr.addView(label, llp);
        tl.addView(tr, flp);

        // Value
        tr = new TableRow(context);
        editText = new ControlEditText(this, context);
        editText.setHint(getHint());
        // When the value is null the box stays blank, so the hint is shown instead.
        if (value != null)
            editText.setText(value.toString());

        // Integers always editable
        editText.setEnabled(true);
        tr.addView(editText, llp);
        setupButton = createSetupButton(context);
        tr.addView(setupButton, mlp);
        tl.addView(tr, flp);

        // Must follow the creation of editText, because enableEditing dereferences it to set the
        // input type.
        enableEditing();
        // Routes long-presses on the box to doOnCreateContextMenu and doOnContextItemSelected.
        context.registerForContextMenu(editText);
        return tl;
    }

    /**
     * {@inheritDoc}
     */
    public void enableEditing() {
        if (isEdit()) {
            // Edit mode allows digits with a sign; view mode sets TYPE_NULL so the keyboard cannot
            // change the text.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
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
    public void deflateFromView(ControlActivity context) {
        // The dirty flag only ever gets raised here, never cleared once set. For example, old
        // value 5 and box "5" leaves it clean, while old 5 and box "" (parsed to null) marks it
        // dirty.
        if (editText != null) {
            Long oldValue = value;
            setValue(context, editText.getText().toString());
            if (!dirty) {
                if (oldValue == null && value == null)
                    dirty = false;
                else if (oldValue != null && value != null) {
                    // Compares the primitive values because == on two Long objects compares
                    // identity, not the number.
                    if (value.longValue() == oldValue.longValue())
                        dirty = false;
                    else
                        dirty = true;
                } else
                    dirty = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field clone(Activity context) {
        // The copy carries key, name, hint and value, but not the dirty flag or any view.
        FieldInteger field = new FieldInteger(key, getName(), getHint());
        field.setValue(context, value);
        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer inflateToXML(Writer output) throws IOException {
        // The element body is the Base64 form of the decimal text, for example of "42". A null
        // value gives an empty element.
        StringBuilder sb = new StringBuilder("<field");
        sb.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        sb.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        sb.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        sb.append(" type=\"").append("integer").append('"');
        sb.append(">");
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
    public Writer inflateToCSV(Writer output, String fieldDelimiter, String itemId) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The CSV row is name, value, item id, each followed by the delimiter, then the type tag
        // "integer".
        sb.append(ParseUtils.escapeCSV(getName(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(getValue(), fieldDelimiter)).append(fieldDelimiter);
        sb.append(ParseUtils.escapeCSV(itemId, fieldDelimiter)).append(fieldDelimiter);
        sb.append("integer");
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
        sb.append(" type=\"").append("integer").append('"');
        sb.append("/>\n");
        output.append(sb.toString());
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRawId() {
        // This field has no raw id; -1 is returned and setRawId ignores whatever it is given.
        return -1L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRawId(long rawId) {
        // do nothing for this field
    }

    // Setup menu operations
    private final int[] setupMenuEdit = {
            R.string.addField,
            R.string.renameField,
            R.string.deleteField,
            R.string.copyText
    };

    /**
     * doOnClick indexes these arrays by position, so the order of entries fixes which action each
     * menu position runs.
     */
    private final int[] setupMenuView = {
            R.string.copyText
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getSetupMenuItems() {
        // In edit mode copyText is at position 3; in view mode it is at position 0.
        return isEdit() ? setupMenuEdit : setupMenuView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface menu, int id) {
        // Forwards the chosen dialog index to doOnClick only when the box's context is a
        // ControlActivity; otherwise the click is ignored.
        if (editText.getContext() instanceof ControlActivity) {
            doOnClick((ControlActivity) editText.getContext(), id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doOnCreateContextMenu(ContextMenu menu) {
        // Copy is offered only when a clipboard is available and the box holds text.
        if (Me.getMe().getClipboard() != null &&
                editText.getText().toString().length() > 0) {
            menu.add(0, MenuCopyText, 0, R.string.copyText);
        }
        super.doOnCreateContextMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doOnContextItemSelected(ControlActivity activity, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MenuCopyText:
                if (Me.getMe().getClipboard() == null)
                    result = false;
                else {
                    // In edit mode the box's current text is copied, even if not yet saved through
                    // deflateFromView; in view mode the stored value is copied.
                    if (isEdit())
                        Me.getMe().getClipboard().setText(editText.getText());
                    else
                        Me.getMe().getClipboard().setText(value.toString());
                }
                break;
            default:
                // Items other than copy, such as those the superclass adds, are handled by the
                // superclass.
                result = super.doOnContextItemSelected(activity, item);
                break;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doOnClick(ControlActivity activity, int position) {
        // implemented context menu items
        boolean result = true;
        // Position must index the array for the current mode, because the array is chosen afresh
        // here through getSetupMenuItems.
        switch (getSetupMenuItems()[position]) {
            case R.string.copyText:
                if (Me.getMe().getClipboard() != null)
                    Me.getMe().getClipboard().setText(editText.getText());
                break;
            default:
                result = super.doOnClick(activity, position);
                break;
        }
        return result;
    }
}
