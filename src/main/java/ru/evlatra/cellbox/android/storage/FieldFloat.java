/*
 * Holds one optional floating-point value for a record and moves it between a Parcel, an on-screen
 * edit box, XML and CSV text. inflateToView builds a name row and an edit row, and it is the only
 * place the edit box is created. So enableEditing, getView, onClick and the menu handlers need it
 * to have run first. deflateFromView reads the box back through setValue and raises the inherited
 * dirty flag when the number changed. The copy-text menu actions use the shared clipboard reached
 * through Me.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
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

public class FieldFloat extends Field {
    /**
     * Null means the field is empty. isEmpty, the parcel presence flag and the XML body all depend
     * on this null check.
     */
    private Double value;

    /**
     * Set only by inflateToView. Every method that uses it except deflateFromView reads it without
     * a null check.
     */
    private ControlEditText editText;

    /**
     * getSetupMenuItems picks one of these two arrays, and doOnClick indexes into it. The order of
     * entries therefore decides which position maps to which action.
     */
    private final int[] setupMenuEdit = {R.string.addField, R.string.renameField, R.string.deleteField, R.string.copyText};
    private final int[] setupMenuView = {R.string.copyText};

    /**
     * Reads the presence flag first and then reads the double only if the flag is true. This must
     * match the write order in writeToParcel exactly.
     */
    protected FieldFloat(Parcel in) {
        super(in);
        if (!readBoolean(in)) {
            value = null;
        } else {
            value = in.readDouble();
        }
    }

    public FieldFloat(String key, String name, String hint) {
        super(key, name, hint);
        this.value = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (value == null) {
            writeBoolean(dest, false);
        } else {
            writeBoolean(dest, true);
            dest.writeDouble(value);
        }
    }

    @Override
    public int describeContents() {
        return R.string.fieldFloat;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(Activity context, Object newValue) {
        // Only Integer, String, Double and Float are taken. Null and other types leave the current
        // value as it was; text that Double.parseDouble rejects, such as a cleared box, empties it.
        if (newValue != null) {
            if (newValue instanceof Integer) {
                // Integers are widened to a double, so 5 becomes 5.0.
                value = new Double((Integer)newValue);
            } else {
                if (newValue instanceof String) {
                    try {
                        value = Double.parseDouble((String) newValue);
                    } catch (Exception ex) {
                        value = null;
                    }
                } else {
                    if (newValue instanceof Double) {
                        value = (Double)newValue;
                    } else {
                        if (newValue instanceof Float) {
                            value = ((Float) newValue).doubleValue();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }

    @Override
    public boolean search(SearchClause clause) {
        boolean result = false;
        if (value != null) {
            String str = this.getValue().toString();
            if (!clause.isCaseSensitive()) {
                if (str.toLowerCase().indexOf(clause.toString().toLowerCase()) >= 0) {
                    result = true;
                }
            } else {
                if (str.indexOf(clause.toString()) >= 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "FieldFloat key=" + key + ", name=" + getName() + ", value=" + value;
    }

    @Override
    public View inflateToView(ControlActivity context, ViewGroup root) {
        ViewGroup.LayoutParams layoutParams4Row = getRowLayoutParams(context);
        ViewGroup.LayoutParams layoutParams4Field = getFieldLayoutParams(context);
        ViewGroup.LayoutParams layoutParams4Button = getButtonLayoutParams(context);
        ControlTextView fieldName;
        android.widget.TableRow leftRow = new android.widget.TableRow(context);
        fieldName = new ControlTextView(this, context);
        fieldName.setText(getName() + ": ");
        leftRow.addView(fieldName, layoutParams4Field);
        root.addView(leftRow, layoutParams4Row);


        android.widget.TableRow rightRow = new android.widget.TableRow(context);
        editText = new ControlEditText(this, context);
        editText.setHint(getHint());
        if (value != null) {
            editText.setText(value.toString());
        }
        editText.setEnabled(true);
        rightRow.addView(editText, layoutParams4Field);
        setupButton = createSetupButton(context);
        rightRow.addView(setupButton, layoutParams4Button);
        root.addView(rightRow, layoutParams4Row);

        // Must come after editText is assigned, because enableEditing sets its input type.
        enableEditing();

        // Registering the box means a long press reaches doOnCreateContextMenu and
        // doOnContextItemSelected.
        context.registerForContextMenu(editText);

        return root;
    }

    @Override
    public void enableEditing() {
        // Edit mode gets a signed decimal number keyboard. TYPE_NULL in view mode keeps the soft
        // keyboard from opening.
        if (isEdit()) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            editText.setInputType(InputType.TYPE_NULL);
        }
        editText.enableEditing(isEdit());
    }

    @Override
    public View getView() {
        return editText;
    }

    @Override
    public void deflateFromView(ControlActivity context) {
        if (editText != null) {
            Double _value = value;
            setValue(context, editText.getText().toString());
            if (!dirty) {
                if (_value == null && value == null) {
                    dirty = false;
                } else if ((_value != null) && (value != null)) {
                    if (value.doubleValue() == _value.doubleValue()) {
                        dirty = false;
                    } else {
                        dirty = true;
                    }
                } else {
                    dirty = true;
                }
            }
        }
    }

    @Override
    public Field clone(Activity context) {
        FieldFloat result = new FieldFloat(key, getName(), getHint());
        result.setValue(context, value);
        return result;
    }

    @Override
    public Writer inflateToXML(Writer destination) throws IOException {
        StringBuilder str = new StringBuilder("<field");
        str.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
        str.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
        str.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
        str.append(" type=\"").append("float").append('\"');
        str.append(">");
        if (value != null) {
            str.append(ParseUtils.stringToBase64(value.toString()));
        }
        str.append("</field>\n");
        destination.append(str.toString());

        return destination;
    }

    @Override
    public Writer inflateToCSV(Writer destination, String delimiter, String record) throws IOException {
        StringBuilder str = new StringBuilder();
        str.append(ParseUtils.escapeCSV(getName(), delimiter)).append(delimiter);
        str.append(ParseUtils.escapeCSV(getValue(), delimiter)).append(delimiter);
        str.append(ParseUtils.escapeCSV(record, delimiter)).append(delimiter);
        str.append("float");
        destination.append(str.toString());
        return destination;
    }

    @Override
    public Writer inflateStructureToXML(Writer destination) throws IOException {
        StringBuilder str = new StringBuilder("<field");
        str.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
        str.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
        str.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
        str.append(" type=\"").append("float").append('\"');
        str.append("/>\n");
        destination.append(str.toString());
        return destination;
    }

    @Override
    public long getRawId() {
        return -1;
    }

    @Override
    public void setRawId(long id) {

    }

    @Override
    public int[] getSetupMenuItems() {
        return isEdit() ? setupMenuEdit : setupMenuView;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (editText.getContext() instanceof ControlActivity) {
            doOnClick((ControlActivity) editText.getContext(), which);
        }
    }

    @Override
    public void doOnCreateContextMenu(ContextMenu menu) {
        if (Me.getMe().getClipboard() != null) {
            if (editText.getText().toString().length() > 0) {
                menu.add(Menu.NONE, MenuCopyText, Menu.NONE, R.string.copyText);
            }
        }
        super.doOnCreateContextMenu(menu);
    }

    @Override
    public boolean doOnContextItemSelected(ControlActivity context, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case MenuCopyText:
                // Reports the item as unhandled when no clipboard exists. Edit mode copies the
                // live box text, while view mode copies the stored value.
                if (Me.getMe().getClipboard() == null) return false;
                if (isEdit()) {
                    Me.getMe().getClipboard().setText(editText.getText());
                } else {
                    Me.getMe().getClipboard().setText(value.toString());
                }
                handled = true;
                break;
            default:
                handled = super.doOnContextItemSelected(context, item);
        }

        return handled;
    }

    @Override
    public boolean doOnClick(ControlActivity context, int itemNo){
        boolean handled = false;
        switch (getSetupMenuItems()[itemNo]) {
            case R.string.copyText:
                if (Me.getMe().getClipboard() != null) {
                    Me.getMe().getClipboard().setText(editText.getText());
                }
                handled = true;
                break;
            default:
                handled = super.doOnClick(context, itemNo);
        }

        return handled;
    }

}
