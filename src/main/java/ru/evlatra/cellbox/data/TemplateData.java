/*
 * A template keeps its key apart from its name field, whose key and label are both NAME. Writing
 * emits the header, the opening template element, the icon if set, then each field's bodiless
 * structure in list order and the closing tag. Field values are never written, so the output
 * describes only the layout a new record starts with.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A template: a key, a name, an optional icon and the fields a new record starts with.
 */
public class TemplateData extends IndexElementData {

	private String key;
	private ArrayList<FieldData> fields = new ArrayList<FieldData>();

	public TemplateData(String key, String name) {
		this.key = key;
		nameField = new FieldDataName(NAME, NAME, null);
		// A null name falls back to the key, e.g. ("bank", null) is named "bank".
		nameField.setValue(name == null ? key : name);
	}

	/**
	 * The first template whose key equals key exactly, or null.
	 */
	public static TemplateData getTemplateByKey(ArrayList<TemplateData> templates, String key) {
		// A null key returns null without scanning. Matching is case-sensitive, and among
		// duplicate keys the earliest in list order wins.
		if (key != null) {
			for (TemplateData template : templates) {
				if (key.equals(template.getKey())) {
					return template;
				}
			}
		}
		return null;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it appear in the next
	 * inflateToXML.
	 */
	public ArrayList<FieldData> getFields() {
		return fields;
	}

	public boolean addFieldData(FieldData field) {
		return fields.add(field);
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		writer.append(DataParser.HEADER);
		writer.append(DataParser.TEMPLATE_OPEN).append(DataParser.KEY_EQUAL).append(DataParser.escapeAttribute(key))
				.append(DataParser.QUOTE).append(DataParser.NAME_EQUAL).append(DataParser.escapeAttribute(getName()))
				.append(DataParser.QUOTE).append(DataParser.CLOSE_TAG).append(DataParser.CR);
		if (indexIcon != null) {
			indexIcon.inflateToXML(writer);
		}
		for (FieldData field : fields) {
			// Uses the structure writer so values are left out of the template.
			field.inflateStructureToXML(writer);
		}
		writer.append(DataParser.TEMPLATE_CLOSE);
		return writer;
	}

}
