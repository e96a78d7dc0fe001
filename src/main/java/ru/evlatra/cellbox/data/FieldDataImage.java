package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class FieldDataImage extends FieldData {

	// ID of the raw image data, -1 if not set
	private long rawId;
	// containing Uri of the file
	private String imageUri = null;

	/**
	 * Emptiness is held only in this transient flag: set by the constructors from the raw id.
	 * setValue and setRawId never change it; callers must use setEmpty.
	 */
	private transient boolean empty;

	public FieldDataImage(String key, String name, String hint, long rawId) {
		super(key, name, hint);
		this.rawId = rawId;
		empty = rawId == -1;
	}

	public FieldDataImage(String key, String name, String hint) {
		super(key, name, hint);
		this.rawId = -1;
		this.empty = true;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("image")
				.append('"').append(" raw=\"").append(rawId).append('"')
				.append(">");

		// The body stays empty when no URI is set, while raw is always written.
		if (imageUri != null) {
			sb.append(DataParser.stringToBase64(imageUri.toString()));
		}

		sb.append("</field>\n");

		writer.append(sb.toString());
		return writer;
	}

	/**
	 * Nothing is written, so a CSV row has no entry for this field.
	 */
	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {

		// images are not exported to CSV

		return writer;
	}

	/**
	 * The structure form omits raw.
	 */
	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("image")
				.append('"').append("/>\n");

		writer.append(sb.toString());
		return writer;
	}

	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

	@Override
	public String getValue() {
		return imageUri;
	}

	@Override
	public void setValue(String value) {
		this.imageUri = value;
	}

	@Override
	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

}
