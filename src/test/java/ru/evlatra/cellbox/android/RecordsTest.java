package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import ru.evlatra.cellbox.android.controls.ControlField;

/**
 * Folders and records, from the main screen to the database and back after a restart.
 */
public class RecordsTest extends AppDriver {

	/** The view showing the field with this key. */
	private static TextView fieldView(View v, String key) {
		if (v instanceof ControlField && v instanceof TextView
				&& ((ControlField) v).getField() != null && key.equals(((ControlField) v).getField().getKey())
				&& !(v instanceof ru.evlatra.cellbox.android.controls.ControlTextView)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = fieldView(((ViewGroup) v).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void addedRecordIsListedAndReadBackAfterRestart() throws Exception {
		firstLogin();
		DataActivity note = addData(3);
		View fields = note.findViewById(R.id.layoutToInflateData);
		fieldView(fields, "name").setText("Shopping");
		fieldView(fields, "note").setText("milk\nbread");
		assertEquals("Shopping\n", rows(save(note), R.id.dataIndicesListView));

		restart();
		type(dialog(), R.id.enterMasterPassword, PASSWORD);
		click(dialog(), R.id.ok);
		launch();
		Activity shown = tap(0);
		assertEquals("milk\nbread", fieldView(shown.findViewById(R.id.layoutToInflateData), "note").getText().toString());
	}

}
