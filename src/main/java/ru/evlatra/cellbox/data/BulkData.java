/*
 * Holds one record: typed fields plus the key of the template it follows, written back out as XML
 * or as one delimited line. It is built either from fields that DataParser.parseBulk read or from
 * a template's fields for new input, and in both cases it finds its name field among them.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class BulkData extends IndexElementData {

	String key;
	ArrayList<FieldData> fields;
	ArrayList<FieldData> fieldsToDelete;

	/**
	 * Constructor for Parser
	 * 
	 * @param fields
	 * @param id
	 * @param template
	 */
	public BulkData(ArrayList<FieldData> fields, long id, TemplateData template) {
		// A null template gives a null key and an icon made from an empty key.
		if (template != null) {
			this.key = template.getKey();
			this.indexIcon = template.getIndexIconData();
		} else {
			this.key = null;
			this.indexIcon = new IndexIconData("");
		}
		this.fields = fields;
		fieldsToDelete = new ArrayList<FieldData>();
		nameField = defineNameField();
		this.id = id;
	}

	/**
	 * Constructor for user input
	 * 
	 * @param name
	 * @param template
	 */
	public BulkData(String name, TemplateData template) {
		this.key = template.getKey();
		this.fields = new ArrayList<FieldData>();
		fieldsToDelete = new ArrayList<FieldData>();
		for (FieldData field : template.getFields()) {
			this.fields.add(field);
		}
		this.nameField = defineNameField();
		this.nameField.setValue(name);
		this.indexIcon = template.getIndexIconData();
		this.id = -1;
	}

	/**
	 * Returns the first FieldDataName in fields; otherwise it returns a new one that is not added
	 * to fields, so neither writer outputs it.
	 */
	private FieldDataName defineNameField() {
		for (FieldData field : fields) {
			if (field instanceof FieldDataName) {
				return (FieldDataName) field;
			}
		}
		return new FieldDataName(IndexElementData.NAME,
				IndexElementData.NAME, null);
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		// key is escaped, and a null key is appended as the text "null".
		writer.append(DataParser.HEADER);
		writer.append(DataParser.BULK_OPEN);
		writer.append(DataParser.KEY_EQUAL);
		writer.append(DataParser.escapeAttribute(key));
		writer.append(DataParser.QUOTE);
		writer.append(DataParser.CLOSE_TAG);
		writer.append(DataParser.CR);
		for (FieldData fd : fields) {
			if (!fieldsToDelete.contains(fd)) {
				fd.inflateToXML(writer);
			}
		}
		writer.append(DataParser.BULK_CLOSE);
		return writer;
	}

	@Override
	public Writer inflateToCSV(Writer writer, String openChar,
			String delimiterChar, String closeChar) throws IOException {
		// Fields listed in fieldsToDelete or empty are skipped; the delimiter follows each written
		// field, the last included, so two written fields give field, delimiter, field, delimiter.
		for (FieldData fd : fields) {
			if (!fieldsToDelete.contains(fd) && !fieldsToDelete.contains(fd)
					&& !fd.isEmpty()) {
				fd.inflateToCSV(writer, openChar, closeChar);
				writer.append(delimiterChar);
			}
		}
		return writer;
	}

}
