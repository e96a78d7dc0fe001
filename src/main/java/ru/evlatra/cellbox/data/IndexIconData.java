package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

/**
 * The icon of a template or record: named by its key (an asset path, raw -1), or stored as raw
 * data under a raw id.
 */
public class IndexIconData extends FieldDataImage {

	private String key;

	public IndexIconData(String key) {
		super(key, key, null);
		this.key = key;
	}

	public IndexIconData(long raw) {
		super("icon", "icon", null, raw);
		this.key = "icon";
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		writer.append(DataParser.ICON_OPEN).append(DataParser.KEY_EQUAL).append(DataParser.escapeAttribute(key))
				.append(DataParser.QUOTE).append(DataParser.NAME_EQUAL).append(DataParser.escapeAttribute(getName()))
				.append(DataParser.QUOTE).append(DataParser.RAW_EQUAL)
				.append(String.valueOf(getRawId())).append(DataParser.QUOTE)
				.append(DataParser.FINAL_CLOSE_TAG);
		return writer;
	}

}
