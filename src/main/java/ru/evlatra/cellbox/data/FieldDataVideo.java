package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

/**
 * A video field whose value is a URI string; the raw id travels as an XML attribute.
 */
public class FieldDataVideo extends FieldData {

	// ID of the raw video data, -1 if not set
	private long rawId;
	// containing Uri of the video, null if none
	private String videoUri = null;

	public FieldDataVideo(String key, String name, String hint, long rawId) {
		super(key, name, hint);
		this.rawId = rawId;
	}

	private StringBuilder openField() {
		return new StringBuilder("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("video").append('"');
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = openField().append(" raw=\"").append(rawId).append('"').append(">");
		if (videoUri != null) {
			sb.append(DataParser.stringToBase64(videoUri));
		}
		return writer.append(sb.append("</field>\n").toString());
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		return writer.append(openField().append("/>\n").toString());
	}

	/**
	 * Videos are not exported to CSV.
	 */
	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer) throws IOException {
		return writer;
	}

	@Override
	public boolean isEmpty() {
		return videoUri == null;
	}

	@Override
	public String getValue() {
		return videoUri;
	}

	@Override
	public void setValue(String value) {
		this.videoUri = value;
	}

	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

}
