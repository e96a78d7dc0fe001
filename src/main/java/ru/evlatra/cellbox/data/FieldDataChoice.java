/*
 * Represents a field whose value is one entry picked from a list of ChoiceData, plus a separate
 * default choice. The selection lives in each choice's selected flag: setValue sets a flag, and
 * getValue, isEmpty and the CSV export scan for the first flagged entry. The XML export first
 * rewrites every flag from the default's name and then writes each choice, so calling it changes
 * what getValue returns afterwards. The structure export writes the choices' layout without
 * touching any flag.
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Field with list of choices
 * 
 * */
public class FieldDataChoice extends FieldData {

	/**
	 * Order matters here: getValue reports a position in this list, and every scan stops at the
	 * first selected entry.
	 */
	private ArrayList<ChoiceData> choices = new ArrayList<ChoiceData>();
	/**
	 * This object need not be one of the entries in choices; inflateToXML compares it with them by
	 * name only.
	 */
	private ChoiceData defaultChoiceData = new ChoiceData();

	public FieldDataChoice(String key, String name, String hint) {
		super(key, name, hint);
	}

	@Override
	public Writer inflateToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("choice")
				.append('"').append(">\n");
		writer.append(sb.toString());
		// store all choices, only the default one is marked as selected
		for (int ii = 0; ii < choices.size(); ii++) {
			ChoiceData cd = choices.get(ii);
			// Every choice's flag is overwritten here whatever was picked before; for example,
			// choices Red and Green with a default named Green leave Red unselected and Green
			// selected.
			if (cd.getName().equals(defaultChoiceData.getName())) {
				cd.setSelected(true);
			} else {
				cd.setSelected(false);
			}
			// The selected flag set just above is part of what each choice writes.
			cd.inflateViewToXML(writer);
		}
		writer.append("</field>\n");
		return writer;
	}

	@Override
	public Writer inflateToCSV(Writer writer, String header, String footer)
			throws IOException {
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.getName()).append(header);
		// store the first selected choice
		for (int ii = 0; ii < choices.size(); ii++) {
			ChoiceData cd = choices.get(ii);
			// If no choice is selected, the value column stays empty.
			if (cd.isSelected() == true) {
				sb.append(cd.getName());
				break;
			}
		}
		// The header string separates the columns, so with header ";" and an empty footer, a field
		// Color with Green selected gives "Color;Green;;choice".
		sb.append(header).append(footer).append(header)
				.append("choice");
		writer.append(sb.toString());
		
		return writer;
	}

	@Override
	public Writer inflateStructureToXML(Writer writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<field").append(" key=\"").append(DataParser.escapeAttribute(getKey())).append('"')
				.append(" name=\"").append(DataParser.escapeAttribute(getName())).append('"')
				.append(" hint=\"").append(DataParser.escapeAttribute(getHint())).append('"')
				.append(" type=\"").append("choice")
				.append('"').append(">\n");
		writer.append(sb.toString());
		// store all choices
		for (ChoiceData cd : choices) {
			cd.inflateStructureToXML(writer);
		}
		writer.append("</field>\n");
		return writer;
	}

	@Override
	public String getValue() {
		for (int ii = 0; ii < choices.size(); ii++) {
			ChoiceData cd = choices.get(ii);
			if (cd.isSelected() == true) {
				// The result is the position, not the name: when the second choice is selected,
				// this returns "1".
				return new Integer(ii).toString();
			}
		}

		// "-1" means that no choice is selected.
		return new Integer(-1).toString();
	}

	@Override
	public void setValue(String value) {

		boolean isSet = false;
		
		// First try to match by name of choices
		for (int ii = 0; ii < choices.size(); ii++) {
			ChoiceData cd = choices.get(ii);
			// Names are compared ignoring case and are tried before keys, so if the input equals
			// one choice's name and another choice's key, the choice with the matching name is
			// selected.
			if (cd.getName().equalsIgnoreCase(value) == true) {
				cd.setSelected(true);
				isSet = true;
				break;
			} 
		} 
		
		// Then try to match by keys of choices
		if(isSet == false){
			for (int ii = 0; ii < choices.size(); ii++) {
				ChoiceData cd = choices.get(ii);
				if (cd.getKey().equalsIgnoreCase(value) == true) {
					cd.setSelected(true);
					isSet = true; 
					break;
				} 
			}
			
			if(isSet == false) {
				// Neither a name nor a key matched, so the default object is flagged; isEmpty sees
				// this only if that same object is also in choices.
				defaultChoiceData.setSelected(true);
			}
		}
	}

	@Override
	public boolean isEmpty() {
		boolean isSet = false;

		for (int ii = 0; ii < choices.size(); ii++) {
			ChoiceData cd = choices.get(ii);
			if (cd.isSelected() == true) {
				isSet = true;
				break;
			}
		}

		// A field with no choices, or with none flagged, counts as empty.
		return !isSet;
	}

	public ArrayList<ChoiceData> getChoices() {
		return choices;
	}

	public void setChoices(ArrayList<ChoiceData> choices) {
		// This replaces the list object itself, so later addChoiceData calls add to the caller's
		// list.
		this.choices = choices;
	}

	public ChoiceData getDefaultChoiceData() {
		return defaultChoiceData;
	}

	public void setDefaultChoiceData(ChoiceData defaultChoiceData) {
		this.defaultChoiceData = defaultChoiceData;
	}

	public boolean addChoiceData(ChoiceData choiceData) {
		return choices.add(choiceData);
	}

}
