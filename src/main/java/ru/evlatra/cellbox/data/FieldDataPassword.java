/*
 * A password field built on FieldDataString with an extra hidden flag. Unlike the other field
 * types here, both of its XML forms leave out the hint attribute, and only the value form writes
 * the hidden flag.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class FieldDataPassword extends FieldDataString {

	/**
	 * Written into the XML attribute as "true" or "false"; the structure form does not include it.
	 */
	private boolean hidden;

	public FieldDataPassword(String key, String name, String hint, boolean hidden) {
		super(key, name, hint);
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The attribute order is key, name, type, hidden, with no hint attribute, followed by the
		// value passed through DataParser.stringToBase64.
		sb.append("<field")
		.append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
		.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
		.append(" type=\"").append("password").append('"')
		.append(" hidden=\"").append(hidden).append('"')
		.append(">")
		.append(DataParser.stringToBase64(getValue()))
		.append("</field>\n");
		
		writer.append(sb.toString());
		return writer;
	}
	
	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {
		
		StringBuilder sb = new StringBuilder();
		// The CSV column holds the value as getValue returns it, whatever the hidden flag is set
		// to.
		sb.append(getName()).append(header);
		sb.append(getValue()).append(header);
		sb.append(footer).append(header);
		sb.append("password");
		writer.append(sb.toString());
		
		return writer;
	}
	
	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Only key, name and type are written, so a structure read back from this form carries
		// neither the hint nor the hidden flag.
		sb.append("<field")
		.append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
		.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
		.append(" type=\"").append("password").append('"')
		.append("/>\n");
		
		writer.append(sb.toString());
		return writer;
	}
}
