/*
 * Extends the plain text field with a hidden flag that masks the password on screen and is carried
 * through parceling and XML export. The flag sets the input type and decides whether view mode
 * shows the value or a row of asterisks. In edit mode, both the setup button dialog and the
 * context menu toggle it and mark the field dirty, and both can open a generator dialog that
 * receives the edit box in a bundle. Dialog positions map one to one onto the setup item array, so
 * doOnClick resolves a chosen position against getSetupMenuItems. Items not handled here fall
 * through to FieldString.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;

public class FieldPassword extends FieldString {
	/**
	 * Setup item ids for edit mode; the showPassword entry stands for both toggle directions, and
	 * only its label changes.
	 */
	private final int setupMenuEdit[] = new int[]{R.string.showPassword, R.string.generatePassword,R.string.addField,R.string.renameField,R.string.deleteField};
	/**
	 * View mode has no setup items, so the setup button opens no dialog then.
	 */
	private final int setupMenuView[] = new int[]{};
	/**
	 * True when the value is masked; parceled after the FieldString state and exported as the
	 * hidden XML attribute.
	 */
	private boolean hidden;

	protected FieldPassword(Parcel input){
		super(input);

		// Reads the flag after the superclass state, matching the order writeToParcel uses; a
		// one-element array is needed because the flag is written as a boolean array.
		boolean[] temp = new boolean[1];
		input.readBooleanArray(temp);
		hidden = temp[0];
	}
	
	public FieldPassword(String key,String name,String hint, boolean hidden) {
		super(key,name,hint);
		this.hidden = hidden;
	}

	@Override
	public void writeToParcel(Parcel out,int flags){
		// The superclass state goes first so the Parcel constructor can read it back in the same
		// order before the flag.
		super.writeToParcel(out,flags);
		
		boolean temp [] = new boolean[1];
		temp[0] = hidden;
		out.writeBooleanArray(temp);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
    @Override
	public String toString() {
		return "FieldPassword key="+key+", name="+getName()+", value="+value;
	}


	@Override
	public void enableEditing() {
		// In edit mode the real value stays in the box and the transformation method masks it; in
		// view mode input is switched off, and when hidden the box text itself is replaced by
		// asterisks.
		if(isEdit()) {
			if(hidden) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setTransformationMethod(new PasswordTransformationMethod());
			} else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		} else {
			editText.setInputType(InputType.TYPE_NULL);
			if(hidden) {
				editText.setText("******************");
			} else {
				editText.setText(value);
			}
		}
		editText.enableEditing(isEdit());
	}

	@Override
	public Field clone(Activity activity) {
		// The clone takes getHint, so an empty hint becomes the default password hint text in the
		// copy.
		FieldPassword newField = new FieldPassword(key, getName(), getHint(), hidden);
		newField.setValue(activity,value);
		
		return newField;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		line.append(" type=\"").append("password").append('"');
		// The flag is written as the literal true or false; no hint attribute is written for this
		// type.
		line.append(" hidden=\"").append(hidden).append('"');
		// The value goes into the element body base64 encoded.
		line.append(">").append(ParseUtils.stringToBase64(value)).append("</field>\n");
		
		return writer.append(line.toString());
	}
	
	@Override
	public Writer inflateToCSV(Writer writer, String delimiter, String childDelimiter) throws IOException {
		// Writes four delimiter-separated columns: the escaped name, value and child delimiter,
		// then the type tag, with no trailing delimiter or line end.
		StringBuilder line = new StringBuilder();
		line.append(ParseUtils.escapeCSV(getName(), delimiter)).append(delimiter);
		line.append(ParseUtils.escapeCSV(getValue(), delimiter)).append(delimiter);
		line.append(ParseUtils.escapeCSV(childDelimiter, delimiter)).append(delimiter);
		
		line.append("password");
		return writer.append(line.toString());
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		line.append(" type=\"").append("password").append('"');
		// The structure export carries only key, name and type, with neither the value nor the
		// hidden flag.
		line.append("/>\n");
		
		return writer.append(line.toString());
	}
	
	@Override
	public boolean doOnContextItemSelected(final ControlActivity activity, MenuItem item) {
		switch (item.getItemId()) {
		// Both ids share one branch that toggles by the current flag. In edit mode the flag flips
		// and dirty is set so the change counts as an edit; in view mode only the shown text swaps
		// between the value and asterisks, and the flag is unchanged.
		case MenuShowPassword:
		case MenuHidePassword:
			if(isEdit()) {
				dirty=true;
				if(hidden) {
					hidden = false;
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					hidden = true;
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			} else {
				if(hidden) {
					editText.setText(value);
				} else {
					editText.setText("*************");
				}
			}
			return true;

		case MenuGeneratePassword:
			// The generator dialog gets the edit box itself in the bundle under key.editText.
			Bundle resourceBundle = new Bundle();
			resourceBundle.putParcelable("key.editText",editText);
			activity.showControlDialog(R.layout.password_generator_dialog,resourceBundle);
			return true;


		case MenuCopyText:
			if(Me.getMe().getClipboard()!=null){
				if(isEdit()) {
					Me.getMe().getClipboard().setText(editText.getText());
				} else {
					Me.getMe().getClipboard().setText(value);
				}
			}
			return true;

		default:
			return super.doOnContextItemSelected(activity, item);
		}
	}

	@Override
	public void doOnCreateContextMenu(ContextMenu menu) {
		// Only one of show or hide is offered, chosen by the current flag, and the generator
		// appears only in edit mode; the superclass then adds its copy item.
		if(isEdit()){
			if(hidden) {
				menu.add(0, MenuShowPassword, 0, R.string.showPassword);
			} else {
				menu.add(0, MenuHidePassword, 0, R.string.hidePassword);
			}
			menu.add(0, MenuGeneratePassword, 0, R.string.generatePassword);
		}
		super.doOnCreateContextMenu(menu);
	}

	@Override
	public String getHint() {
		// Falls back to the localized default hint when no hint or an empty one was given.
		return (hint==null || hint.length()==0) ? Me.getMe().getString(R.string.fieldPasswordHint) : hint;
	}

	@Override
	public int describeContents() {
		return R.string.fieldPassword;
	}

    /*
     * Interface OnClickListener implementation
     */
    public void onClick(View v) {
        // Ignores clicks from any view other than this field's setup button, including clicks
        // before a button exists.
        if(setupButton==null || v.getId()!=setupButton.getId()) return;

        Context c=v.getContext();
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(c,android.R.layout.select_dialog_item);
        // Each array item adds exactly one adapter entry, so a dialog position equals its index in
        // getSetupMenuItems; the show item changes its label to hide when the value is visible.
        for(int item:getSetupMenuItems())
        	if(item==R.string.showPassword){
        		if(!hidden) {
        			arrayAdapter.add(c.getString(R.string.hidePassword));
    			} else {
    				arrayAdapter.add(c.getString(R.string.showPassword));
    			}
        	} else {
           		arrayAdapter.add(c.getString(item));
        	}
        if(!arrayAdapter.isEmpty()){
            AlertDialog.Builder ad=new AlertDialog.Builder(v.getContext());
            ad.setAdapter(arrayAdapter,this);
            ad.show();
       }
    }

    @Override
    public int[] getSetupMenuItems() {
    	return isEdit()?setupMenuEdit:setupMenuView;
    }

    public void onClick(DialogInterface dialog,int which){
        if(!(editText.getContext() instanceof ControlActivity)) return;

        ControlActivity activity=(ControlActivity)editText.getContext();
        // doOnClick reads getSetupMenuItems()[which], which holds because the dialog lists that
        // array in order.
        doOnClick(activity,which);
    }

	@Override
	public boolean doOnClick(ControlActivity activity, int which) {
		// Example: in edit mode, which=3 gives renameField, which is not handled here. The same
		// index goes to FieldString.doOnClick, which looks it up again in this class's array
		// through the overridden getSetupMenuItems.
		switch(getSetupMenuItems()[which]){
		case R.string.showPassword:
			if(isEdit()) {
				dirty=true;
				if(hidden) {
					hidden = false;
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					hidden = true;
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
			break;
			
		case R.string.generatePassword:
			Bundle resourceBundle = new Bundle();
			resourceBundle.putParcelable("key.editText",editText);
			activity.showControlDialog(R.layout.password_generator_dialog,resourceBundle);
			break;

    	case R.string.copyText:
    		if(Me.getMe().getClipboard()!=null){
    			if(isEdit()){
    				Me.getMe().getClipboard().setText(editText.getText());
    			}else{
    				Me.getMe().getClipboard().setText(value);
    			}
    		}
    		break;			

		default:
			super.doOnClick(activity, which);
		}
		// Returns true for every item, whatever the superclass returns.
		return true;
	}

}
