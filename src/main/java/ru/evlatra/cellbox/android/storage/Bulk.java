package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.Constants;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;

/**
 * A record built from a template's fields. Fields listed in fieldsToDelete stay in fields until
 * the record is saved, but are no longer shown or exported.
 */
public class Bulk extends IndexElement {

	private String key;
	private ArrayList<Field> fields;
	private ArrayList<Field> fieldsToDelete = new ArrayList<Field>();

	/**
	 * A record read from storage; template is null when its key is unknown.
	 */
	public Bulk(ArrayList<Field> fields, long id, Template template) {
		this.fields = fields;
		this.id = id;
		this.key = template == null ? null : template.getKey();
		this.indexIcon = template == null ? new IndexIcon(R.drawable.icon) : template.getIndexIcon();
		defineNameField();
	}

	/**
	 * A new record named name, with copies of the template's fields.
	 */
	public Bulk(Activity activity, String name, Template template) {
		this.fields = new ArrayList<Field>();
		if (template != null) {
			this.key = template.getKey();
			this.indexIcon = template.getIndexIcon();
			for (Field field : template.getFields()) {
				fields.add(field.clone(activity));
			}
		}
		defineNameField();
		nameField.setValue(activity, name);
		this.id = -1L;
	}

	protected Bulk(Parcel in) {
		super(in);
		key = in.readString();
		int size = in.readInt();
		fields = new ArrayList<Field>(size);
		for (int i = 0; i < size; i++) {
			fields.add(Field.CREATOR.createFromParcel(in));
		}
		defineNameField();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(key);
		ArrayList<Field> valid = getValidFields();
		dest.writeInt(valid.size());
		for (Field field : valid) {
			field.writeToParcel(dest, flags);
		}
	}

	/**
	 * The name field is the first FieldName of the record; without one a new one is made but
	 * not added to the fields.
	 */
	private void defineNameField() {
		for (Field field : fields) {
			if (field instanceof FieldName) {
				nameField = (FieldName) field;
				return;
			}
		}
		nameField = new FieldName(NAME, NAME, null);
	}

	@Override
	public int describeContents() {
		return Constants.BULK;
	}

	@Override
	public long getType() {
		return RecordIndex.RECORD_TYPE_BULK;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public ArrayList<Field> getValidFields() {
		ArrayList<Field> valid = new ArrayList<Field>(fields);
		valid.removeAll(fieldsToDelete);
		return valid;
	}

	@Override
	public RecordIndex save(Storage storage, long folderId) {
		RecordIndex recordIndex = new RecordIndex(storage, id, RecordIndex.RECORD_TYPE_BULK, folderId,
				getBuffer());
		recordIndex.save();
		id = recordIndex.getId();
		fields.removeAll(fieldsToDelete);
		fieldsToDelete.clear();
		// A field whose raws fail to store marks itself dirty again, so a later save tries again.
		for (Field field : fields) {
			if (field.isDirty()) {
				field.clearDirty();
				field.saveRaws(storage);
			}
		}
		return recordIndex;
	}

	@Override
	public boolean delete(Storage storage) {
		storage.deleteRecordIndex(this);
		return true;
	}

	@Override
	public boolean isDirty() {
		for (Field field : fields) {
			if (field.isDirty()) {
				return true;
			}
		}
		return !fieldsToDelete.isEmpty();
	}

	/**
	 * The number of fields that hold the text searched for.
	 */
	@Override
	public int search(SearchClause searchClause) {
		int hits = 0;
		for (Field field : getValidFields()) {
			if (field.search(searchClause)) {
				hits++;
			}
		}
		return hits;
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		writer.append(ParseUtils.HEADER);
		writer.append("<bulk key=\"").append(ParseUtils.escapeAttribute(key)).append("\">\n");
		for (Field field : getValidFields()) {
			field.inflateToXML(writer);
		}
		return writer.append("</bulk>\n");
	}

	/**
	 * A row a non-empty field: name, value, folder and type. Fields that write nothing (images,
	 * files, videos) get no row.
	 */
	@Override
	public Writer inflateToCSV(Writer writer, String delimiter, String lineBreak, String folderPath)
			throws IOException {
		for (Field field : getValidFields()) {
			if (!field.isEmpty()) {
				String row = field.inflateToCSV(new StringWriter(), delimiter, folderPath).toString();
				if (row.length() > 0) {
					writer.append(row).append(lineBreak);
				}
			}
		}
		return writer;
	}

	/**
	 * Every field when editing; only the non-empty ones when viewing.
	 */
	@Override
	public View inflateToView(ControlActivity activity, ViewGroup parent, boolean edit) {
		for (Field field : getValidFields()) {
			field.setEdit(edit);
			if (edit || !field.isEmpty()) {
				field.inflateToView(activity, parent);
			}
		}
		return parent;
	}

	@Override
	public void deflateFromView(ControlActivity activity) {
		for (Field field : getValidFields()) {
			field.deflateFromView(activity);
		}
	}

	/**
	 * Adds field after refField, or at the end when refField is not in this record.
	 */
	@Override
	public Field addField(Field refField, Field field) {
		int at = fields.indexOf(refField);
		fields.add(at < 0 ? fields.size() : at + 1, field);
		return field;
	}

	@Override
	public void deleteField(Field field) {
		fieldsToDelete.add(field);
	}

	/**
	 * Reads what was typed back into the fields, then rebuilds their views.
	 */
	@Override
	public void redraw(ControlActivity activity, boolean edit) {
		deflateFromView(activity);
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.layoutToInflateData);
		parent.removeAllViews();
		inflateToView(activity, parent, edit);
	}

}
