/*
 * Drives the settings screen through the app's own listeners and checks what follows. Preference
 * values reach the app's timers, text size and flags, are saved in shared preferences and are read
 * back on the next start. The database backup goes through the file browser and asks before
 * overwriting a file. The lite build refuses its gated entries, and missing or unmounted storage
 * ends in a message screen. Each test opens Settings from the main screen's options menu, so it
 * logs in first, and the backup tests wait for the app's background thread through its message
 * boxes.
 */
package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * Options: the settings screen, the backup copy, the lite gates, and the messages about storage.
 */
public class SettingsTest extends AppDriver {

	/**
	 * Opens Settings from the main activity's options menu item and returns the activity that the
	 * click started, so a logged-in main screen must exist first.
	 */
	private static SettingsActivity settings() {
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuOptions);
		return next(main.get());
	}

	/** The user taps a preference. */
	private static void tapPreference(SettingsActivity s, String key) {
		Preference p = s.findPreference(key);
		// Calls the click listener directly, as a tap would; a preference with no click listener
		// throws a NullPointerException here.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
	}

	/** The user enters a value in a preference's editor, which keeps it if the screen accepts it. */
	private static boolean enter(SettingsActivity s, int key, Object value) {
		Preference p = s.findPreference(s.getString(key));
		// Follows Android's rule that a preference keeps a new value only when its change listener
		// returns true, so a refused value leaves the stored one as it was.
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			return false;
		}
		// Only text and checkbox preferences are handled: a text value must be a String and a
		// checkbox value a Boolean, and any other preference type fails the cast.
		if (p instanceof EditTextPreference) {
			((EditTextPreference) p).setText((String) value);
		} else {
			((CheckBoxPreference) p).setChecked((Boolean) value);
		}
		return true;
	}

	private static String message() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no alert dialog has been shown yet, so the startsWith check
		// in awaitCreated can run before the first box appears.
		return latest == null ? "" : shadowOf(latest).getMessage().toString();
	}

	@Test
	public void settingsAreStoredAppliedAndReadBackAtNextStart() throws Exception {
		firstLogin();
		deliverServiceStart();
		SettingsActivity s = settings();
		// Each pair puts an accepted value next to a refused one: 30 and 10 minutes pass, while 0
		// for auto-exit, 45 for auto-lock and a text size of 0.5 are turned down.
		assertTrue(enter(s, R.string.pref_autoExit, "30"));
		assertFalse(enter(s, R.string.pref_autoExit, "0"));
		assertTrue(enter(s, R.string.pref_autoLock, "10"));
		assertFalse(enter(s, R.string.pref_autoLock, "45"));
		assertTrue(enter(s, R.string.pref_textSize, "1.5"));
		assertFalse(enter(s, R.string.pref_textSize, "0.5"));
		for (int flag : new int[] { R.string.pref_lockWithScreen, R.string.pref_hideNotifications, R.string.pref_clearCallLogs }) {
			assertTrue(enter(s, flag, true));
		}
		Waiter waiter = app().getWaiter();
		// The periods are entered in minutes and kept in milliseconds: 30 minutes gives 30 × 60000
		// = 1 800 000 ms, and 10 minutes gives 600 000 ms.
		assertEquals(30 * 60000L, waiter.getExitPeriod());
		assertEquals(10 * 60000L, waiter.getLockPeriod());
		assertEquals(1.5f, SimpleTextView.getGlobalSize(), 0f);
		assertTrue(app().isLockWithScreen() && app().isHideNotifications() && app().getClearCallLogs());
		SharedPreferences stored = app().getSharedPreferences("cellbox_preferences", 0);
		// The timing and size values are stored as the strings typed, joined here into one line so
		// that a single comparison checks all three.
		assertEquals("30 10 1.5", stored.getString(app().getString(R.string.pref_autoExit), "") + " "
				+ stored.getString(app().getString(R.string.pref_autoLock), "") + " "
				+ stored.getString(app().getString(R.string.pref_textSize), ""));

		// the next start of the process reads them back
		SimpleTextView.setGlobalSize(12f);
		// The in-memory values are changed first, so the checks below pass only if the new start
		// reads them back from storage.
		app().setLockWithScreen(false);
		app().setHideNotifications(false);
		app().onCreate();
		idle();
		Intent start = null;
		// Drains every queued service start and keeps the last one, which is the start issued by
		// this onCreate.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			start = i;
		}
		// The service receives that intent by hand, with start id 2, and the checks then read the
		// service's own waiter.
		service().onStartCommand(start, 0, 2);
		assertEquals(30 * 60000L, service().getWaiter().getExitPeriod());
		assertEquals(10 * 60000L, service().getWaiter().getLockPeriod());
		assertEquals(1.5f, SimpleTextView.getGlobalSize(), 0f);
		assertTrue(app().isLockWithScreen() && app().isHideNotifications() && app().getClearCallLogs());
	}

	/**
	 * Settings, copy database, the memory card, the name offered or this one, OK; the browser's
	 * result goes back to Settings.
	 */
	private static File backup(SettingsActivity s, String as) throws Exception {
		tapPreference(s, "copyDatabase");
		Activity browser = next(s);
		TextView selected = (TextView) browser.findViewById(R.id.selectedFile);
		// The offered name is cbk, four digits, two, two and six digits, then .cbk; it changes
		// with the moment of the backup, so only its pattern is checked.
		assertTrue(selected.getText().toString().matches("cbk\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.cbk"));
		if (as != null) {
			selected.setText(as);
		}
		String name = selected.getText().toString();
		browser.findViewById(R.id.ok).performClick();
		// The browser's result code and intent are handed back to Settings as its activity result,
		// which goes on to copy the file or to ask about overwriting it.
		answer(s, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// The copy is looked for on the card under the name that was in the field when OK was
		// pressed.
		return new File(card(), name);
	}

	/**
	 * The backup thread's last step is its message box: waits for a new one (not the box shown
	 * before, nor the progress dialog), so that the thread is done before the test ends.
	 */
	private static void awaitCreated(SettingsActivity s, File copy, AlertDialog before) throws InterruptedException {
		String created = s.getString(R.string.backupCreated);
		// Polls at most 200 times with 50 ms sleeps, about 10 seconds, until a box other than the
		// one passed in shows a message starting with the created text; a timeout falls through to
		// the assertion below.
		for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() == before || !message().startsWith(created)); i++) {
			Thread.sleep(50);
			idle();
		}
		// The full message is the created text followed by the copy's absolute path.
		assertEquals(created + copy.getAbsolutePath(), message());
	}

	@Test
	public void backupCopyAsksBeforeOverwriting() throws Exception {
		card();
		firstLogin();
		SettingsActivity s = settings();
		// The latest box from before the backup is kept, so the wait does not take it for the
		// thread's answer.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		File copy = backup(s, null);
		awaitCreated(s, copy, shown);
		// The copy must match the live database file byte for byte.
		byte[] db = Files.readAllBytes(app().getDatabasePath("cellbox.db").toPath());
		assertArrayEquals(db, Files.readAllBytes(copy.toPath()));

		// The copy's content is replaced with a marker, so a refused overwrite can be told apart
		// from an accepted one.
		Files.write(copy.toPath(), "old".getBytes());
		backup(s, copy.getName());
		// Answering No must leave the marker in place.
		click(dialog(), R.id.confirmNo);
		assertEquals("old", new String(Files.readAllBytes(copy.toPath())));

		backup(s, copy.getName());
		// Taken after the confirm dialog has appeared and before Yes, so only a box raised after
		// the answer ends the wait.
		shown = ShadowAlertDialog.getLatestAlertDialog();
		click(dialog(), R.id.confirmYes);
		awaitCreated(s, copy, shown);
		assertArrayEquals(db, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void fileBrowserCreatesFolderAndRefusesBadName() throws Exception {
		File card = card();
		// A file of 12005 bytes is listed with its thousands split by a space, as 12 005.
		Files.write(new File(card, "photos.zip").toPath(), new byte[12005]);
		firstLogin();
		SettingsActivity s = settings();
		tapPreference(s, "copyDatabase");
		FileExportActivity browser = next(s);
		assertTrue(rows(browser, R.id.filesListView).contains("photos.zip 12 005"));
		shadowOf(browser).clickMenuItem(FileExportActivity.MenuCreateFolder);
		Dialog create = dialog();
		// A name holding a slash is refused with a message that repeats the name, and the same
		// dialog is used again for the next try.
		type(create, R.id.folderName, "a/b");
		click(create, R.id.ok);
		assertEquals(s.getString(R.string.invalidFolderName) + "a/b", message());
		type(create, R.id.folderName, "Backups");
		click(create, R.id.ok);
		// The accepted name becomes a real folder on the card and a row in the list.
		assertTrue(new File(card, "Backups").isDirectory());
		assertTrue(rows(browser, R.id.filesListView).contains("Backups"));
	}

	@Test
	public void liteBuildGatesSettings() throws Exception {
		// The device reports the fingerprint feature, so the fingerprint switch below is tried on
		// a device that has the sensor.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		firstLogin();
		SettingsActivity s = settings();
		String lite = app().getString(ru.evlatra.cellbox.android.lite.R.string.liteFeature);
		for (String key : Arrays.asList("openDatabase", "exportCSV", "changePassword")) {
			tapPreference(s, key);
			// The key is the failure message, so a broken gate names the preference concerned.
			assertEquals(key, lite, ((TextView) dialog().findViewById(R.id.liteFeature)).getText().toString());
			click(dialog(), R.id.ok);
		}
		// Turning fingerprint on is refused with the same lite dialog and is not stored.
		assertFalse(enter(s, R.string.pref_fingerPrint, true));
		assertEquals(lite, ((TextView) dialog().findViewById(R.id.liteFeature)).getText().toString());
	}

	@Test
	public void unavailableStorageOffersDefaultOrExit() throws Exception {
		firstLogin();
		// The folder gone is never created, so the storage path points into a missing directory
		// under the cache.
		File gone = new File(app().getCacheDir(), "gone/cellbox.db");
		// Both buttons are tried in turn, and the path is set again each round because OK clears
		// it.
		for (int button : new int[] { R.id.ok, R.id.cancel }) {
			app().setStoragePath(gone.getPath());
			Activity first = restart();
			MessageActivity message = next(first);
			assertEquals(app().getString(R.string.storageUnavailable), text(message.findViewById(R.id.messageText)));
			message.findViewById(button).performClick();
			idle();
			if (button == R.id.ok) {
				// OK clears the custom path and starts the main Cellbox activity again.
				assertNull(app().getStoragePath());
				assertEquals(Cellbox.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
			} else {
				// Cancel stops the service instead.
				assertNotNull(shadowOf(app()).getNextStoppedService());
			}
		}
	}

	@Test
	public void mediaUnmountedClosesStorageAndExits() throws Exception {
		File card = card();
		// The card is marked removable, so the unmount broadcast for it covers the storage file
		// kept there.
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		File db = new File(card, "cellbox.db");
		db.createNewFile();
		app().setStoragePath(db.getPath());
		firstLogin();
		// The broadcast names the card's folder as a file URI.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
		idle();
		assertTrue(main.get().isFinishing());
		// The message screen is not running yet, so it is built from the intent that the app
		// started.
		Intent abort = shadowOf(app()).getNextStartedActivity();
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, abort).setup().get();
		assertEquals(app().getString(R.string.storageInaccessible), text(message.findViewById(R.id.messageText)));
		message.findViewById(R.id.ok).performClick();
		// OK on that message stops the service.
		assertNotNull(shadowOf(app()).getNextStoppedService());
	}
}
