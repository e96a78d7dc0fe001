/*
 * Holds an optional whole number as a Long, parsed with Long.parseLong and exported as its decimal
 * text in both the XML and CSV forms.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class FieldDataInteger extends FieldData {

	/**
	 * Null means unset; isEmpty and both value exports check for it.
	 */
	private Long value = null;

	public FieldDataInteger(String key, String name, String hint) {
		super(key, name, hint);
	}

	@Override
	public String getValue() {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	@Override
	public void setValue(String value) {
		// Throwable is caught, so a failed parse keeps the previous value, and the field cannot be
		// cleared through this method.
		try {
			// Only plain integer text parses: "42" gives 42, while "4.2", null, or a number
			// greater than Long.MAX_VALUE throws.
			Long iValue = Long.parseLong(value);
			this.value = iValue;
		} catch (Throwable e) {

		}
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"")
				.append("integer").append('"')
				.append(">");
		// The value is encoded only when it is set; otherwise the body stays empty.
		if (value != null) {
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
		// Uses the same column order as the other fields: name, value, footer and type, with the
		// header string between them.
		sb.append(this.getName()).append(header);
		sb.append(getValue()).append(header);
		sb.append(footer).append(header);
		sb.append("integer");
		writer.append(sb.toString());

		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"")
				.append("integer").append('"')
				.append("/>\n");
		writer.append(sb.toString());
		return writer;
	}

	@Override
	public boolean isEmpty() {
		boolean isEmpty = true;
		if (value != null) {
			isEmpty = false;
		}
		return isEmpty;
	}

}
