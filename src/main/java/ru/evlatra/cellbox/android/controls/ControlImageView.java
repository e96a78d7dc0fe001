/*
 * An ImageView that remembers the Field it displays and hands its long presses to the owning
 * activity. When parceled, it writes its description string id followed by itself as a
 * Serializable.
 */
package ru.evlatra.cellbox.android.controls;

import android.os.Parcel;
import android.widget.ImageView;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.storage.Field;

/**
 * The ImageView that shows a field; a long press reaches the field's context menu.
 */
public class ControlImageView extends ImageView implements ControlField {
	private static final long serialVersionUID = 0L;
	private Field field;

	public ControlImageView(Field field, ControlActivity context) {
		super(context);
		// The activity is the long-click listener, so it can reach the pressed view's field
		// through getField.
		setOnLongClickListener(context);
		this.field = field;
	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public int getDescription() {
		return R.string.controlImageView;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The description id goes ahead of the serialized view, so a reader must take them in this
		// order.
		dest.writeInt(getDescription());
		dest.writeSerializable(this);
	}
}
