package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.MessageBox;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlEditText;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * String field that holds a URL. In editing mode it takes URI keyboard input. In viewing mode it
 * is read-only text whose links can be tapped or opened from the menus.
 */
public class FieldURL extends FieldString {
    /**
     * Setup menu items for editing mode.
     */
    private final int[] setupMenuEdit = { 
            R.string.addField,    
            R.string.renameField,
            R.string.deleteField,
            R.string.copyText
    };

    /**
     * Setup menu items for viewing mode.
     */
    private final int[] setupMenuView = {
            R.string.viewURL,    
            R.string.copyText
    };

    /**
     * Create new object of class FieldURL with an empty value.
     * 
     * @param key unique key of field
     * @param name name of created field
     * @param hint hint string that would displayed for empty field 
     */
    public FieldURL(String key, String name, String hint) {
        super(key,  name, hint);
        // Start with an empty string rather than null, because toString calls value.toString() and
        // inflateToXML Base64-encodes value.
        value = new String();
    }

    /**
     * Restore FieldURL object from Parcel object.
     * 
     * @param myParcel Parcel object that will be used to restore FieldURL object.
     */
    protected FieldURL(Parcel myParcel) {
        super(myParcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond FieldString, so the Parcel constructor only needs to call super.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return R.string.fieldURL;
    }

    
    /**
     * Returns string representation of FieldURL object.
     * 
     * @return string representation of <code>this</code> object.
     */
    public String toString() {
        return "FieldURL "+
        "key="+key+ ", "+
        "name="+getName()+", "+
        "value="+value.toString();
    }

    /**
     * Returns clone of this field.
     * 
     * @return clone of <code>this</code> field.
     */
    public Field clone(Activity activity) {
        // Copies key, name, hint and value only. Edit mode and the views stay with the original.
        FieldURL field = new FieldURL(key, getName(), getHint());
        field.setValue(activity, value);
        return field;
    }

    /**
     * Method converts share field to View object for displaying on screen. 
     * 
     * @param activity reference to ControlActivity object.
     * @param table TableLayout object inside that field should be created.
     *
     * @return TableLayout object with inflated field.
     */    
    public View inflateToView(ControlActivity activity, ViewGroup table) {
        final ViewGroup.LayoutParams fieldLayoutParams = getRowLayoutParams(activity);
        final ViewGroup.LayoutParams textEditLayoutParams = getFieldLayoutParams(activity);
        final ViewGroup.LayoutParams buttonLayoutParams = getButtonLayoutParams(activity);
        
        // The first row holds only the label, so the editor and setup button sit on a second row
        // below it.
        TableRow tableRow = new TableRow(activity);
        ControlTextView textView = new ControlTextView(this, activity);
        textView.setText(getName() + ": ");
        tableRow.addView(textView, textEditLayoutParams);
        table.addView(tableRow, fieldLayoutParams);

        tableRow = new TableRow(activity);
        
        // A new editor is created on every inflate. enableEditing, the menus and onClick all act
        // on this latest instance.
        editText = new ControlEditText(this, activity);
        editText.setText(value);
        editText.setHint(getHint());
        editText.setEnabled(true);
        editText.setHorizontallyScrolling(true);
        
        tableRow.addView(editText, textEditLayoutParams);

        setupButton = createSetupButton(activity);
        tableRow.addView(setupButton, buttonLayoutParams);
        table.addView(tableRow, fieldLayoutParams);

        // Enable editing of field.
        enableEditing();
        
        // Register control for context menu popup.
        activity.registerForContextMenu(editText);
        return table;
    }

    /**
     * Switches the edit control between URI input (editing mode) and
     * read-only text with auto links (viewing mode).
     */    
    public void enableEditing() {
        // Must run after inflateToView has created editText. While editing, auto-links are off so
        // taps move the cursor instead of opening links.
        if (isEdit()) {
            editText.setAutoLinkMask(0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else {
            // In viewing mode, TYPE_NULL keeps the soft keyboard away while Linkify.ALL makes
            // URLs, mail addresses and phone numbers tappable.
            editText.setAutoLinkMask(Linkify.ALL);
            editText.setInputType(InputType.TYPE_NULL);
        }
        // Called after the input type is set, so the control ends up in the state chosen above.
        editText.enableEditing(isEdit());
    }

    /**
     * Method converts share field to XML representation using StringBuilder object and appends it 
     * to Writer object. 
     * 
     * @param writer reference to Writer object to that share field should added.
     * 
     * @return reference to Writer object.
     */

    public Writer inflateToXML(Writer writer) throws IOException {
        // Converting URL field to XML representation
        StringBuilder attribute = new StringBuilder("<field");
        attribute.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        attribute.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        attribute.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');

        attribute.append(" type=\"").append("url").append('"');
        // The value goes into the element body Base64-encoded, so any characters in the URL
        // survive the XML.
        attribute.append(">").append(ParseUtils.stringToBase64(value)).append("</field>\n");

        // Write result into stream
        return writer.append(attribute.toString());
    }

    public Writer inflateToCSV(Writer writer, String columnSeparator, String textDelimiter) throws IOException {
        StringBuilder attribute = new StringBuilder();
        attribute.append(ParseUtils.escapeCSV(getName(), columnSeparator)).append(columnSeparator);
        attribute.append(ParseUtils.escapeCSV(getValue(), columnSeparator)).append(columnSeparator);
        attribute.append(ParseUtils.escapeCSV(textDelimiter, columnSeparator)).append(columnSeparator);
        attribute.append("url");
        return writer.append(attribute.toString());
    }

    /**
     * Same attributes as inflateToXML but self-closing, with no value, for saving the structure
     * only.
     */
    public Writer inflateStructureToXML(Writer writer) throws IOException {
        // Converting URL field to XML representation
        StringBuilder attribute = new StringBuilder("<field");
        attribute.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
        attribute.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
        attribute.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
        
        attribute.append(" type=\"").append("url").append('"');
        attribute.append("/>\n");
        
        // Write result into stream
        return writer.append(attribute.toString());
    }    

    /**
     * Method is called when popup menu item from context menu is chosen.  
     * 
     * @param activity reference to ControlActivity object.
     * @param item reference to MenuItem object
     * 
     * @return true if menu item is proceed 
     */    
    public boolean doOnContextItemSelected(ControlActivity activity, MenuItem item) {
        boolean retValue = false;
        
        switch (item.getItemId()) {
        // This id must match the one doOnCreateContextMenu uses for the "view URL" item. It opens
        // the text with ACTION_VIEW.
        case MenuViewURL:
            // Show link
            try {
                Uri uri = Uri.parse(editText.getText().toString());
                activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
                retValue = true;
            } catch (Throwable t) {
                new MessageBox(activity, activity.getString(R.string.invalidLink) + editText.getText().toString());
                editText.selectAll();
            }
            break;
        default:
            // Every other item is handled by FieldString.
            retValue = super.doOnContextItemSelected(activity, item);
            break;
        }
        return retValue;
    }
    
    /**
     * Method creates context menu and adds "ViewURL" menu item.
     * 
     * @param menu reference to ContextMenu object
     */
    public void doOnCreateContextMenu(ContextMenu menu) {
        // Offered only in viewing mode and only when the text is not blank. Whitespace-only text
        // adds nothing.
        if (!isEdit() && editText.getText().toString().trim().length() > 0) {
            menu.add(0, MenuViewURL, 0, R.string.viewURL);
        }
        // The base items are added after "view URL".
        super.doOnCreateContextMenu(menu);
    }

    /**
     * Returns menu items for setup menu.
     * 
     * @return menu items for setup menu.
     */
    public int[] getSetupMenuItems() {
        // onClick indexes into this same array, so the mode must not change between showing the
        // setup menu and the click.
        return isEdit() ? setupMenuEdit : setupMenuView;
    }

    /**
     * Method is called when setup menu item in setup menu are chosen.
     * 
     * @param dialogInterface reference to DialogInterface object. It refers to dialog that give access to setup menu.
     * @param menuItem position of the menu item that was chosen
     */
    public void onClick(DialogInterface dialogInterface, int menuItem) {
        
        // Only works when the editor was inflated in a ControlActivity. Otherwise the click is
        // ignored.
        if (!(editText.getContext() instanceof ControlActivity)) {
            return;
        }
        ControlActivity activity = (ControlActivity) editText.getContext();

        // menuItem is a position. It becomes a resource id through the array for the current mode.
        int menuItemNew = getSetupMenuItems()[menuItem];
        
        switch (menuItemNew) {
        case R.string.viewURL:
            // Show link
            try {
                Uri uri = Uri.parse(editText.getText().toString());
                activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
            } catch (Throwable t) {
                new MessageBox(activity, "Invalid link: "+editText.getText().toString());
                editText.selectAll();
            }            
            break;
        default:
            // The base class receives the position, not the resource id.
            super.doOnClick(activity, menuItem);
            break;
        }
    }
}
