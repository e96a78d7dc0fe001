/*
 * DatePicker tied to a storage Field, with a text size that all instances share and that is pushed
 * down to the text views inside the picker. It parcels itself as its description id followed by
 * itself as a Serializable. CREATOR reads that id back to choose which control class to cast the
 * object to.
 */
package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.storage.Field;

public class ControlDatePicker extends DatePicker implements ControlField, Adjustable{
	private static final long serialVersionUID = 0L;
	/**
	 * Static, so setGlobalSize, or setSize on any picker, changes the size that every picker
	 * reports.
	 */
	private static float textSize = DEFAULT_TEXT_SIZE;
	private Field field;

	public ControlDatePicker(Field field, ControlActivity context) {
		super(context);
		// Only this constructor routes long clicks to the activity, whose onLongClick returns
		// false.
		setOnLongClickListener(context);
		this.field = field;
	}

	public ControlDatePicker(Field field, Context context, AttributeSet attrs) {
		super(context, attrs);
		this.field = field;
	}
	public ControlDatePicker(Field field, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.field = field;
	}
	public ControlDatePicker(Field field, Context context) {
		super(context);
		this.field = field;
	}
	@Override
	public Field getField(){
		return field;
	}
	public static void setGlobalSize(float size){
		textSize = size;
	}
	/**
	 * Walks the child tree depth-first, setting the size on each text view it finds; only views
	 * present at call time are changed.
	 */
	private void setSize(float size, ViewGroup vg){
		int cnt = vg.getChildCount();
		for(int i=0; i<cnt; i++){
			View v = vg.getChildAt(i);
			if(v instanceof EditText){
				EditText txt = (EditText)v;
				txt.setTextSize(size);
			}else if(v instanceof TextView){
				TextView txt = (TextView)v;
				txt.setTextSize(size);
			}else if(v instanceof Button){
				Button txt = (Button)v;
				txt.setTextSize(size);
			}else if(v instanceof ViewGroup){
				setSize(size, (ViewGroup) v);
			}
		}
	}
	@Override
	public void setSize(float size){
		textSize = size;
		// The text views inside the picker take the size, then the picker redraws.
		setSize(size, this);
		invalidate();
	}
	@Override
	public float getSize(){
		return textSize;
	}
	@Override
	public int getDescription() {
		return R.string.controlDatePicker;
	}
	@Override
	public int describeContents() {
		// No file descriptors; writeToParcel writes the description string id as the type tag.
		return 0;
    }
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // The tag goes first so CREATOR can pick the cast before reading the object.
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
	            // Reads in the order writeToParcel wrote: the int tag, then the Serializable.
	            int t = in.readInt();
	            Serializable s = in.readSerializable();
	            ControlField cf = null;
	            // A tag outside the four known description ids leaves the result null; a tag that
	            // does not match the object's class throws ClassCastException.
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
