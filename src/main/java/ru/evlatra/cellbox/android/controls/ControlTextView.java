/*
 * A SimpleTextView that remembers the Field it displays. When parceled, it writes its description
 * string id and then itself as a Serializable.
 */
package ru.evlatra.cellbox.android.controls;

import android.content.Context;
import android.os.Parcel;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.storage.Field;

/**
 * The SimpleTextView that shows a field; a long press reaches the field's context menu.
 */
public class ControlTextView extends SimpleTextView implements ControlField {
	private static final long serialVersionUID = 0L;
	private Field field;

	public ControlTextView(Field field, ControlActivity context) {
		super(context);
		// Only this constructor registers the activity for long presses.
		setOnLongClickListener(context);
		this.field = field;
	}

	/**
	 * Built from a plain Context, this view gets no long-click listener, so a long press does not
	 * reach the field's menu.
	 */
	public ControlTextView(Field field, Context context) {
		super(context);
		this.field = field;
	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public int getDescription() {
		return R.string.controlTextView;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The int id precedes the serialized view; a reader must take them in this order.
		dest.writeInt(getDescription());
		dest.writeSerializable(this);
	}
}
