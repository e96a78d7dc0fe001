/*
 * Drives each field's setup-button actions on records built through the app's own screens: copy to
 * clipboard, password show, hide and generate, dial, message, email and URL intents, camera and
 * file storage, field renaming, and the lite build's gates. Most tests log in, add a record from a
 * numbered template, fill or pick its values, save, then tap its row on the main list to reopen
 * it. Several then call login() again and check what was read back after the restart. Helpers read
 * the clipboard and a control's stored field value, switch on a system feature in Robolectric's
 * package manager, and poll for an intent started from a worker thread.
 */
package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.evlatra.cellbox.android.controls.ControlField;

/**
 * What each field of a record offers from its setup button, from the main screen on.
 */
public class FieldsTest extends AppDriver {

	/** A new record of this template, text fields filled, saved; then shown from the main list. */
	private static DataActivity record(int template, String... keyValues) throws InterruptedException {
		DataActivity data = addData(template);
		// Pairs in keyValues are key then value, so an odd count fails on the missing value at i +
		// 1; only text controls are set this way.
		for (int i = 0; i < keyValues.length; i += 2) {
			((TextView) control(data, keyValues[i])).setText(keyValues[i + 1]);
		}
		save(data);
		// rows() gives one line per row, each ending in a newline, and split drops the trailing
		// empty piece, so the count equals the rows and minus one taps the last: "A\nB\n" splits
		// into two pieces and taps index 1.
		return (DataActivity) tap(rows(main.get(), R.id.dataIndicesListView).split("\n").length - 1);
	}

	private static String clipboard() {
		return app().getClipboard().getText().toString();
	}

	private static Object stored(Activity shown, String key) {
		// Reads the value held by the field behind the control rather than the text on screen, so
		// it checks what a save keeps.
		return ((ControlField) control(shown, key)).getField().getValue();
	}

	private static void feature(String name) {
		// The phone field offers dialing only when telephony is present, as
		// phoneWithoutTelephonyOffersCopyOnly shows, so tests set the feature before logging in.
		shadowOf(app().getPackageManager()).setSystemFeature(name, true);
	}

	/** The intent the screen's worker thread starts. */
	private static Intent awaitStarted(Activity a) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about five seconds, running pending work
		// through idle() each round; peek leaves the intent queued, and a timeout fails the test.
		for (int i = 0; i < 100; i++) {
			idle();
			Intent started = shadowOf(a).peekNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	@Test
	public void copyTextDateAndFileNameToClipboard() throws Exception {
		firstLogin();
		// Template 4 has the holder and expires fields used below; the saved record is the only
		// row, so it reopens at index 0.
		DataActivity data = addData(4);
		((TextView) control(data, "holder")).setText("ANN");
		((DatePicker) control(data, "expires")).updateDate(2029, 11, 31);
		save(data);
		DataActivity shown = (DataActivity) tap(0);
		setup(shown, "holder", R.string.copyText);
		assertEquals("ANN", clipboard());
		// DatePicker months count from 0, so the month 11 set above is copied as month 12 in
		// year-month-day form.
		setup(shown, "expires", R.string.copyDate);
		assertEquals("2029-12-31", clipboard());

		// The file goes on the card so the pick dialog can list it; the template 5 record becomes
		// row 1, whose copy action gives the stored file name.
		Files.write(new File(card(), "doc.txt").toPath(), "contract".getBytes());
		data = addData(5);
		setup(data, "document", R.string.importFile);
		pick(data, "doc.txt");
		save(data);
		setup(tap(1), "document", R.string.copyFileName);
		assertEquals("doc.txt", clipboard());
	}

	@Test
	public void passwordShowHideAndGenerate() throws Exception {
		firstLogin();
		DataActivity data = addData(2);
		EditText password = control(data, "password");
		// The field starts masked; show switches the input type to plain text and hide restores
		// the text-password variation.
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		setup(data, "password", R.string.showPassword);
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		setup(data, "password", R.string.hidePassword);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		setup(data, "password", R.string.generatePassword);
		// The generator takes a length of 12 and the third charset entry, which the regex below
		// expects to give digits only; the result fills the field and must survive the save.
		type(dialog(), R.id.passwordLength, "12");
		((Spinner) dialog().findViewById(R.id.charsets)).setSelection(2);
		click(dialog(), R.id.ok);
		String generated = password.getText().toString();
		assertTrue(generated, generated.matches("[0-9]{12}"));
		save(data);
		assertEquals(generated, stored(tap(0), "password"));
	}

	@Test
	public void phoneDialAndMessageWarnFirstUnlessToldNotTo() throws Exception {
		feature(PackageManager.FEATURE_TELEPHONY);
		firstLogin();
		DataActivity shown = record(1, "name", "Ann", "phone", "+1 555 0100");
		setup(shown, "phone", R.string.dialPhone);
		// Dialing first shows a warning and starts nothing; ticking the box for future calls
		// before OK lets the second dial below start at once with no click.
		assertNull(shadowOf(shown).peekNextStartedActivity());
		((android.widget.CheckBox) dialog().findViewById(R.id.checkFuture)).setChecked(true);
		click(dialog(), R.id.ok);
		Intent dial = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The data string keeps the space after the tel scheme, as the sms one does below.
		assertEquals("tel: +1 555 0100", dial.getDataString());
		setup(shown, "phone", R.string.dialPhone);
		assertEquals(Intent.ACTION_DIAL, shadowOf(shown).getNextStartedActivity().getAction());
		// Reads the static lastDialed list on Me by reflection; after two dials of the same number
		// it holds that number once.
		Field dialed = Me.class.getDeclaredField("lastDialed");
		dialed.setAccessible(true);
		assertEquals(Arrays.asList("+1 555 0100"), dialed.get(null));

		// Messaging still asks first, and its OK starts a SENDTO intent.
		setup(shown, "phone", R.string.sendMessage);
		click(dialog(), R.id.ok);
		Intent sms = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms: +1 555 0100", sms.getDataString());
	}

	@Test
	public void phoneWithoutTelephonyOffersCopyOnly() throws Exception {
		firstLogin();
		DataActivity shown = record(1, "name", "Ann", "phone", "+1 555 0100");
		setup(shown, "phone", R.string.copyText);
		assertEquals("+1 555 0100", clipboard());
		// Without telephony the copy action works and no activity is started.
		assertNull(shadowOf(shown).peekNextStartedActivity());
	}

	@Test
	public void emailSendsAfterWarningAndUrlOpens() throws Exception {
		firstLogin();
		DataActivity shown = record(1, "name", "Ann", "email", "ann@example.org");
		setup(shown, "email", R.string.sendEmail);
		click(dialog(), R.id.ok);
		Intent mail = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:ann@example.org", mail.getDataString());

		shown = record(2, "name", "Mail", "url", "https://example.org/mail");
		// The URL action starts VIEW at once, with no warning dialog to confirm.
		setup(shown, "url", R.string.viewURL);
		Intent view = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/mail", view.getDataString());
	}

	@Test
	public void dateAndChoiceChangedInEditModeAreSaved() throws Exception {
		firstLogin();
		DataActivity shown = record(4, "name", "Visa");
		// Edit mode lets the date and choice change; after the restart the saved picks must show.
		shown.findViewById(R.id.edit).performClick();
		((DatePicker) control(shown, "expires")).updateDate(2030, 0, 15);
		((Spinner) control(shown, "system")).setSelection(1);
		shown.findViewById(R.id.save).performClick();
		awaitFinish(shown);
		login();
		shown = (DataActivity) tap(0);
		DatePicker expires = control(shown, "expires");
		// getMonth is zero-based, so month 0 set above reads back as 0, and spinner index 1 reads
		// back as the Visa entry.
		assertEquals("2030-0-15", expires.getYear() + "-" + expires.getMonth() + "-" + expires.getDayOfMonth());
		assertEquals("Visa", ((Spinner) control(shown, "system")).getSelectedItem());
	}

	@Test
	public void imageFromCameraIsStoredAndViewed() throws Exception {
		feature(PackageManager.FEATURE_CAMERA);
		firstLogin();
		DataActivity data = addData(1);
		setup(data, "photo", R.string.shootImage);
		// The capture intent carries an output file URI; the test writes a PNG there as a camera
		// would and answers RESULT_OK with no data, since the image is found at that path.
		Intent shoot = shadowOf(data).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(png("shot.png").toPath(), shot.toPath());
		byte[] image = Files.readAllBytes(shot.toPath());
		answer(data, Activity.RESULT_OK, null);
		save(data);

		login();
		// a file stored after the restart takes a raw id of its own
		Files.write(new File(card(), "doc.txt").toPath(), "contract".getBytes());
		data = addData(5);
		setup(data, "document", R.string.importFile);
		pick(data, "doc.txt");
		save(data);
		// Row 0 is the photo record; viewing goes through a worker thread, hence awaitStarted, and
		// the opened file must match the shot byte for byte.
		DataActivity shown = (DataActivity) tap(0);
		setup(shown, "photo", R.string.viewImage);
		Intent view = awaitStarted(shown);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(image, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void fileImportedIsStoredAndViewed() throws Exception {
		firstLogin();
		File doc = new File(card(), "doc.txt");
		Files.write(doc.toPath(), "contract".getBytes());
		DataActivity data = addData(5);
		setup(data, "document", R.string.importFile);
		pick(data, "doc.txt");
		save(data);
		// The source is deleted before the restart, so the viewed file can only come from the
		// stored copy.
		doc.delete();

		login();
		DataActivity shown = (DataActivity) tap(0);
		setup(shown, "document", R.string.viewFile);
		Intent view = awaitStarted(shown);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("contract", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
	}

	@Test
	public void fileThatFailedToStoreIsStoredByTheNextSave() throws Exception {
		firstLogin();
		DataActivity shown = record(5, "name", "Lamp");
		shown.findViewById(R.id.edit).performClick();
		File doc = new File(card(), "doc.txt");
		Files.write(doc.toPath(), "contract".getBytes());
		setup(shown, "document", R.string.importFile);
		pick(shown, "doc.txt");
		// Deleting the picked file before saving makes storing it fail; the save still finishes
		// and a renewed record screen follows.
		doc.delete();
		shown.findViewById(R.id.save).performClick();
		awaitFinish(shown);
		DataActivity renewed = next(shown);
		Files.write(doc.toPath(), "contract".getBytes());
		renewed.findViewById(R.id.edit).performClick();
		// With the file back, a plain edit and save with no new pick must store it; it is deleted
		// again so the restart reads only the stored copy.
		renewed.findViewById(R.id.save).performClick();
		awaitFinish(renewed);
		doc.delete();

		login();
		shown = (DataActivity) tap(0);
		setup(shown, "document", R.string.viewFile);
		Intent view = awaitStarted(shown);
		assertEquals("contract", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
	}

	@Test
	public void renamedFieldKeepsItsNameAndTypedValuesAfterSave() throws Exception {
		firstLogin();
		DataActivity shown = record(3, "name", "Shopping", "note", "milk");
		shown.findViewById(R.id.edit).performClick();
		((TextView) control(shown, "name")).setText("Groceries");
		setup(shown, "note", R.string.renameField);
		// The new field name has quotes, an ampersand, angle brackets and outer spaces; after the
		// restart the record text shows it trimmed before a colon.
		type(dialog(), R.id.fieldToRename, " \"List\" & <1> ");
		click(dialog(), R.id.ok);
		// Renaming a field must not undo the unsaved record name typed just before.
		assertEquals("Groceries", text(control(shown, "name")));
		shown.findViewById(R.id.save).performClick();
		awaitFinish(shown);
		login();
		String stored = text(tap(0).findViewById(R.id.layoutToInflateData));
		assertTrue(stored, stored.contains("\"List\" & <1>: ") && stored.contains("Groceries"));
	}

	@Test
	public void liteBuildGatesAddDeleteAndExport() throws Exception {
		firstLogin();
		File photo = png("photo.png");
		File doc = new File(card(), "doc.txt");
		Files.write(doc.toPath(), "contract".getBytes());
		DataActivity data = addData(1);
		setup(data, "photo", R.string.importImage);
		answer(data, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		save(data);
		data = addData(5);
		setup(data, "document", R.string.importFile);
		pick(data, "doc.txt");
		save(data);

		// The lite message comes from the lite build's own R class; each gate gives the row to
		// open, the field key and the action, row 0 being the photo record and row 1 the file
		// record.
		String lite = app().getString(ru.evlatra.cellbox.android.lite.R.string.liteFeature);
		List<Object[]> gates = Arrays.asList(new Object[] { 0, "photo", R.string.exportImage },
				new Object[] { 1, "document", R.string.exportFile }, new Object[] { 1, "price", R.string.addField },
				new Object[] { 1, "price", R.string.deleteField });
		for (Object[] gate : gates) {
			DataActivity shown = (DataActivity) tap((Integer) gate[0]);
			// Adding and deleting fields are offered in edit mode, so those gates switch it on
			// first.
			if (((Integer) gate[2]) == R.string.addField || ((Integer) gate[2]) == R.string.deleteField) {
				shown.findViewById(R.id.edit).performClick();
			}
			setup(shown, (String) gate[1], (Integer) gate[2]);
			assertEquals(lite, ((TextView) dialog().findViewById(R.id.liteFeature)).getText().toString());
			click(dialog(), R.id.ok);
			// Each gate closes the lite dialog and leaves the record, so the next tap starts from
			// the main list.
			back(shown);
		}
	}
}
