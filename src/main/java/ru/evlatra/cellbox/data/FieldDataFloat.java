/*
 * Holds an optional decimal number as a Double. Text is read in with Double.parseDouble and
 * written out with Double.toString for both the XML and CSV exports.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class FieldDataFloat extends FieldData {

	/**
	 * Null means unset; getValue then returns "" and the XML body stays empty.
	 */
	private Double value = null;

	public FieldDataFloat(String key, String name, String hint) {
		super(key, name, hint);
	}

	public FieldDataFloat(String key, String name, String hint, double value) {
		super(key, name, hint);
		this.value = value;
	}

	@Override
	public String getValue() {
		if (value == null) {
			return "";
		}
		// Uses Double.toString formatting: 2.5 gives "2.5" and 3 gives "3.0".
		return value.toString();
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public void setValue(String value) {
		// Any failure, including null input or text such as "abc", is caught and leaves the
		// current value in place, so this method cannot clear the field.
		try {
			Double dValue = Double.parseDouble(value);
			this.value = dValue;
		} catch (Exception e) {

		}
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"")
				.append("float").append('"').append(">");

		if (value != null) {
			// The body is the same text that getValue returns, passed through
			// DataParser.stringToBase64.
			sb.append(DataParser.stringToBase64(value.toString()));
		}

		sb.append("</field>\n");

		writer.append(sb.toString());
		return writer;
	}

	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {

		StringBuilder sb = new StringBuilder();
		// The columns are name, value, footer and the type "float", separated by the header
		// string; an unset value leaves its column empty.
		sb.append(getName()).append(header).append(getValue()).append(header)
				.append(footer).append(header)
				.append("float");
		writer.append(sb.toString());
		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("float")
				.append('"').append("/>\n");
		writer.append(sb.toString());
		return writer;
	}

	@Override
	public boolean isEmpty() {
		boolean isEmpty = true;
		// Only a parsed or directly set number makes the field non-empty.
		if (value != null) {
			isEmpty = false;
		}
		return isEmpty;
	}

}
