/*
 * Holds a single text value and binds it to an edit box in a two-row table layout. inflateToView
 * creates the box, and enableEditing, the copy actions and deflateFromView then work on it;
 * deflateFromView pulls edited text back into value and sets dirty when it differs. The value is
 * parceled after the Field state, exported as base64 XML or CSV, and matched by substring search.
 * Setup dialog positions index getSetupMenuItems, which subclasses override, so each position
 * resolves against the runtime class's array.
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

public class FieldString extends Field {
	private final int setupMenuEdit[] = new int[]{R.string.addField,R.string.renameField,R.string.deleteField,R.string.copyText};
	/**
	 * In view mode only copying is offered.
	 */
	private final int setupMenuView[] = new int[]{R.string.copyText};
	
	/**
	 * Kept non-null by the String constructor and setValue; only the Parcel read can leave it
	 * null, a case isEmpty and the XML export allow for.
	 */
	protected String value;
	/**
	 * Created by inflateToView; null before that.
	 */
	protected ControlEditText editText;

	protected FieldString(Parcel input){
		super(input);
		
		// Read after the Field state, matching the order writeToParcel uses.
		this.value = input.readString();
	}
	
	public FieldString(String key,String name,String hint) {
		super(key,name,hint);

		value = new String();
	}

	@Override
	public int describeContents() {
		return R.string.fieldString;
	}

	@Override
	public void writeToParcel(Parcel out,int flags){
		super.writeToParcel(out,flags);
		
		out.writeString(value);
	}

	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public void setValue(Activity activity,Object value) {
		// Null becomes an empty string, and any other object is stored through toString; for
		// example, Integer 42 becomes "42".
		if(value==null) {
			this.value = new String();
		} else {
			this.value = value.toString();
		}
	}

	@Override
	public boolean isDirty() {
		// Returns the Field flag, which deflateFromView sets here and subclasses set in their
		// toggles.
		return dirty;
	}

	@Override
	public void enableEditing() {
		if(isEdit()) {
			// Edit mode gets a text keyboard with sentence capitals and no suggestions; view mode
			// uses TYPE_NULL together with enableEditing(false).
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			editText.setInputType(InputType.TYPE_NULL);
		}
		editText.enableEditing(isEdit());
	}
	
	@Override
	public boolean isEmpty() {
		return value==null || value.length()==0;
	}

	@Override
	public boolean search(SearchClause clause) {
		// Substring match against the clause text; case-insensitive mode lowercases both sides. An
		// empty clause text matches every field, since indexOf of an empty string is 0.
		String source=getValue().toString();
		if(!clause.isCaseSensitive()){
			return source.toLowerCase().indexOf(clause.toString().toLowerCase())>=0;
		}
		return source.indexOf(clause.toString())>=0;
	}


	@Override
	public String toString() {
		return "FieldString key="+key+", name="+getName()+", value="+value;
	}

	@Override
	public View inflateToView(final ControlActivity activity,ViewGroup rootWidget) {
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
    	editText.setHorizontallyScrolling(true);
		valueRow.addView(editText,fieldParams);

		setupButton = createSetupButton(activity);

		valueRow.addView(setupButton,buttonParams);
		rootWidget.addView(valueRow, rowParams);

		enableEditing();

		activity.registerForContextMenu(editText);

		// Returns the edit box itself, which getView also returns.
		return editText;
	}

	@Override
	public View getView(){
		return editText;
	}

	@Override
	public void deflateFromView(ControlActivity activity) {
		if(editText!=null){
			// In view mode the box is not read, so value keeps its old value and dirty does not
			// change.
			String oldValue=value;
			if(isEdit()) setValue(activity,editText.getText().toString());
			
			// Only a clean field is rechecked, so a dirty field stays dirty here. Example: old
			// "abc" and box "abd" give a nonzero compareTo, so dirty becomes true; the null
			// branches cover a null old value from the parcel.
			if(dirty==false){
				if(oldValue==null && value==null){
					dirty = false;
				} else if(oldValue==null || this.value==null){
					dirty = true;
				} else {
					if(value.compareTo(oldValue)==0){
						dirty = false;
					} else {
						dirty = true;
					}
				}
			}
		}
	}
	
	@Override
	public Field clone(Activity activity) {
		// Copies the raw hint field, not getHint, so an unset hint stays unset in the clone.
		FieldString newField = new FieldString(key,getName(),hint);
		newField.setValue(activity,value);
		
		return newField;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		line.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
		line.append(" type=\"").append("string").append('"');
		line.append(">");
		// A null value gives an empty element body.
		if(value!=null){
			line.append(ParseUtils.stringToBase64(value));
		}
		line.append("</field>\n");
		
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
		
		line.append("string");
		return writer.append(line.toString());
	}

	
	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder line = new StringBuilder("<field");
		line.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"');
		line.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('"');
		line.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('"');
		line.append(" type=\"").append("string").append('"');
		line.append("/>\n");
		
		return writer.append(line.toString());
	}


	@Override
	public long getRawId() {
		return -1;
	}
	
	@Override
	public void setRawId(long rawId) {
	}


    @Override
    public int[] getSetupMenuItems() {
    	return isEdit()?setupMenuEdit:setupMenuView;
    }

    public void onClick(DialogInterface dialog,int which){
        // Dialogs whose box context is not a ControlActivity are ignored silently.
        if(!(editText.getContext() instanceof ControlActivity)) return;

        ControlActivity activity=(ControlActivity)editText.getContext();
        doOnClick(activity,which);
    }

	@Override
	public boolean doOnClick(ControlActivity activity, int which) {
		boolean result = false;
		// getSetupMenuItems is virtual, so the index is resolved against the runtime class's
		// array, which lets subclasses forward their own positions here.
		switch(getSetupMenuItems()[which]){
    	case R.string.copyText:
    		if(Me.getMe().getClipboard()!=null){
    			// Copies the box text in both modes and reports the item handled even when there
    			// is no clipboard.
    			Me.getMe().getClipboard().setText(editText.getText());
    		}
    		result = true;			
    		break;			

		default:
			result = super.doOnClick(activity, which);
			
		}
		return result;
	}

	
	@Override
	public void doOnCreateContextMenu(ContextMenu menu) {
		if(Me.getMe().getClipboard()!=null){
			// Copy is offered only with a clipboard present and non-empty box text.
			if(editText.getText().toString().length()>0) {
				menu.add(0, MenuCopyText, 0, R.string.copyText);
			}
		}
		super.doOnCreateContextMenu(menu);
	}

	@Override
	public boolean doOnContextItemSelected(ControlActivity activity,MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MenuCopyText:
			if(Me.getMe().getClipboard()!=null){
				// Edit mode copies the box text, which may not be stored yet; view mode copies the
				// stored value. The result is true only when a clipboard exists.
				if(isEdit()) {
					Me.getMe().getClipboard().setText(editText.getText());
				} else {
					Me.getMe().getClipboard().setText(value);
				}
				result = true;
			}
			break;

		default:
			result = super.doOnContextItemSelected(activity, item);
		}
		return result;
	}
	
}
