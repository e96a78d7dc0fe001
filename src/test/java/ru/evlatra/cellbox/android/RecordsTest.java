/*
 * Exercises folders and records end to end: notes and each template are added through the main
 * screen, saved, and read back, many after a restart through login(). rows() gives one line per
 * entry, each ending in a newline, and inside a folder the first row is .. for the parent. Other
 * tests cover editing with the save prompt, renaming, parcelling, clearing numbers, copy and move,
 * delete rules, the sort cycle, search, saving a record as a template and the lite entry limit.
 * Helpers read a control's text, the folder header, the latest alert message and each field's
 * stored value.
 */
package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evlatra.cellbox.android.controls.ControlField;
import ru.evlatra.cellbox.android.lite.Cellbox;
import ru.evlatra.cellbox.android.storage.Bulk;
import ru.evlatra.cellbox.android.storage.Folder;
import ru.evlatra.cellbox.android.storage.IndexElement;

/**
 * Folders and records, from the main screen to the database and back after a restart.
 */
public class RecordsTest extends AppDriver {

	private static String value(Activity shown, String key) {
		return ((TextView) control(shown, key)).getText().toString();
	}

	private static String header() {
		return ((TextView) main.get().findViewById(R.id.header)).getText().toString();
	}

	private static String rows() {
		return rows(main.get(), R.id.dataIndicesListView);
	}

	private static String message() {
		// Null when no alert has been shown, so a test can tell no message from an empty one.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Adds a Note record with this name and text in the folder shown. */
	private static Cellbox note(String name, String text) throws InterruptedException {
		DataActivity note = addData(3);
		((TextView) control(note, "name")).setText(name);
		((TextView) control(note, "note")).setText(text);
		// Returns the main screen that save hands back, so callers can read its rows.
		return save(note);
	}


	@Test
	public void addedRecordIsListedAndReadBackAfterRestart() throws Exception {
		firstLogin();
		// The multi-line note must come back with its newline after the restart.
		assertEquals("Shopping\n", rows(note("Shopping", "milk\nbread"), R.id.dataIndicesListView));

		login();
		assertEquals("milk\nbread", value(tap(0), "note"));
	}

	/** Fills the text fields of a new record, key then value, and returns the screen. */
	private static DataActivity fill(int template, String... keyValues) {
		DataActivity data = addData(template);
		for (int i = 0; i < keyValues.length; i += 2) {
			((TextView) control(data, keyValues[i])).setText(keyValues[i + 1]);
		}
		return data;
	}

	private static void assertValues(Activity shown, String... keyValues) {
		// Compares the printed stored value, so a null value reads as the text null; the key is
		// the failure message.
		for (int i = 0; i < keyValues.length; i += 2) {
			Object stored = ((ControlField) control(shown, keyValues[i])).getField().getValue();
			assertEquals(keyValues[i], keyValues[i + 1], String.valueOf(stored));
		}
	}

	@Test
	public void everyFieldTypeIsStoredAndReadBackAfterRestart() throws Exception {
		firstLogin();
		File card = card();
		File photo = png("photo.png");
		Files.write(new File(card, "doc.txt").toPath(), "contract".getBytes());

		String[] person = { "name", "Ann", "phone", "+1 555 0100", "mobile", "555 0199", "email", "ann@example.org",
				"address", "Main St 1\nFlat 2" };
		DataActivity data = fill(1, person);
		((DatePicker) control(data, "birthday")).updateDate(1990, 4, 17);
		// The photo comes from a PNG file through the import-image result, answered with that
		// file's URI.
		setup(data, "photo", R.string.importImage);
		answer(data, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		save(data);
		String[] login = { "name", "Mail", "login", "ann", "password", "s3cret", "url", "https://example.org/mail",
				"note", "two-factor" };
		save(fill(2, login));
		String[] cardFields = { "name", "Visa", "number", "4111111111111111", "holder", "ANN", "pin", "1234", "cvv", "987" };
		data = fill(4, cardFields);
		((DatePicker) control(data, "expires")).updateDate(2029, 11, 31);
		((Spinner) control(data, "system")).setSelection(2);
		save(data);
		String[] item = { "name", "Lamp", "price", "19.5" };
		data = fill(5, item);
		setup(data, "document", R.string.importFile);
		pick(data, "doc.txt");
		save(data);
		// Both source files are deleted before the restart, so the photo and document must come
		// from storage.
		photo.delete();
		new File(card, "doc.txt").delete();

		login();
		// While unsorted, rows keep the order they were added in.
		assertEquals("Ann\nMail\nVisa\nLamp\n", rows());
		Activity shown = tap(0);
		assertValues(shown, person);
		DatePicker birthday = control(shown, "birthday");
		// DatePicker months are zero-based, so the values set read back unchanged: month 4 stays
		// 4.
		assertEquals("1990-4-17", birthday.getYear() + "-" + birthday.getMonth() + "-" + birthday.getDayOfMonth());
		assertNotNull(((ImageView) control(shown, "photo")).getDrawable());
		assertValues(tap(1), login);
		shown = tap(2);
		assertValues(shown, cardFields);
		DatePicker expires = control(shown, "expires");
		assertEquals("2029-11-31", expires.getYear() + "-" + expires.getMonth() + "-" + expires.getDayOfMonth());
		// Spinner index 2 reads back as MasterCard after the restart.
		assertEquals("MasterCard", ((Spinner) control(shown, "system")).getSelectedItem());
		shown = tap(3);
		assertValues(shown, item);
		assertTrue(text(shown.findViewById(R.id.layoutToInflateData)).contains("doc.txt"));
		// the video field holds only its default URI: no player in view mode
		assertNull(control(shown, "video"));
	}

	@Test
	public void createdFolderIsListedAfterRestart() throws Exception {
		firstLogin();
		// The ampersand and quotes in the name must survive storage unchanged.
		assertEquals("Bank & \"Co\"\n", rows(folder("Bank & \"Co\""), R.id.dataIndicesListView));
		login();
		assertEquals("Bank & \"Co\"\n", rows());
	}

	@Test
	public void folderOpensWithItsPathAndBackReturnsToParent() throws Exception {
		firstLogin();
		folder("Bank");
		tap(0);
		assertEquals("/Bank/", header());
		note("Card", "1234");
		// Inside a folder the list starts with the parent row, so the note is checked at the end.
		assertTrue(rows().endsWith("Card\n"));
		back(main.get());
		assertEquals("/", header());
		assertEquals("Bank\n", rows());
	}

	@Test
	public void editedValueIsSavedAndBackAsksToSave() throws Exception {
		firstLogin();
		note("Shopping", "milk");
		DataActivity shown = (DataActivity) tap(0);
		shown.findViewById(R.id.edit).performClick();
		((TextView) control(shown, "note")).setText("milk, eggs");
		shown.findViewById(R.id.save).performClick();
		awaitFinish(shown);
		// The record screen has finished; the main screen is resumed before the next tap.
		resumeMain();

		shown = (DataActivity) tap(0);
		assertEquals("milk, eggs", value(shown, "note"));
		shown.findViewById(R.id.edit).performClick();
		((TextView) control(shown, "note")).setText("tea");
		back(shown);
		// No discards the typed text; the later Yes saves it, checked after a restart.
		click(dialog(), R.id.confirmNo);
		assertTrue(shown.isFinishing());
		resumeMain();

		shown = (DataActivity) tap(0);
		assertEquals("milk, eggs", value(shown, "note"));
		shown.findViewById(R.id.edit).performClick();
		((TextView) control(shown, "note")).setText("coffee");
		back(shown);
		click(dialog(), R.id.confirmYes);
		awaitFinish(shown);
		login();
		assertEquals("coffee", value(tap(0), "note"));
	}

	@Test
	public void renameFromContextMenu() throws Exception {
		firstLogin();
		save(addData(4));
		contextItem(0, IndexElement.MenuRename);
		// The spaces around the new name are trimmed.
		type(dialog(), R.id.elementToRename, " Savings ");
		click(dialog(), R.id.ok);
		assertEquals("Savings\n", rows());
		login();
		assertEquals("Savings\n", rows());
	}

	/** Android parcels the element a screen hands on (rename, copy and move, their saved state). */
	@Test
	public void recordsWithChoiceAndImageSurviveParcel() throws Exception {
		firstLogin();
		DataActivity card = addData(4);
		((Spinner) control(card, "system")).setSelection(2);
		save(card);
		DataActivity person = addData(1);
		setup(person, "photo", R.string.importImage);
		answer(person, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("photo.png"))));
		save(person);
		for (int row = 0; row < 2; row++) {
			Bulk listed = (Bulk) app().getIndicesListView().getIndexElement(row);
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(listed, 0);
			// The read position goes back to 0 before reading; the element must come back with the
			// same keys, values and empty flags.
			parcel.setDataPosition(0);
			Bulk read = parcel.readParcelable(IndexElement.class.getClassLoader());
			assertEquals(values(listed), values(read));
			// Row 0 is the card with its choice field and row 1 the person with its photo field,
			// each with the exact printed value and a false empty flag.
			assertTrue(values(read), values(read).contains(row == 0 ? "system=1 false;" : "photo=null false;"));
		}
	}

	/** Each field's key, value and whether it counts as empty. */
	private static String values(Bulk bulk) {
		StringBuilder sb = new StringBuilder();
		for (ru.evlatra.cellbox.android.storage.Field f : bulk.getFields()) {
			sb.append(f.getKey()).append('=').append(f.getValue()).append(' ').append(f.isEmpty()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void clearedNumbersAreEmptyAfterSave() throws Exception {
		firstLogin();
		save(fill(5, "name", "Lamp", "price", "19.5"));
		save(fill(4, "name", "Visa", "pin", "1234"));
		for (int row = 0; row < 2; row++) {
			DataActivity shown = (DataActivity) tap(row);
			shown.findViewById(R.id.edit).performClick();
			((TextView) control(shown, row == 0 ? "price" : "pin")).setText("");
			shown.findViewById(R.id.save).performClick();
			awaitFinish(shown);
			resumeMain();
		}
		login();
		assertNull(control(tap(0), "price"));
		assertNull(control(tap(1), "pin"));
	}

	@Test
	public void copyAndMoveToAnotherFolder() throws Exception {
		firstLogin();
		folder("Bank");
		note("Card", "1234");
		contextItem(1, IndexElement.MenuCopyMove);
		// Row 1 is the note, after the Bank folder; the first row of the target list is picked.
		CopyMoveActivity copy = next(main.get());
		shadowOf((ListView) copy.findViewById(R.id.toIndicesListView)).performItemClick(0);
		copy.findViewById(R.id.copy).performClick();
		awaitFinish(copy);
		resumeMain();
		// Copying leaves the note where it was.
		assertEquals("Bank\nCard\n", rows());

		contextItem(1, IndexElement.MenuCopyMove);
		CopyMoveActivity move = next(main.get());
		shadowOf((ListView) move.findViewById(R.id.toIndicesListView)).performItemClick(0);
		move.findViewById(R.id.move).performClick();
		resumeMain();
		assertEquals("Bank\n", rows());
		login();
		tap(0);
		// Inside Bank both arrive after the parent row; one of the two same-named notes gets a (1)
		// suffix, and both keep the note text.
		assertEquals("..\nCard(1)\nCard\n", rows());
		assertEquals("1234", value(tap(1), "note"));
		assertEquals("1234", value(tap(2), "note"));
	}

	/** Waits for the delete worker to take the row away. */
	private static void awaitGone(String name) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and returns without failing, so the
		// caller checks the rows itself.
		for (int i = 0; i < 100 && rows().contains(name); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void deleteRefusesFolderWithRecords() throws Exception {
		firstLogin();
		folder("Bank");
		tap(0);
		note("Card", "1234");
		back(main.get());
		contextItem(0, IndexElement.MenuDelete);
		click(dialog(), R.id.confirmYes);
		// A folder that still holds a record is refused with an alert and stays listed.
		assertEquals(app().getString(R.string.cantDeleteFolder), message());
		assertEquals("Bank\n", rows());

		tap(0);
		// Rows include .. at index 0, so the last index is the count minus one: two rows give
		// index 1.
		int card = rows().split("\n").length - 1;
		contextItem(card, IndexElement.MenuDelete);
		click(dialog(), R.id.confirmYes);
		awaitGone("Card");
		assertFalse(rows().contains("Card"));
		back(main.get());
		contextItem(0, IndexElement.MenuDelete);
		click(dialog(), R.id.confirmYes);
		awaitGone("Bank");
		// Once the delete worker has run, the app's folder list must no longer hold Bank.
		for (Folder f : app().getFolders()) {
			assertNotEquals("Bank", f.getName());
		}
		login();
		assertFalse(rows().contains("Bank"));
	}

	@Test
	public void sortCyclesAscendingDescendingUnsorted() throws Exception {
		firstLogin();
		note("b", "");
		note("a", "");
		note("c", "");
		// Unsorted shows the order of adding; each Sort click moves to ascending, descending, then
		// back to that order.
		assertEquals("b\na\nc\n", rows());
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuSort);
		assertEquals("a\nb\nc\n", rows());
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuSort);
		assertEquals("c\nb\na\n", rows());
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuSort);
		assertEquals("b\na\nc\n", rows());
	}

	private static void search(String text, boolean caseSensitive) {
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuSearch);
		type(dialog(), R.id.searchString, text);
		((android.widget.CheckBox) dialog().findViewById(R.id.checkCaseSensitive)).setChecked(caseSensitive);
		click(dialog(), R.id.ok);
	}

	@Test
	public void searchByTextFolderAndCase() throws Exception {
		firstLogin();
		note("Shopping", "Milk");
		folder("Bank");
		tap(0);
		note("Card", "milk 2");
		search("MILK", false);
		// From inside Bank the case-insensitive search finds one match and adds a result row after
		// the folder's rows, its label showing the query lower-cased with the count.
		assertEquals("..\nCard\nSearch resultsmilk (1 found)\n", rows());
		back(main.get());
		search("Milk", true);
		assertTrue(rows(), rows().endsWith("Search resultsMilk (1 found)\n"));
		// Row 2 at the root is the result row after Bank and Shopping; opening it lists the parent
		// row and the matching note.
		tap(2);
		assertEquals("..\nShopping\n", rows());
		back(main.get());
		search("bread", false);
		// A search with no match shows the nothing-found alert instead of a row.
		assertEquals(app().getString(R.string.nothingFound), message());
	}

	@Test
	public void recordSavedAsTemplateIsOffered() throws Exception {
		firstLogin();
		note("Shopping", "milk");
		DataActivity shown = (DataActivity) tap(0);
		shadowOf(shown).clickMenuItem(DataActivity.MenuSaveTemplate);
		type(dialog(), R.id.templateName, "List <A&B>");
		click(dialog(), R.id.ok);
		DataActivity list = addData(6);
		// Template 6 is the one just saved: its name field starts with the template name, angle
		// brackets and ampersand kept, and it has the note field.
		assertEquals("List <A&B>", ((TextView) control(list, "name")).getText().toString());
		assertNotNull(control(list, "note"));
	}

	@Test
	public void liteLimitStopsAddingAbove50Entries() throws Exception {
		firstLogin();
		for (int i = 0; i < 51; i++) {
			// Fifty-one folders go straight into storage, past the screens, to go over the lite
			// build's 50 entries; adding data then shows the limit message.
			new Folder("f" + i, "f" + i, 0L, -1L).save(app().getStorage(), 0L);
		}
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuAddData);
		assertEquals(app().getString(ru.evlatra.cellbox.android.lite.R.string.liteRecordsLimit),
				((TextView) dialog().findViewById(R.id.liteFeature)).getText().toString());
	}
}
