/*
 * Single-choice field: a list of Choice entries whose selected flags hold the value, plus a
 * default entry shown first in a spinner to mean no choice. The value is the index of the first
 * selected choice or -1, and the spinner position is that value plus one; inflateToView, isDirty,
 * deflateFromView, inflateToXML and inflateToCSV all rely on this offset. setValue accepts an
 * index, a numeric string, or a choice name or key. The spinner exists only after inflateToView;
 * until then the stored flags are the only value, and enableEditing and onClick need the spinner.
 */
package ru.evlatra.cellbox.android.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlSpinner;
import ru.evlatra.cellbox.android.controls.ControlTextView;

/**
 * класс FieldChoice - поле в наборе, содержит выбор одного из значений
 *
 */

class FieldChoice extends Field {

	/**
	 * View mode offers no setup items, so createSetupButton disables the button; edit mode offers
	 * add, rename and delete.
	 */
	private final int[] setupMenuView = {};
	private final int[] setupMenuEdit =
		{ R.string.addField, R.string.renameField, R.string.deleteField };

	/**
	 * List order defines the value index and the spinner order after the default entry.
	 */
	private ArrayList<Choice> choices;
	private ControlSpinner spinner;
	/**
	 * Placeholder at spinner position 0; it is parcelled after the choices.
	 */
	private Choice defaultChoice;

	/**
	 * конструктор из парсабла
	 *
	 * @param parcel
	 */
	protected FieldChoice(final Parcel dest) {
		super(dest);
		// Reads the count, then each Choice, then the default choice, in the order writeToParcel
		// writes them after the base data.
		int choiceSize = dest.readInt();
		choices = new ArrayList<Choice>(choiceSize);
		for (int i = 0; i < choiceSize; i++) {
			choices.add(Choice.CREATOR.createFromParcel(dest));
		}
		defaultChoice = Choice.CREATOR.createFromParcel(dest);
	}

	/**
	 * данные поля устанавливаются явно
	 */
	public FieldChoice(final String fieldCode, final String fieldName,
		final String fieldHint) {
		super(fieldCode, fieldName, fieldHint);
		choices = new ArrayList<Choice>();
		// The default entry is built from the raw hint argument, not from getHint.
		defaultChoice = new Choice("defaultChoice", fieldHint);
	}

	/**
	 * описатель контента
	 *
	 * @return
	 */
	@Override
	public int describeContents() {
		// This code is the type tag that Field.CREATOR switches on to rebuild a FieldChoice.
		return R.string.fieldChoice;
	}

	/**
	 * записать поле в парсабл
	 *
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(choices.size());
		for (Choice p : choices) {
			p.writeToParcel(dest, flags);
		}
		defaultChoice.writeToParcel(dest, flags);
	}

	/**
	 * получить значение
	 *
	 * @return
	 */
	@Override
	public Integer getValue() {
		// The first selected choice wins; e.g. with choices Red, Green, Blue and Green selected
		// the value is 1, and with none selected it is -1.
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i).getValue()) {
				return new Integer(i);
			}
		}
		return new Integer(-1);
	}

	@Override
	public void setValue(Activity parent, final Object value) {
		if (value != null) {
			if (value instanceof Integer) {
				int position = (Integer) value;
				// Out-of-range indices become -1, which selects the default entry.
				if (position < 0 || position >= choices.size()) {
					position = -1;
				}
				setValue(position);
			} else {
				try {
					// Non-Integer values are tried as numbers first, so "2" selects index 2; text
					// that does not parse falls through to the name and key lookup.
					int position = Integer.valueOf(value.toString());
					if (position < 0 || position >= choices.size()) {
						position = -1;
					}
					setValue(position);
				} catch (Exception e) {
					setValue((String) value);
				}
			}
		}
	}

	/**
	 * установить значение по имени
	 *
	 * @param value
	 * @return
	 */
	private boolean setValue(final String value) {
		boolean result = false;

		// A name match is tried over all choices before any key match, both case-insensitive; e.g.
		// "red" matches a choice named "Red".
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i).getName().equalsIgnoreCase(value)) {
				setValue(i);
				result = true;
				break;
			}
		}

		if (!result) {
			for (int i = 0; i < choices.size(); i++) {
				if (choices.get(i).getKey().equalsIgnoreCase(value)) {
					setValue(i);
					result = true;
					break;
				}
			}

			if (!result) {
				// With no match the default entry is marked selected, and the method returns
				// false.
				defaultChoice.setValue(true);
			}
		}

		return result;
	}

	/**
	 * установить значение по индексу
	 *
	 * @param value
	 * @return
	 */
	private boolean setValue(final int position) {
		boolean result = false;

		// For a valid index, each choice before it is cleared and the target is set; -1 marks the
		// default selected and clears every choice, so getValue then returns -1.
		if (position >= 0) {
			for (int i = 0; i < choices.size(); i++) {
				if (i == position) {
					choices.get(i).setValue(true);
					result = true;
					break;
				} else {
					choices.get(i).setValue(false);
				}
			}

		} else {
			defaultChoice.setValue(true);
			for (int i = 0; i < choices.size(); i++) {
				choices.get(i).setValue(false);
			}
			result = true;
		}

		return result;
	}

	/**
	 * проверка на изменение поля
	 *
	 * @return
	 */
	@Override
	public boolean isDirty() {
		boolean result = false;

		if (dirty) { // сброшена в ручную
			result = true;
		} else {
			if (spinner == null) {
				result = false;
			} else if (getValue().intValue() != spinner.getSelectedItemPosition() - 1) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void enableEditing() {
		// Requires inflateToView to have created the spinner.
		spinner.setEnabled(isEdit());
	}

	/**
	 * проверка на пустоту значения
	 *
	 * @return
	 */
	@Override
	public boolean isEmpty() {
		// Empty means no choice is selected, including when only the default entry is.
		return getValue().intValue() < 0;
	}

	/**
	 * поиск подстроки в контенте
	 *
	 * @param textToFind
	 *
	 * @return
	 */
	@Override
	public boolean search(final SearchClause clause) {
		return false;
	}

	/**
	 * getChoices
	 * 
	 * @return values
	 */
	public ArrayList<Choice> getChoices() {
		// Returns the live list, so changes made through it affect this field's value and later
		// spinner contents.
		return choices;
	}

	/**
	 * addChoice
	 *
	 * @param value
	 * @return
	 */
	public boolean addChoice(Choice value) {
		// Choices added after inflateToView do not appear in the existing spinner, whose adapter
		// was filled once.
		return choices.add(value);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("FieldChoice").append(" key=").append(key)
			.append(", name=").append(getName()).append('\n');
		for (int i = 0; i < choices.size(); i++) {
			Choice choice = choices.get(i);
			result.append("\tChoice").append(" key=").append(choice.getKey())
				.append(", name=").append(choice.getName());
			if (choice.getValue()) {
				result.append(" - selected").append('\n');
			} else {
				result.append(" - not selected").append('\n');
			}
		}
		return result.toString();
	}

	/**
	 * поместить виджет в представление
	 *
	 * @param parent
	 * @param rlayout
	 */
	@Override
	public View inflateToView(ControlActivity parent, ViewGroup rlayout) {
		final ViewGroup.LayoutParams rowParams = getRowLayoutParams(parent);
		final ViewGroup.LayoutParams fieldRowParams =
			getFieldLayoutParams(parent);
		final ViewGroup.LayoutParams buttonParams =
			getButtonLayoutParams(parent);

		/* формируем представление */
		TableRow widgetRow;
		ControlTextView controlTextView;
		ArrayAdapter<String> adapter;

		widgetRow = new TableRow(parent);
		controlTextView = new ControlTextView(this, parent);
		controlTextView.setText(getName() + PROMPT);
		widgetRow.addView(controlTextView, fieldRowParams);
		rlayout.addView(widgetRow, rowParams);

		widgetRow = new TableRow(parent);
		spinner = new ControlSpinner(this, parent);
		spinner.setEnabled(true);
		adapter = new ArrayAdapter<String>(parent,
			R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// The default entry occupies adapter position 0, shifting every choice by one.
		adapter.add(defaultChoice.getName());
		for (Choice choice : choices) {
			adapter.add(choice.getName());
		}

		spinner.setAdapter(adapter);
		// A value of -1 selects position 0, the default entry.
		spinner.setSelection(getValue().intValue() + 1);
		widgetRow.addView(spinner, fieldRowParams);
		setupButton = createSetupButton(parent);
		widgetRow.addView(setupButton, buttonParams);
		rlayout.addView(widgetRow, rowParams);

		enableEditing();
		// Registers the spinner so that a long-press opens the activity's context menu for it.
		parent.registerForContextMenu(spinner);

		// Returns the container, not the spinner; getView gives the spinner.
		return rlayout;
	}

	@Override
	public View getView() {
		return spinner;
	}

	/**
	 * считать значение поля с виджета
	 *
	 */
	@Override
	public void deflateFromView(ControlActivity parent) {
		if (spinner != null) {
			// Marks the field dirty only on an actual change, then stores the spinner position
			// minus one, so position 0 stores -1 and clears every choice.
			if (getValue().intValue() != spinner.getSelectedItemPosition() - 1) {
				dirty = true;
			}
			setValue(parent, new Integer(spinner.getSelectedItemPosition() - 1));
		}
	}

	/**
	 * клонирование поля
	 *
	 * @return
	 */
	@Override
	public Field clone(Activity parent) {
		// The copy takes getHint, so an empty hint becomes the name in the clone; the edit and
		// dirty flags start false in the copy.
		FieldChoice cloneField =
			new FieldChoice(key, getName(), getHint());

		for (Choice choice: choices) {
			cloneField.addChoice(choice.clone());
		}

		return cloneField;
	}

	/***
	 * получить значение поля в виде соответствующей XML-секции
	 *
	 * @param xmlWriter
	 *
	 * @return
	 * @throws IOException
	 *
	 */
	@Override
	public Writer inflateToXML(final Writer xmlWriter) throws IOException {
		StringBuilder fieldTemplate = new StringBuilder();

		fieldTemplate.append("<field");
		fieldTemplate.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
		fieldTemplate.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
		fieldTemplate.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
		fieldTemplate.append(" type=\"").append("choice").append('\"');
		fieldTemplate.append(">").append('\n');

		xmlWriter.append(fieldTemplate.toString());

		for (int i = 0; i < choices.size(); i++) {
			Choice choice = choices.get(i);
			// While a spinner exists, its position overrides the stored flags before writing, so
			// this also updates the choices in memory; e.g. position 3 marks index 2 selected and
			// clears the others.
			if (spinner != null) {
				if (i == spinner.getSelectedItemPosition() - 1) {
					choice.setValue(true);
				} else {
					choice.setValue(false);
				}
			}
			choice.inflateViewToXML(xmlWriter);
		}

		xmlWriter.append("</field>\n");

		return xmlWriter;
	}

	/***
	 * получить значение поля в виде соответствующей CSV-секции
	 *
	 * @param csvWriter
	 * @param quote
	 * @param delimiter
	 *
	 * @return
	 * @throws IOException
	 *
	 */
	@Override
	public Writer inflateToCSV(final Writer csvWriter, String delimiter,
		String quote) throws IOException {
		// Output is name, delimiter, value, delimiter, quote, delimiter, then "choice". Example:
		// name Color, ";", "/", selected Red gives Color;Red;/;choice. The value is empty when
		// nothing or the default is selected.
		StringBuilder fieldTemplate = new StringBuilder();

		fieldTemplate.append(ParseUtils.escapeCSV(getName(), delimiter)).append(delimiter);

		// Without a spinner the stored flags decide, and the first selected choice is written.
		if (spinner == null) {
			for (int i = 0; i < choices.size(); i++) {
				Choice choice = choices.get(i);
				if (choice.getValue()) {
					fieldTemplate.append(ParseUtils.escapeCSV(choice.getName(), delimiter));
					break;
				}
			}
		} else {
			int position = spinner.getSelectedItemPosition() - 1;
			// позиция 0 в списке - значение по умолчанию
			if (position >= 0) {
				fieldTemplate.append(ParseUtils.escapeCSV(choices.get(position).getName(), delimiter));
			}
		}

		fieldTemplate.append(delimiter).append(ParseUtils.escapeCSV(quote, delimiter)).append(delimiter)
			.append("choice");

		csvWriter.append(fieldTemplate.toString());

		return csvWriter;
	}

	/***
	 * получить значение поля в виде соответствующей XML-секции
	 *
	 * @param xmlWriter
	 *
	 * @return
	 * @throws IOException
	 *
	 */
	@Override
	public Writer inflateStructureToXML(final Writer xmlWriter)
		throws IOException {
		// Writes the same header as inflateToXML, but the choices are written as structure only,
		// without syncing from the spinner.
		StringBuilder fieldTemplate = new StringBuilder();

		fieldTemplate.append("<field");
		fieldTemplate.append(" key=\"").append(ParseUtils.escapeAttribute(key)).append('\"');
		fieldTemplate.append(" name=\"").append(ParseUtils.escapeAttribute(getName())).append('\"');
		fieldTemplate.append(" hint=\"").append(ParseUtils.escapeAttribute(getHint())).append('\"');
		fieldTemplate.append(" type=\"").append("choice").append('\"');
		fieldTemplate.append(">").append('\n');

		xmlWriter.append(fieldTemplate.toString());

		for (Choice choice : choices) {
			choice.inflateStructureToXML(xmlWriter);
		}

		xmlWriter.append("</field>\n");

		return xmlWriter;

	}

	@Override
	public long getRawId() {
		// Choices keep no raw storage, so there is no raw id and setRawId ignores its argument.
		return -1;
	}

	@Override
	public void setRawId(long rawId) {
		/* Zaglushka */
	}

	@Override
	public int[] getSetupMenuItems() {
		// Edit mode decides both the setup dialog items and, through createSetupButton, whether
		// the button is enabled.
		return isEdit() ? setupMenuEdit : setupMenuView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// inflateToView creates the spinner with the ControlActivity as its context; this check
		// guards the cast before forwarding which to doOnClick.
		if (spinner.getContext() instanceof ControlActivity) {
			super.doOnClick((ControlActivity) spinner.getContext(), which);
		}

	}

}
