/*
 * One option of a choice field: a key, a display name and a selected flag, written as a
 * self-closing choice tag either with the flag (record values) or without it (template structure).
 */
package ru.evlatra.cellbox.data;

import java.io.IOException;
import java.io.Writer;

public class ChoiceData {

	private String key;
	private String name;
	private boolean selected;

	public ChoiceData(String key, String name, boolean selected) {
		this.key = key;
		this.name = name;
		this.selected = selected;
	}

	/**
	 * Key and name both default to the same placeholder text, unselected.
	 */
	public ChoiceData() {
		this.name = "Default choice";
		this.key = "Default choice";
		this.selected = false;
	}

	public Writer inflateViewToXML(Writer w) throws IOException {
		StringBuilder result = new StringBuilder();
		result.append(DataParser.CHOICE_OPEN);
		// key and name are escaped, and a null one is written as "null".
		result.append(DataParser.KEY_EQUAL + DataParser.escapeAttribute(key) + DataParser.QUOTE);
		result.append(DataParser.NAME_EQUAL + DataParser.escapeAttribute(name) + DataParser.QUOTE);
		// Output looks like <choice key="k" name="n" selected="true"/> followed by a newline.
		result.append(DataParser.SELECTED_EQUAL + selected + DataParser.QUOTE);
		result.append(DataParser.FINAL_CLOSE_TAG);
		w.append(result.toString());
		return w;
	}

	public Writer inflateStructureToXML(Writer w) throws IOException {
		StringBuilder result = new StringBuilder();
		result.append(DataParser.CHOICE_OPEN);
		result.append(DataParser.KEY_EQUAL + DataParser.escapeAttribute(key) + DataParser.QUOTE);
		result.append(DataParser.NAME_EQUAL + DataParser.escapeAttribute(name) + DataParser.QUOTE);
		result.append(DataParser.FINAL_CLOSE_TAG);
		w.append(result.toString());
		return w;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The text is parsed with Boolean rules: only "true" in any case gives true, so null, "1" or
	 * "yes" give false.
	 */
	public void setValue(String selected) {
		this.selected = new Boolean(selected);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
