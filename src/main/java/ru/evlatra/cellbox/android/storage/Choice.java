/*
 * One option of a choice field, holding a key, a display name and a selected flag. It can be
 * copied, parceled, and written as a single self-closing XML element. The view form includes the
 * selected attribute and the structure form leaves it out.
 */
package ru.evlatra.cellbox.android.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Writer;

/**
 * One option of a choice field: key, name and whether it is selected. The view XML carries the
 * selected flag; the structure XML leaves it out.
 */
public class Choice implements Parcelable, Cloneable {

	private String key;
	private String name;
	/**
	 * The selected flag.
	 */
	private boolean value;

	public Choice(String key, String name) {
		this(key, name, false);
	}

	public Choice(String key, String name, boolean value) {
		this.key = key;
		this.name = name;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	/**
	 * Only "true", in any case, selects.
	 */
	public void setValue(String value) {
		// Only "true" in any case selects; "yes", "1" or null leave the choice unselected.
		this.value = Boolean.parseBoolean(value);
	}

	@Override
	public Choice clone() {
		// All state is strings and a boolean, so a fresh Choice is a full copy whose flag changes
		// independently.
		return new Choice(key, name, value);
	}

	private Writer inflate(Writer w, boolean withValue) throws IOException {
		// Example: key "a", name "A" and selected give CHOICE_OPEN key="a" name="A"
		// selected="true"/>, with quotes and markup in key or name escaped.
		w.append(ParseUtils.CHOICE_OPEN).append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('"')
				.append(" name=\"").append(ParseUtils.escapeAttribute(name)).append('"');
		if (withValue) {
			// Written as "true" or "false", which setValue(String) reads back correctly.
			w.append(" selected=\"").append(Boolean.toString(value)).append('"');
		}
		return w.append("/>\n");
	}

	public Writer inflateViewToXML(Writer w) throws IOException {
		return inflate(w, true);
	}

	public Writer inflateStructureToXML(Writer w) throws IOException {
		return inflate(w, false);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order key, name, flag must match createFromParcel.
		dest.writeString(key);
		dest.writeString(name);
		dest.writeInt(value ? 1 : 0);
	}

	public static final Parcelable.Creator<Choice> CREATOR = new Parcelable.Creator<Choice>() {
		@Override
		public Choice createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the reads follow the write order; any
			// nonzero int means selected.
			return new Choice(source.readString(), source.readString(), source.readInt() != 0);
		}

		@Override
		public Choice[] newArray(int size) {
			return new Choice[size];
		}
	};

}
