/*
 * Base state for templates, records and folders: an id that stays -1 until set, an optional icon,
 * and the name field that subclasses create. The default writers return the writer untouched, so a
 * subclass writes nothing unless it overrides them.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

/**
 * Common part of templates, records and folders: id, icon and the name field.
 */
public abstract class IndexElementData {

	public static String NAME = "name";

	/**
	 * Package-private so subclasses in this package assign id, icon and nameField directly.
	 */
	long id = -1;
	IndexIconData indexIcon;
	FieldDataName nameField;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public IndexIconData getIndexIconData() {
		return indexIcon;
	}

	public void setIndexIconData(IndexIconData indexIcon) {
		this.indexIcon = indexIcon;
	}

	public FieldDataName getNameField() {
		return nameField;
	}

	public String getName() {
		// With no name field, this returns "" instead of null.
		return nameField == null ? "" : nameField.getValue();
	}

	public Writer inflateToXML(Writer writer) throws IOException {
		return writer;
	}

	public Writer inflateToCSV(Writer writer, String openChar,
			String delimiterChar, String closeChar) throws IOException {
		return writer;
	}

}
