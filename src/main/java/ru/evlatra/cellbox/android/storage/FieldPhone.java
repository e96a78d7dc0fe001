/*
 * Shows a phone number in a name row and a value row, using the phone keyboard in edit mode and
 * offering dialing and text messaging in view mode. Dial and message actions, from either the
 * context menu or the setup dialog, build a tel: or sms: URI from the box text. When
 * getWarningShowPreference returns true for that check, the system activity launches at once;
 * otherwise the field, message and URI go to a warning dialog. The setup dialog leaves out dial
 * and message when the number is blank or the device lacks telephony, so shownItems records what
 * was listed and maps a chosen position back to the full item array.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.WarningDialog;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlEditText;
import ru.evlatra.cellbox.android.controls.ControlTextView;

public class FieldPhone extends FieldString {
	/**
	 * No dial or message items while editing.
	 */
	private final int setupMenuEdit[] = new int[]{R.string.addField,R.string.renameField,R.string.deleteField,R.string.copyText};
	/**
	 * Dial and message may be filtered out when the dialog is built, so positions here can differ
	 * from dialog positions.
	 */
	private final int setupMenuView[] = new int[]{R.string.dialPhone,R.string.sendMessage,R.string.copyText};
	// the setup items the last setup dialog shows, in its order
	private final java.util.ArrayList<Integer> shownItems = new java.util.ArrayList<Integer>();

	protected FieldPhone(Parcel input){
		super(input);
	}
	
	public FieldPhone(String key,String name,String hint) {
		super(key, name,hint);
	}

	@Override
	public void writeToParcel(Parcel out,int flags){
		// Adds nothing, so the parcel layout is exactly FieldString's.
		super.writeToParcel(out,flags);
	}

	@Override
	public int describeContents() {
		return R.string.fieldPhone;
	}


	@Override
	public String toString() {
		return "FieldPhone key="+key+", name="+getName()+", value="+value;
	}

	@Override
	public Field clone(Activity activity) {
		// The clone takes getHint rather than a raw hint field.
		FieldPhone newField = new FieldPhone(key, getName(), getHint());
		newField.setValue(activity,value);
		
		return newField;
	}

	@Override
	public View inflateToView(ControlActivity activity,ViewGroup rootWidget) {
		// Uses the same two-row layout as FieldString, but the box is explicitly enabled and the
		// root widget, not the edit box, is returned.
		ViewGroup.LayoutParams rowParams=getRowLayoutParams(activity);
		ViewGroup.LayoutParams fieldParams=getFieldLayoutParams(activity);
		ViewGroup.LayoutParams buttonParams=getButtonLayoutParams(activity);

		/*
		 * Add name text view in the first row
		 */
		TableRow nameRow = new TableRow(activity);
		ControlTextView nameTextView=new ControlTextView(this,activity);
		nameTextView.setText(getName()+": ");
		nameRow.addView(nameTextView,fieldParams);
		rootWidget.addView(nameRow, rowParams);
		
		/*
		 * Add value text view and setup button in the second row
		 */
		TableRow valueRow = new TableRow(activity);
		editText = new ControlEditText(this,activity);
		editText.setText(value);
		editText.setHint(getHint());
		editText.setEnabled(true);
		editText.setHorizontallyScrolling(true);
		valueRow.addView(editText,fieldParams);

		// onClick(View) compares against this button's id, so it relies on this step having run.
		setupButton=createSetupButton(activity);

		valueRow.addView(setupButton,buttonParams);
		rootWidget.addView(valueRow, rowParams);

		
		// Must follow the creation of editText, since enableEditing sets the box's input type.
		enableEditing();

		// Registration lets long presses on the box reach doOnCreateContextMenu and
		// doOnContextItemSelected.
		activity.registerForContextMenu(editText);
		
		return rootWidget;
	}

	@Override
	public void enableEditing() {
		if(isEdit()) {
			// Phone keyboard in edit mode; TYPE_NULL blocks typing in view mode.
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			editText.setInputType(InputType.TYPE_NULL);
		}
		editText.enableEditing(isEdit());
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		// Unlike the password type, the phone export includes the hint attribute.
		line.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
		line.append(" type=\"").append("phone").append('"');
		line.append(">").append(ParseUtils.stringToBase64(value)).append("</field>\n");
		
		return writer.append(line.toString());
	}

	@Override
	public Writer inflateToCSV(Writer writer, String delimiter, String childDelimiter) throws IOException {
		StringBuilder line = new StringBuilder();
		line.append(ParseUtils.escapeCSV(getName(), delimiter)).append(delimiter);
		line.append(ParseUtils.escapeCSV(getValue(), delimiter)).append(delimiter);
		line.append(ParseUtils.escapeCSV(childDelimiter, delimiter)).append(delimiter);
		
		line.append("phone");
		return writer.append(line.toString());
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		line.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
		line.append(" type=\"").append("phone").append('"');
		line.append("/>\n");
		
		return writer.append(line.toString());
	}
	
	@Override
	public long getRawId() {
		// No raw id is kept for this type either.
		return -1;
	}
	
	@Override
	public void doOnCreateContextMenu(ContextMenu menu) {
		// Dial and message are offered only in view mode, with non-blank trimmed text and
		// telephony present; the superclass then adds copy when a clipboard exists.
		if(!isEdit() && editText.getText().toString().trim().length()>0 && Me.getMe().hasTelephony()){
			menu.add(0, MenuDial,0, R.string.dialPhone);
			menu.add(0, MenuSendMessage,0, R.string.sendMessage);
		}
		super.doOnCreateContextMenu(menu);
	}

	@Override
	public boolean doOnContextItemSelected(ControlActivity activity,MenuItem item) {
    	switch(item.getItemId()){
    	case MenuDial:
    		// Without telephony it returns false, so the selection is not consumed here.
    		if(Me.getMe().hasTelephony()) {
    			Intent intent;
    			// The URI uses the untrimmed text after "tel: ", while the dialed-number record
    			// and the warning bundle take the trimmed text.
    			String data = "tel: " +editText.getText().toString();
				// True dials at once and records the number. False instead passes the check type,
				// message, this field, URI and number to the warning dialog layout, and nothing is
				// dialed here.
				if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_DIAL)){
					intent=new Intent(Intent.ACTION_DIAL, Uri.parse(data));
					Me.getMe().addDialedNumber(editText.getText().toString().trim());
					activity.startActivity(intent);
				} else {
		    		Bundle resourceBundle = new Bundle();
		    		resourceBundle.putInt("key.type", WarningDialog.CHECK_DIAL);
		    		resourceBundle.putString("key.message",activity.getString(R.string.unsafeOperationDial));
		    		resourceBundle.putParcelable("key.field",this);
		    		resourceBundle.putString("key.uri",data);
		    		resourceBundle.putString("key.number",editText.getText().toString().trim());
					activity.showControlDialog(R.layout.warning_dialog,resourceBundle);
				}

    			return true;
    		}
    		return false;

    	case MenuSendMessage:
    		if(Me.getMe().hasTelephony()) {
    			Intent intent;
    			String data = "sms: " +editText.getText().toString();
				if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_SEND_MESSAGE)){
					// Same flow as dialing but with ACTION_SENDTO; the warning bundle has no
					// number entry and no number is recorded.
					intent=new Intent(Intent.ACTION_SENDTO, Uri.parse(data));
					activity.startActivity(intent);
				} else {
		    		Bundle resourceBundle = new Bundle();
		    		resourceBundle.putInt("key.type", WarningDialog.CHECK_SEND_MESSAGE);
		    		resourceBundle.putString("key.message",activity.getString(R.string.unsafeOperationSMS));
		    		resourceBundle.putParcelable("key.field",this);
		    		resourceBundle.putString("key.uri",data);
					activity.showControlDialog(R.layout.warning_dialog,resourceBundle);
				}

    			return true;
    		}
    		return false;

    	default:
    		return super.doOnContextItemSelected(activity,item);
    	}
	}

    /*
     * Interface OnClickListener implementation
     */
    public void onClick(View v) {
        if(v.getId()!=setupButton.getId()) return;

        Context c=v.getContext();
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(c,android.R.layout.select_dialog_item);
        // Cleared on each opening so positions from an earlier dialog cannot leak in; each added
        // label is recorded in the same order.
        shownItems.clear();
        if(getSetupMenuItems().length>0){
	        for(int item:getSetupMenuItems())
	        	if((item==R.string.dialPhone || item==R.string.sendMessage) && (editText.getText().toString().trim().length()==0 || !Me.getMe().hasTelephony())) {
	        		continue;
	        	} else {
	        		arrayAdapter.add(c.getString(item));
	        		shownItems.add(item);
	        	}
    	
	        // With nothing left to show, no dialog opens.
	        if(!arrayAdapter.isEmpty()){
	            AlertDialog.Builder ad=new AlertDialog.Builder(v.getContext());
	            ad.setAdapter(arrayAdapter,this);
	            ad.show();
	        }
        }
    }


    @Override
    public int[] getSetupMenuItems() {
    	return isEdit()?setupMenuEdit:setupMenuView;
    }

    public void onClick(DialogInterface dialog,int which){
        if(!(editText.getContext() instanceof ControlActivity)) return;

        ControlActivity activity=(ControlActivity)editText.getContext();
        // which is resolved against the items the dialog shows.
        switch(shownItems.get(which)){
    	case R.string.dialPhone:
    		// Same dial flow as the context menu, but nothing is returned; without telephony the
    		// click does nothing.
    		if(Me.getMe().hasTelephony()) {
    			Intent intent;
    			String data = "tel: " +editText.getText().toString();
				if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_DIAL)){
					intent=new Intent(Intent.ACTION_DIAL, Uri.parse(data));
					Me.getMe().addDialedNumber(editText.getText().toString().trim());
					activity.startActivity(intent);
				} else {
		    		Bundle resourceBundle = new Bundle();
		    		resourceBundle.putInt("key.type", WarningDialog.CHECK_DIAL);
		    		resourceBundle.putString("key.message",activity.getString(R.string.unsafeOperationDial));
		    		resourceBundle.putParcelable("key.field",this);
		    		resourceBundle.putString("key.uri",data);
		    		resourceBundle.putString("key.number",editText.getText().toString().trim());
					activity.showControlDialog(R.layout.warning_dialog,resourceBundle);
				}

    		}
    		break;

    	case R.string.sendMessage:
    		if(Me.getMe().hasTelephony()) {
    			Intent intent;
    			String data = "sms: " +editText.getText().toString();
				if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_SEND_MESSAGE)){
					intent=new Intent(Intent.ACTION_SENDTO, Uri.parse(data));
					activity.startActivity(intent);
				} else {
		    		Bundle resourceBundle = new Bundle();
		    		resourceBundle.putInt("key.type", WarningDialog.CHECK_SEND_MESSAGE);
		    		resourceBundle.putString("key.message",activity.getString(R.string.unsafeOperationSMS));
		    		resourceBundle.putParcelable("key.field",this);
		    		resourceBundle.putString("key.uri",data);
					activity.showControlDialog(R.layout.warning_dialog,resourceBundle);
				}
    		}
    		break;

    	default:
    		// doOnClick indexes the full list, so the shown item's place in it is passed on.
    		int full = 0;
    		while (getSetupMenuItems()[full] != shownItems.get(which)) full++;
    		// Example: in view mode without telephony only copyText is shown, at position 0. The
    		// scan passes dialPhone at 0 and sendMessage at 1 and stops at 2, and
    		// FieldString.doOnClick then reads copyText from getSetupMenuItems()[2].
    		super.doOnClick(activity,full);
        }
    }

}
