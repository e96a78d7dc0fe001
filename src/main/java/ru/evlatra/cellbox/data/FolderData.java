/*
 * A folder index entry whose name lives in a FieldDataName keyed by the folder key. The id and
 * parent id are held only in memory. Writing emits the header and one folder element with escaped
 * key and name attributes; neither id is written.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

/**
 * A folder: key and name are written to XML; id and parent are kept by the caller.
 */
public class FolderData extends IndexElementData {

	public static final long ROOT_FOLDER = 0;

	private long parentId;

	public FolderData(String key, String name, long parentId, long id) {
		nameField = new FieldDataName(key, name, null);
		// The name is also the field's value, which is what getName reads.
		nameField.setValue(name);
		this.parentId = parentId;
		this.id = id;
	}

	public String getKey() {
		return nameField.getKey();
	}

	public long getParentId() {
		return parentId;
	}

	/**
	 * Root means a parent of -1, not ROOT_FOLDER (0), so a folder made with parent 0 is not root.
	 */
	public boolean isRoot() {
		return parentId == -1;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		writer.append(DataParser.HEADER);
		writer.append(DataParser.FOLDER_OPEN).append(DataParser.KEY_EQUAL).append(DataParser.escapeAttribute(getKey()))
				.append(DataParser.QUOTE).append(DataParser.NAME_EQUAL).append(DataParser.escapeAttribute(getName()))
				.append(DataParser.QUOTE).append(DataParser.FINAL_CLOSE_TAG);
		writer.append(DataParser.CR);
		return writer;
	}

}
