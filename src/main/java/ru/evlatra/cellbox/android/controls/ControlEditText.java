/*
 * Text field tied to a storage Field that can be switched between editable and read-only through
 * input filters. It parcels itself the same way ControlDatePicker does: the description id, then
 * itself as a Serializable.
 */
package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import java.io.Serializable;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.storage.Field;

public class ControlEditText extends SimpleEditText implements ControlField{
	private static final long serialVersionUID = 0L;
	private Field field;
	public ControlEditText(Field field, ControlActivity context) {
		super(context);
		// Only this constructor routes long clicks to the activity.
		setOnLongClickListener(context);
		this.field = field;
	}
	public ControlEditText(Field field, Context context, AttributeSet attrs) {
		super(context, attrs);
		this.field = field;
	}
	public ControlEditText(Field field, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.field = field;
	}
	public ControlEditText(Field field, Context context) {
		super(context);
		this.field = field;
	}
	@Override
	public Field getField(){
		return field;
	}
	/**
	 * Either branch replaces all current filters: false installs a filter that blocks edits, and
	 * true allows editing up to 255 characters.
	 */
	public void enableEditing(boolean e){
		if(!e){
			InputFilter f = new InputFilter() {
			    public CharSequence filter(CharSequence source, int start, int end, 
			                               Spanned dest, int dstart, int dend) {
			        // Insertions return "" and are dropped. A deletion has an empty source, so the
			        // deleted span of dest is returned and put back. Typing "a" inserts nothing;
			        // deleting positions 2 to 4 restores those two characters.
			        return source.length() < 1 ? dest.subSequence(dstart, dend) : ""; // in case you filtering the edittext
			    }
			};
			setFilters(new InputFilter[]{ f });
		}else{
			setFilters(new InputFilter[]{ new InputFilter.LengthFilter(255) });
		}
	}
	@Override
	public int getDescription() {
		return R.string.controlEditText;
	}
	@Override
	public int describeContents() {
		return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getDescription());
        dest.writeSerializable(this);
    }
    /**
     * Creator required for class implementing the parcelable interface.
     */
    public static final Parcelable.Creator<ControlField> CREATOR = 
		new Parcelable.Creator<ControlField>() {
        	@Override
	        public ControlField createFromParcel(Parcel in) {
	            int t = in.readInt();
	            Serializable s = in.readSerializable();
	            ControlField cf = null;
	            // Same tag switch as ControlDatePicker.CREATOR: unknown tags give null, and a
	            // mismatched class throws ClassCastException.
	            switch(t){
	            case R.string.controlTextView:
	            	cf = (ControlTextView)s;
	                break;
	            case R.string.controlEditText:
	            	cf = (ControlEditText)s;
	                break;
	            case R.string.controlDatePicker:
	            	cf = (ControlDatePicker)s;
	               	break;
	            case R.string.controlImageView:
	            	cf = (ControlImageView)s;
	            	break;
	            }
	            return cf;
	        }
	        @Override
	        public ControlField[] newArray(int size) {
	            return new ControlField[size];
	        }
    };
}
