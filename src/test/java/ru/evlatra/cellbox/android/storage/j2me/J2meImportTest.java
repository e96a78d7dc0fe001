/*
 * Builds a phone-version backup file with the importer's own header, index and data writers, then
 * imports it through Settings and the file browser. A plain text file is refused with a message. A
 * wrong password shows a toast and keeps the password dialog open, and the right one imports the
 * note into a new folder named after the file, which the main screen then shows.
 */
package ru.evlatra.cellbox.android.storage.j2me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evlatra.cellbox.android.AppDriver;
import ru.evlatra.cellbox.android.R;
import ru.evlatra.cellbox.android.SettingsActivity;
import ru.evlatra.cellbox.android.controls.ControlField;
import ru.evlatra.cellbox.android.lite.Cellbox;
import ru.evlatra.cipher.CipherAnubis;

/**
 * Settings, import J2ME: a backup of the phone version, written with the importer's own writers.
 */
public class J2meImportTest extends AppDriver {

	/** A backup holding one note, enciphered under this password. */
	private static File backup(File to, String password) throws Exception {
		// One cipher instance enciphers the header, the index and the data block in turn, under
		// the password that the import will later ask for.
		CipherAnubis cipher = new CipherAnubis(password, 0);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(to))) {
			new BackupHeader((byte) 1, (byte) 7, 1, "42").save(out, cipher);
			new BackupIndex1(new J2MERecordIndex(J2MERecordIndex.TYPE_NOTE, 0, "Memo"), 1).save(out, cipher);
			// The note's two values, Memo and buy stamps, are written with writeUTF into one
			// buffer, and the buffer is enciphered as a whole.
			ByteArrayOutputStream fields = new ByteArrayOutputStream();
			DataOutputStream values = new DataOutputStream(fields);
			values.writeUTF("Memo");
			values.writeUTF("buy stamps");
			byte[] data = cipher.encrypt(fields.toByteArray());
			// The data block is framed as the data tag, then the enciphered length, then the
			// bytes.
			out.writeInt(Importer.BACKUP_DATA);
			out.writeInt(data.length);
			out.write(data);
		}
		return to;
	}

	/** Settings, import J2ME, the file picked in the browser. */
	private static SettingsActivity importFile(String name) {
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuOptions);
		SettingsActivity settings = next(main.get());
		Preference p = settings.findPreference("importJ2ME");
		// The preference's click listener is called directly, as a tap would, before the file is
		// picked in the browser.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		pick(settings, name);
		return settings;
	}

	@Test
	public void importsBackupIntoNewFolderAfterItsPassword() throws Exception {
		File card = card();
		Files.write(new File(card, "notes.txt").toPath(), "not a backup".getBytes());
		backup(new File(card, "phone.cbk"), "j2me-pass");
		firstLogin();

		SettingsActivity settings = importFile("notes.txt");
		// The refusal names the file between two fixed texts.
		assertEquals(settings.getString(R.string.sorryFile) + "notes.txt" + settings.getString(R.string.isNotCellboxJ2MEBackup),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		settings = importFile("phone.cbk");
		Dialog password = dialog();
		type(password, R.id.enterImportPassword, "wrong");
		click(password, R.id.ok);
		// The toast text is also the failure message, so an unexpected toast shows up in the
		// report.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.wrongPassword)));
		// A wrong password leaves the dialog open for another try.
		assertTrue(password.isShowing());
		type(password, R.id.enterImportPassword, "j2me-pass");
		click(password, R.id.ok);
		awaitFinish(settings);

		// After the import, Settings starts the main Cellbox activity.
		assertEquals(Cellbox.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		Cellbox shown = launch();
		String folder = settings.getString(R.string.folderJ2MEImported) + "phone.cbk";
		// The header shows the new folder as a path: a slash, then the imported-folder text with
		// the file name, then a slash.
		assertEquals("/" + folder + "/", ((TextView) shown.findViewById(R.id.header)).getText().toString());
		assertTrue(rows(shown, R.id.dataIndicesListView).endsWith("Memo\n"));
		// The imported note is the last row, so its position is the row count minus one.
		Activity memo = tap(rows(shown, R.id.dataIndicesListView).split("\n").length - 1);
		assertEquals("buy stamps", ((ControlField) control(memo, "note")).getField().getValue());
	}
}
