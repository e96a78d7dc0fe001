/*
 * Describes a file attached to a record: its URI string is the field value, and a raw data id, a
 * size and a timestamp are kept alongside it. The XML export writes those three numbers as
 * attributes and the encoded URI in the body. The structure export writes only the field
 * description, and the CSV export writes nothing. No export writes the File reference.
 */
package ru.evlatra.cellbox.data;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class FieldDataFile extends FieldData{
	
	//ID of the raw file data, -1 if not set
	private long rawId;
	//timestamp of the file
	private long timeStamp;
	//size of the file
	private long size;
	//containing Uri of the file
	private String fileUri = null;
	
	//local file, not serialized
	private transient File file;

	
	/**
	 * The parameters arrive in the order rawId, size, timeStamp, which differs from the field
	 * order, so callers must pass the size before the timestamp.
	 */
	public FieldDataFile(String key, String name, String hint, long rawId, long size, long timeStamp){
		super(key, name, hint);
		this.rawId = rawId;
		this.timeStamp = timeStamp;
		this.size = size;
	}
	
	/**
	 * A new field has no raw data (-1), a size of zero and its creation time in milliseconds as
	 * the timestamp.
	 */
	public FieldDataFile(String key, String name, String hint){
		super(key, name, hint);
		this.rawId = -1;
		this.timeStamp = System.currentTimeMillis();
		this.size = 0;
	}
	
	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// raw, size and timestamp are appended as plain numbers, so -1 and 0 appear as is for a
		// field that has not been stored yet.
		sb.append("<field")
		.append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
		.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
		.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
		.append(" type=\"").append("file").append('"')
		.append(" raw=\"").append(rawId).append('"')
		.append(" size=\"").append(size).append('"')
		.append(" timestamp=\"").append(timeStamp).append('"')
		.append(">")
		;
		
		// The body stays empty while no URI is set.
		if(fileUri != null){
			sb.append(DataParser.stringToBase64(fileUri.toString()));
		}
		
		sb.append("</field>\n");
		
		writer.append(sb.toString());
		return writer;
	}

	/**
	 * Writes nothing and returns the writer as it is, so a file field adds no text to the CSV
	 * output.
	 */
	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {
		
		// files are not exported to CSV
		
		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The structure form leaves out raw, size and timestamp, because these belong to a stored
		// file and not to the field layout.
		sb.append("<field")
		.append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
		.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
		.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
		.append(" type=\"").append("file").append('"')
		.append("/>\n");
		
		writer.append(sb.toString());
		return writer;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness depends only on the URI, so a field with a rawId or size set but no URI still
		// counts as empty.
		boolean isEmpty = true;
		if(fileUri != null){
			isEmpty = false;
		}
		return isEmpty;
	}

	@Override
	public String getValue() {
		return fileUri;
	}

	@Override
	public void setValue(String value) {
		// The value is stored as given; passing null makes the field empty again.
		this.fileUri = value;
	}

	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * This reference is transient, and none of the export methods writes it.
	 */
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	

}
