/*
 * Shows an email address as a label row plus an edit-text row with a setup button, and offers
 * sending mail and copying the text from a context menu and a setup dialog. Parcel, XML and CSV
 * handling reuse FieldString's value and add only the "email" type tag. The editText field is
 * created in inflateToView and then read by enableEditing, the menu builders and both click
 * handlers, so inflateToView must run before any of them. Sending builds a mailto: URI and either
 * starts an ACTION_SENDTO intent or first shows the warning dialog, depending on a stored
 * preference.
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

/**
 * The Class FieldEmail describes email field.
 * 
 */
public class FieldEmail extends FieldString {
    /**
     * Instantiates a new field email.
     * 
     * @param in the in
     */
    protected FieldEmail(final Parcel in) {
        // Reads everything through FieldString, which matches writeToParcel adding nothing of its
        // own.
        super(in);
    }

    /**
     * Instantiates a new field email.
     * 
     * @param p_key  the p key
     * @param p_name the p name
     * @param p_hint the p hint
     */
    public FieldEmail(final String p_key, final String p_name, final String p_hint) {
        super(p_key, p_name, p_hint);
    }

	/**
	 * Adds no data beyond FieldString, so the parcel layout stays identical to the base class and
	 * the Parcel constructor can read it back unchanged.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

    /**
     * Describe contents.
     * 
     * @return the int
     */
    @Override
	public int describeContents() {
        return R.string.fieldEmail;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        return "FieldEmail key=" + this.key + ", name=" + getName() + ", value=" + this.value.toString();
    }

    /**
     * Clone.
     * 
     * @param ctx the ctx
     * @return the field
     */
    @Override
    public Field clone(final Activity ctx) {
        // The clone starts without an editText; it gets one only when its own inflateToView runs.
        final FieldEmail _field = new FieldEmail(this.key, getName(), getHint());
        _field.setValue(ctx, this.value);
        return _field;
    }

    /**
     * Inflate to view.
     * 
     * @param ctx the ctx
     * @param table the table
     * @return the view
     */
    @Override
	public View inflateToView(final ControlActivity ctx, final ViewGroup table) {
        // create the layout parameters for this row, filling the screen

        final ViewGroup.LayoutParams _rl = getRowLayoutParams(ctx);

        // create the layout parameters for the field width
        final ViewGroup.LayoutParams _fl = getFieldLayoutParams(ctx);
        
        // create the layout parameters for the button height
        final ViewGroup.LayoutParams _bl = getButtonLayoutParams(ctx);
        
        // The first row holds only the label; the second row holds the editor and the setup
        // button.
        final TableRow _tr0 = new TableRow(ctx);
        final ControlTextView _label = new ControlTextView(this, ctx);
        _label.setText(getName() + ": ");
        _tr0.addView(_label, _fl);
        table.addView(_tr0, _rl);

        final TableRow _tr1 = new TableRow(ctx);
        this.editText = new ControlEditText(this, ctx);
        this.editText.setText(this.value);
        this.editText.setHint(getHint());
        // Enabled here unconditionally; enableEditing below then applies the real edit or view
        // state.
        this.editText.setEnabled(true);
        // Keeps a long address on one line instead of wrapping inside the table cell.
        this.editText.setHorizontallyScrolling(true);

        _tr1.addView(this.editText, _fl);
        
        setupButton = super.createSetupButton(ctx);
        _tr1.addView(setupButton, _bl);
        
        table.addView(_tr1, _rl);
        // Must come after editText is assigned, because enableEditing dereferences it.
        enableEditing();
        // Registering lets a long press on the address open the context menu built by
        // doOnCreateContextMenu.
        ctx.registerForContextMenu(this.editText);
        return table;
    }

    /**
     * Enable editing.
     */
    @Override
	public void enableEditing() {
        // In edit mode links are switched off so taps place the cursor, and the email input type
        // selects an address keyboard.
        if (isEdit()) {
            this.editText.setAutoLinkMask(0);
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else {
            // Mask 15 combines all four Linkify categories (web, email, phone, map) so the shown
            // address is tappable; TYPE_NULL stops the keyboard from opening.
            this.editText.setAutoLinkMask(15);
            this.editText.setInputType(InputType.TYPE_NULL);
        }
        this.editText.enableEditing(isEdit());
    }

    /**
     * Inflate to xml.
     * 
     * @param writer the writer
     * @return the writer
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
	public Writer inflateToXML(final Writer writer) throws IOException {
        final StringBuilder _b = new StringBuilder("<field");
        _b.append(" key=\"").append(ParseUtils.escapeAttribute(this.key)).append('\"');
        _b.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
        _b.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
        _b.append(" type=\"").append("email").append('\"');

        // The value goes into the element body as Base64, while inflateStructureToXML writes the
        // same attributes without any value.
        _b.append(">").append(ParseUtils.stringToBase64(this.value)).append("</field>\n");
        return writer.append(_b.toString());
    }

    /**
     * Inflate to csv.
     * 
     * @param writer the writer
     * @param c the separator
     * @param tag the tag
     * @return the writer
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
	public Writer inflateToCSV(final Writer writer, final String c, final String tag) throws IOException {
        final StringBuilder _b = new StringBuilder();
        _b.append(ParseUtils.escapeCSV(getName(), c)).append(c);
        // Produces name, value, tag and the literal type, each followed by the separator except
        // the last.
        _b.append(ParseUtils.escapeCSV(getValue(), c)).append(c);
        _b.append(ParseUtils.escapeCSV(tag, c)).append(c);
        _b.append("email");
        return writer.append(_b.toString());
    }

    /**
     * Inflate structure to xml.
     * 
     * @param writer the writer
     * @return the writer
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
	public Writer inflateStructureToXML(final Writer writer) throws IOException {
        final StringBuilder _b = new StringBuilder("<field");
        _b.append(" key=\"").append(ParseUtils.escapeAttribute(this.key)).append('\"');
        _b.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
        _b.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
        _b.append(" type=\"").append("email").append('\"');
        _b.append("/>\n");
        return writer.append(_b.toString());
    }

    //-----------------------------------------------------------------------------
    private final static int[] setupMenuEdit = {R.string.addField
			                                   ,R.string.renameField
			                                   ,R.string.deleteField
			                                   ,R.string.copyText
			                                   };
    /**
     * In view mode sendEmail comes first, so its index in this array is 0 and copyText's is 1.
     */
    private final static int[] setupMenuView = {R.string.sendEmail
										       ,R.string.copyText
											  };

	@Override
	public boolean doOnContextItemSelected(ControlActivity ctx, MenuItem menuItem) {
		boolean res = true;
		switch(menuItem.getItemId()) {
			case MenuSendEmail:
		        {
			        // Uses the raw editor text, untrimmed, which may include unsaved edits.
			        final String _url = "mailto:" + this.editText.getText().toString();
			        // While the preference is false, the intent is not started here; the warning
			        // dialog receives the type, message, this field and the URI in its bundle
			        // instead.
			        if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_EMAIL) == false) {
			        	Bundle b = new Bundle();
			        	b.putInt("key.type", WarningDialog.CHECK_EMAIL);
			        	b.putString("key.message", ctx.getString(R.string.unsafeOperationEmail));
			        	b.putParcelable("key.field", this);
			        	b.putString("key.uri", _url);
			        	ctx.showControlDialog(R.layout.warning_dialog, b);
			        }
			        else {
				        final Uri _phoneNumberUri = Uri.parse(_url);
				        final Intent _dialIntent = new Intent(Intent.ACTION_SENDTO, _phoneNumberUri);
				        ctx.startActivity(_dialIntent);
			        }
		        }
		        break;
		        
			default:
				res = super.doOnContextItemSelected(ctx, menuItem);
		}
		return res;
	}

	@Override
	public void doOnCreateContextMenu(ContextMenu menu) {
        // Offers sending only in view mode and only for non-empty trimmed text containing '@',
        // e.g. "a@b" adds the item while "bob" does not.
        if(isEdit() == false) {
            final String _phoneNumber = this.editText.getText().toString().trim();
	        if(_phoneNumber.length() == 0)
	        	return;
            if(_phoneNumber.indexOf('@') < 0)
            	return;
            try {
	            final Uri _phoneNumberUri = Uri.parse("mailto:"+_phoneNumber);
	            menu.add(0, MenuSendEmail, 0, R.string.sendEmail);
            }
            catch(Throwable th) {
            }
        }
    	// Reached in edit mode or after the item was added; the early returns above skip the base
    	// class's items.
    	super.doOnCreateContextMenu(menu);
	}

	@Override
	public int[] getSetupMenuItems() {
		return isEdit() ? setupMenuEdit : setupMenuView;
	}

	@Override
	public void onClick(View v) {
		// Only the setup button opens this dialog; clicks from other views do nothing.
		if(v.getId() == this.setupButton.getId()) {
			final Context ctx = v.getContext();
			final ArrayAdapter<String> _items = new ArrayAdapter<String>(ctx,android.R.layout.select_dialog_item);
			final int _count = getSetupMenuItems().length;
			if(_count > 0) {
				// If sendEmail is listed but the address is empty or lacks '@', the method returns
				// without showing any dialog, so whenever the dialog appears its positions equal
				// the indexes of getSetupMenuItems().
				for(final int i: getSetupMenuItems())
					if(i == R.string.sendEmail) {
						final String _mailPhoneNumber = this.editText.getText().toString().trim();
				        if(_mailPhoneNumber.length() == 0)
				        	return;
			            if(_mailPhoneNumber.indexOf('@') < 0)
			            	return;
			            try {
					        final Uri _phoneNumberUri = Uri.parse("mailto:"+_mailPhoneNumber);
					        _items.add(ctx.getString(i));
			            }
			            catch(Throwable th) {
			            	
			            }
					}
					else
						_items.add(ctx.getString(i));
			}
	        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	        // Passing this as the listener routes a tapped row to onClick(DialogInterface, int)
	        // with its position.
	        builder.setAdapter(_items, this);
	        builder.show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Bundle b = new Bundle();
		b.putParcelable("key.field", this);
		// The controller activity comes from the editor's context; any other context makes the
		// selection do nothing.
		if(this.editText.getContext() instanceof ControlActivity) {
			final ControlActivity ctx = (ControlActivity)(this.editText.getContext());
			// Relies on the adapter positions matching the array built in onClick(View), for
			// example position 0 in view mode is sendEmail.
			switch(getSetupMenuItems()[which]) {
				case R.string.sendEmail:
					{
						// Uses the same mailto construction and preference check as the
						// context-menu path.
						final String _url = "mailto:" + this.editText.getText().toString();

						if(Me.getMe().getWarningShowPreference(WarningDialog.CHECK_EMAIL) == false) {
				        	Bundle b1 = new Bundle();
				        	b1.putInt("key.type", WarningDialog.CHECK_EMAIL);
				        	b1.putString("key.message", ctx.getString(R.string.unsafeOperationEmail));
				        	b1.putParcelable("key.field", this);
				        	b1.putString("key.uri", _url);
				        	ctx.showControlDialog(R.layout.warning_dialog, b1);
				        }
				        else {
					        final Uri _phoneNumberUri = Uri.parse(_url);
					        final Intent _dialIntent = new Intent(Intent.ACTION_SENDTO, _phoneNumberUri);
					        ctx.startActivity(_dialIntent);
				        }
					}
					break;
				case R.string.copyText:
		    		if(Me.getMe().getClipboard() != null) {
		    			// Copies the editor's current text rather than the stored value.
		    			Me.getMe().getClipboard().setText(this.editText.getText());
		    		}
		    		break;
				default:
					// Add, rename and delete are handled by the base class with the same index.
					super.doOnClick(ctx, which);
					break;
			}
		}
	}

}
