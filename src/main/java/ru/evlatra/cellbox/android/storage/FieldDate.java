package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.evlatra.cellbox.android.Me;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDatePicker;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * The Class FieldDate describes date field.
 * 
 */
public class FieldDate extends Field implements DatePicker.OnDateChangedListener {
    /**
     * Pattern shared by getValue, setValue and the XML body: a four-digit year, then two-digit
     * month and day, with no time part.
     */
    private final static String FORMAT = "yyyy-MM-dd";    

    /** The date. */
    private ControlDatePicker datePicker;
    /** The value. */
    private Calendar          value;

    /**
     * Instantiates a new field date.
     * 
     * @param p_key the p key
     * @param p_name the p name
     * @param p_hint the p hint
     */
    public FieldDate(final String p_key, final String p_name, final String p_hint) {
        super(p_key, p_name, p_hint);
        this.value = null;
    }

    /**
     * Describe contents.
     * 
     * @return the int
     */
    @Override
	public int describeContents() {
        return R.string.fieldDate;
    }

    /**
     * Write to parcel.
     * 
     * @param dest the dest
     * @param flags the flags
     */
    @Override
	public void writeToParcel(final Parcel dest, final int flags) {
    	// The order written here (base part, presence flag, then millis only when present) must
    	// match the order the Parcel constructor reads back.
    	super.writeToParcel(dest, flags);
        if(value == null) {
        	writeBoolean(dest, false);
        }
        else {
        	writeBoolean(dest, true);
        	dest.writeLong(this.value.getTimeInMillis());
        }
    }

    /**
     * Instantiates a new field date.
     * 
     * @param in the in
     */
    protected FieldDate(final Parcel in) {
    	super(in);
    	// Mirrors writeToParcel: the base part first, then the flag. The long is read only when
    	// the flag was true, so an empty date takes no millis slot.
    	if(readBoolean(in) == false)
    		this.value = null;
    	else {
			long l = in.readLong();
			// Millis restore the instant; the Calendar takes the device's default time zone and
			// locale.
			this.value = Calendar.getInstance();
			this.value.setTimeInMillis(l);
    	}
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    @Override
	public Object getValue() {
        // Returns null when empty, otherwise the FORMAT string. Callers cast the result to String.
        return value == null ? value : (new SimpleDateFormat(FORMAT)).format(value.getTime());
    }

    /**
     * Sets the value.
     *
     * @param ctx the ctx
     * @param p_value the p_value
     */
    @Override
	public void setValue(Activity ctx, final Object p_value) {
    	// A null, blank or unparsable string leaves the current value untouched, as does any type
    	// other than String or Calendar. None of these clear a set date.
    	if(p_value == null)
    		return;
        if (p_value instanceof String) {
        	if(((String)p_value).trim().length() == 0)
        		return;
            try {
                // A new formatter per call, because SimpleDateFormat keeps mutable state and is
                // not thread-safe.
                final SimpleDateFormat _format = new SimpleDateFormat(FORMAT);
                // The default formatter is lenient, so out-of-range parts roll over; month 13
                // becomes the next year. The time of day comes out as midnight in the default
                // zone.
                final Date _date = _format.parse((String) p_value);
                this.value = Calendar.getInstance();
                this.value.setTime(_date);
            }
            catch (ParseException _e) {
                // do nothing
            }
        }
        else if (p_value instanceof Calendar) {
            // The Calendar is stored by reference. clone() passes this.value here, so the copy
            // shares the same instance.
            this.value = (Calendar) p_value;
        }
    }

    /**
     * Checks if is dirty.
     *
     * @return true, if is dirty
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Enable editing.
     */
    @Override
	public void enableEditing() {
        // datePicker exists only after inflateToView. This must not run before that.
        datePicker.setEnabled(isEdit());
    }

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    @Override
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * search in this field all substring cl.toString()
     * if cl.isCaseSensitive() == true then search is case sensitive
     */
    @Override
    public boolean search(SearchClause cl) {
    	boolean resSearch=false;
    	// An empty date never matches.
    	if(value == null) {
    	}
    	else {
        	// Matches against the FORMAT text, so partial input such as "-03-" hits. Case has no
        	// effect on digits.
        	String str = getValue().toString();
        	
        	if(cl.isCaseSensitive()==false) {
            	if(str.toLowerCase().indexOf(cl.toString().toLowerCase())>=0)
            		resSearch=true;
        	}
        	else {
            	if(str.indexOf(cl.toString())>=0)
            		resSearch=true;
        	}
    	}
    	
    	return resSearch;
    }

    /**
     * Inflate to view.
     * 
     * @param table the table
     * @param ctx the ctx
     */
    @Override
	public View inflateToView(final ControlActivity ctx, final ViewGroup table) {
        // create the layout parameters for this row, filling the screen

        final ViewGroup.LayoutParams _rl = getRowLayoutParams(ctx);

        // create the layout parameters for the field width
        final ViewGroup.LayoutParams _fl = getFieldLayoutParams(ctx);

        // create the layout parameters for the button height
        final ViewGroup.LayoutParams _bl = getButtonLayoutParams(ctx);

        final TableRow _tr0 = new TableRow(ctx);
        final ControlTextView _label = new ControlTextView(this, ctx);
        _label.setText(getName() + ": ");
        _tr0.addView(_label, _fl);
        table.addView(_tr0, _rl);

        final TableRow _tr1 = new TableRow(ctx);
        this.datePicker = new ControlDatePicker(this, ctx);
        this.datePicker.setEnabled(true);
        // Calendar and DatePicker both count months from 0, so no conversion is needed.
        if (value != null)
            this.datePicker.init(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH), this);
        else {
            // An empty field shows today, but value stays null until the user changes the picker
            // (see deflateFromView).
            final Calendar _value = Calendar.getInstance();
            this.datePicker.init(_value.get(Calendar.YEAR), _value.get(Calendar.MONTH), _value.get(Calendar.DAY_OF_MONTH), this);
        }
        _tr1.addView(this.datePicker, _fl);
        
        setupButton = super.createSetupButton(ctx);
        _tr1.addView(setupButton, _bl);
        
        table.addView(_tr1, _rl);
        // Must follow the setEnabled(true) above so that view mode ends up disabled.
        enableEditing();
        ctx.registerForContextMenu(this.datePicker);
        return table;
    }

    /**
     * Gets the view.
     * 
     * @return the view
     */
    @Override
    public View getView() {
        return this.datePicker;
    }

    /**
     * Deflate from view.
     * 
     * @param activity the activity
     */
    @Override
	public void deflateFromView(final ControlActivity activity) {
        if (this.datePicker == null)
            return;
        // Only a picker change sets dirty. Without one, value is kept, so an empty field does not
        // take the displayed default date.
        if(dirty == true) {
	        final Calendar _value = this.value;
	        // The time of day stays the current one; only the date fields are replaced, and
	        // getValue ignores the time.
	        this.value = Calendar.getInstance();
	        this.value.set(Calendar.YEAR, this.datePicker.getYear());
	        this.value.set(Calendar.MONTH, this.datePicker.getMonth());
	        this.value.set(Calendar.DAY_OF_MONTH, this.datePicker.getDayOfMonth());
        }
    }

    /**
     * Clone.
     * 
     * @param ctx the ctx
     * @return the field
     */
    @Override
    public Field clone(final Activity ctx) {
        final FieldDate _field = new FieldDate(this.key, getName(), this.hint);
        _field.setValue(ctx, this.value);
        return _field;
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
        _b.append(" type=\"").append("date").append('\"');
        _b.append(">");
        if(value != null)
        	_b.append(ParseUtils.stringToBase64((String)getValue()));
        _b.append("</field>\n");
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
        _b.append(ParseUtils.escapeCSV(getValue(), c)).append(c);
        _b.append(ParseUtils.escapeCSV(tag, c)).append(c);
        _b.append("date");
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
        _b.append(" type=\"").append("date").append('\"');
        _b.append("/>\n");
        return writer.append(_b.toString());
    }

	/**
	 * This field keeps no raw id. -1 is always returned and setRawId stores nothing.
	 */
	@Override
	public long getRawId() {
		return -1;
	}
	
	@Override
	public void setRawId(long rid) {
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		 // Any picker change sets the flag that deflateFromView checks before copying the date
		 // back.
		 dirty=true;
	}

    /**
     * Positions in these arrays are the `which` index used by doOnClick, so reordering changes
     * which action runs.
     */
    private final static int[] setupMenuEdit = {R.string.addField
                                               ,R.string.renameField
                                               ,R.string.deleteField
                                               ,R.string.copyDate
                                               };
    private final static int[] setupMenuView = {R.string.copyDate
                                               };

    @Override
	public int[] getSetupMenuItems() {
    	return isEdit() ? setupMenuEdit : setupMenuView;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(datePicker.getContext() instanceof ControlActivity) {
			doOnClick((ControlActivity)(datePicker.getContext()), which);
		}
	}

	@Override
    public boolean doOnClick(ControlActivity ctx, int which) {
    	boolean res = true;
    	// `which` is a position in the array from getSetupMenuItems, so the edit mode must not
    	// change between showing the menu and this call.
    	switch(getSetupMenuItems()[which]) {
	    	case R.string.copyDate:
	    		if(isEmpty() == false && Me.getMe().getClipboard() != null) {
    				String str = getValue().toString();
	    			Me.getMe().getClipboard().setText(str);
	    		}
	    		break;
	    		
	    	default:
	    		res = super.doOnClick(ctx, which);
	    		break;
    	}
    	return res;
    }

	@Override
    public boolean doOnContextItemSelected(ControlActivity ctx, MenuItem menuItem) {
    	boolean res = true;

    	switch(menuItem.getItemId()) {
	    	// It reads the picker rather than value, so unsaved edits are copied.
	    	// SimpleDateFormat() uses the locale's default pattern, not FORMAT.
	    	case MenuCopyDate:
	    		if(Me.getMe().getClipboard() != null) {
    				Calendar _value = Calendar.getInstance();
    		        _value.set(Calendar.YEAR, this.datePicker.getYear());
    		        _value.set(Calendar.MONTH, this.datePicker.getMonth());
    		        _value.set(Calendar.DAY_OF_MONTH, this.datePicker.getDayOfMonth());
    		        
	    			Me.getMe().getClipboard().setText((new SimpleDateFormat()).format(_value.getTime()));
	    		}
	    		break;

	    	default:
	    		res = super.doOnContextItemSelected(ctx, menuItem);
	    		break;
    	}
    	return res;
    }

	@Override
	public void doOnCreateContextMenu(ContextMenu menu) {
        if(isEmpty() == false && Me.getMe().getClipboard() != null) {
            // Shown only when a stored date exists and a clipboard is present.
            menu.add(0, MenuCopyDate, 0, R.string.copyDate);
        }
    	super.doOnCreateContextMenu(menu);
	}

}
