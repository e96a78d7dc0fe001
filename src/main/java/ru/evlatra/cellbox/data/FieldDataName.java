/*
 * A field for a person's or item's name, built on FieldDataString; it inherits the string value
 * and only labels its exports with the type "name".
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class FieldDataName extends FieldDataString {

	public FieldDataName(String key, String name, String hint) {
		super(key, name, hint);
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The value is passed through DataParser.stringToBase64 into the body with no check for
		// emptiness, just as in the other string-based fields.
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("name")
				.append('"').append(">")
				.append(DataParser.stringToBase64(getValue()))
				.append("</field>\n");

		writer.append(sb.toString());
		return writer;
	}

	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {

		StringBuilder sb = new StringBuilder();
		// The columns are name, value, footer and type, separated by the header string.
		sb.append(getName()).append(header);
		sb.append(getValue()).append(header);
		sb.append(footer).append(header);
		sb.append("name");
		writer.append(sb.toString());

		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The structure form writes key, name, hint and type in a self-closing element.
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("name")
				.append('"').append("/>\n");

		writer.append(sb.toString());
		return writer;
	}

}
