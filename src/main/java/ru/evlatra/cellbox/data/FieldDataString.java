/*
 * A plain text field whose value is never null, written in three forms: an XML field element with
 * its value Base64-encoded by DataParser.stringToBase64, a bodiless structure element, or a CSV
 * row. The type given at construction goes into both the type attribute and the last CSV column,
 * so a subclass can reuse all the writing under another tag.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

/**
 * A plain text field. The value is never null: it starts as "" and null is stored as "".
 */
public class FieldDataString extends FieldData {

	private String value = "";
	// the type attribute and CSV tag written for this field
	private final String type;

	public FieldDataString() {
		super();
		this.type = DataParser.STRING;
	}

	public FieldDataString(String key, String name, String hint) {
		this(key, name, hint, DataParser.STRING);
	}

	/**
	 * Package-private so subclasses such as FieldDataURL can choose the type tag while sharing the
	 * writers.
	 */
	FieldDataString(String key, String name, String hint, String type) {
		super(key, name, hint);
		this.type = type;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	@Override
	public boolean isEmpty() {
		// Empty means zero length; setValue turns null into "", so a cleared field reads as empty.
		return value == null || value.length() == 0;
	}

	/**
	 * The shared opening tag, left unclosed so each writer ends it with a body or with "/>".
	 */
	private StringBuilder openField() {
		return new StringBuilder("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append(type).append('"');
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		return writer.append(openField().append(">").append(DataParser.stringToBase64(value))
				.append("</field>\n").toString());
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		return writer.append(openField().append("/>\n").toString());
	}

	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer) throws IOException {
		// Name, value, footer and type, each separated by header; e.g. name "Site", value "x",
		// header ";" and footer "f" give "Site;x;f;" followed by the type. The value is written as
		// is, and no line end is added.
		return writer.append(getName() + header + value + header + footer + header + type);
	}

}
