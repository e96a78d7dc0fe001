/*
 * Holds an optional calendar date and converts between text in the yyyy-MM-dd pattern and a
 * Calendar. setValue parses text into the calendar and getValue formats it back. The XML and CSV
 * exports both write that formatted text, and the XML export encodes it with
 * DataParser.stringToBase64.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FieldDataDate extends FieldData {

	public final static String FORMAT = "yyyy-MM-dd";

	/**
	 * Null means no date is set; isEmpty and the XML export both test for it.
	 */
	private Calendar value = null;

	public FieldDataDate() {
		super();
	}

	public FieldDataDate(String key, String name, String hint) {
		super(key, name, hint);
	}

	public String getValue() {
		if (value == null) {
			return "";
		}
		// A new formatter is built on each call because SimpleDateFormat keeps internal state and
		// is not meant to be shared between threads.
		return new SimpleDateFormat(FORMAT).format(value.getTime());
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("date")
				.append('"').append(">");
		// An unset date leaves the element body empty instead of writing an encoded empty string.
		if (value != null) {
			sb.append(DataParser.stringToBase64(getValue()));
		}
		sb.append("</field>\n");

		writer.append(sb.toString());
		return writer;
	}

	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {

		StringBuilder sb = new StringBuilder();
		sb.append(getName()).append(header);
		// An unset date gives an empty column because getValue returns "".
		sb.append(getValue()).append(header);
		sb.append(footer).append(header);
		sb.append("date");
		writer.append(sb.toString());

		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The structure form is a self-closing element that describes the field and carries no
		// value.
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("date")
				.append('"').append("/>\n");

		writer.append(sb.toString());
		return writer;
	}

	@Override
	public boolean isEmpty() {
		boolean isEmpty = true;
		if(value != null){
			isEmpty = false;
		}
		return isEmpty;
	}
	
	@Override
	public void setValue(String value) {
		// Null or blank input returns early and keeps any earlier date; it does not clear it.
		if (value == null || value.trim().length() == 0) {
			return;
		}
		try {
			// Text that fails to parse throws ParseException, which is ignored, so the previous
			// value stays.
			Date date = new SimpleDateFormat(FORMAT).parse(value);
			this.value = Calendar.getInstance();
			this.value.setTime(date);
		} catch (ParseException e) {
		}
	}

}
