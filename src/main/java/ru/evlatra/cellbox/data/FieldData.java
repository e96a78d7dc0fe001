/*
 * Abstract base for one typed field of a template or record: it stores key, name and hint plus two
 * flags, while subclasses own the value, its emptiness test and the XML and CSV output. DataParser
 * creates subclasses by type attribute and then passes decoded text to setValue.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public abstract class FieldData {

	private String key;
	private String name;
	private String hint;
	/**
	 * The dirty and edit flags start false and are only stored here.
	 */
	private boolean dirty;
	private boolean edit;

	public FieldData() {
		hint = null;
		name = null;
		key = null;
		edit = false;
		dirty = false;
	}

	public FieldData(String key, String name, String hint) {
		this.key = key;
		this.name = name;
		this.hint = hint;
		edit = false;
		dirty = false;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public abstract String getValue();

	public abstract void setValue(String value);

	public abstract Writer inflateToXML(Writer w) throws IOException;

	public abstract Writer inflateStructureToXML(Writer w) throws IOException;

	public abstract boolean isEmpty();

	/**
	 * No delimiter is passed; the caller, as BulkData does, appends it after each field.
	 */
	public abstract Writer inflateToCSV(Writer w, String openChar,
			String closeChar) throws IOException;

}
