/*
 * Covers the password prompt, locking and exiting, each from a launch or a restart, with
 * Robolectric shadows reading toasts, notifications, started activities and stopped services. A
 * first start wants two equal passwords of at least four characters; later starts ask once and
 * allow three tries. The waiter thread behind the service drives auto-lock, auto-exit and the
 * delayed exit; tests shorten its periods and join it to wait for the outcome, calling onDestroy
 * by hand. A fake call-log provider records what the app deletes on exit.
 */
package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * Log in, lock, unlock and exit, each driven from the app's start.
 */
public class LoginLockExitTest extends AppDriver {

	private static String header(Cellbox main) {
		return ((android.widget.TextView) main.findViewById(R.id.header)).getText().toString();
	}

	@Test
	public void firstStartRefusesDifferentAndShortPasswords() {
		Cellbox first = launch();
		Dialog login = dialog();
		type(login, R.id.enterMasterPassword, "abcd");
		type(login, R.id.verifyPassword, "abce");
		click(login, R.id.ok);
		assertEquals(app().getString(R.string.notIdenticalPasswords), ShadowToast.getTextOfLatestToast());
		type(login, R.id.enterMasterPassword, "abc");
		type(login, R.id.verifyPassword, "abc");
		click(login, R.id.ok);
		// The minimum length is appended to the toast, so the three-character password shows 4 and
		// the four-character one is accepted below.
		assertEquals(app().getString(R.string.tooShortPassword) + "4", ShadowToast.getTextOfLatestToast());
		assertFalse(app().isRunningWell());
		type(login, R.id.enterMasterPassword, "abcd");
		type(login, R.id.verifyPassword, "abcd");
		click(login, R.id.ok);
		assertEquals("/", header(next(first)));
	}

	@Test
	public void laterStartAsksOnceThenRefusesWrongPassword() throws Exception {
		firstLogin();
		restart();
		Dialog login = dialog();
		// A later start hides the verify row; the toast suffix counts the tries left, 2 after one
		// wrong of three.
		assertFalse(login.findViewById(R.id.checkRow).isShown());
		type(login, R.id.enterMasterPassword, "wrong");
		click(login, R.id.ok);
		assertEquals(app().getString(R.string.wrongPassword) + " 2", ShadowToast.getTextOfLatestToast());
		assertFalse(app().isRunningWell());
		type(login, R.id.enterMasterPassword, PASSWORD);
		click(login, R.id.ok);
		assertTrue(app().isRunningWell());
	}

	@Test
	public void thirdWrongPasswordExitsFiveSecondsLater() throws Exception {
		deliverServiceStart();
		firstLogin();
		Cellbox again = restart();
		Dialog login = dialog();
		for (int i = 0; i < 3; i++) {
			type(login, R.id.enterMasterPassword, "wrong");
			click(login, R.id.ok);
		}
		assertEquals(app().getString(R.string.exceedMaximumNumberOfTries), ShadowToast.getTextOfLatestToast());
		// Android destroys the stopped service; the waiter keeps going for the delay.
		WaiterService service = service();
		service.onDestroy();
		Thread.sleep(2000);
		// Two seconds after the third failure the waiter is still alive; the join waits up to
		// eight more, after which storage is gone and the screen finishing.
		assertTrue(service.getWaiter().isAlive());
		service.getWaiter().join(8000);
		assertFalse(service.getWaiter().isAlive());
		assertNull(app().getStorage());
		assertTrue(again.isFinishing());
	}

	@Test
	public void restartOpensTheFolderLastUsed() throws Exception {
		firstLogin();
		save(addData(0));
		tap(0);
		assertEquals("/Folder/", header(main.get()));
		// Preferences are saved by hand before the restart so the opened folder is kept.
		app().savePreferences();
		restart();
		type(dialog(), R.id.enterMasterPassword, PASSWORD);
		click(dialog(), R.id.ok);
		assertEquals("/Folder/", header(launch()));
	}

	private static void awaitLock() throws InterruptedException {
		// Polls up to 150 times at 100 ms, about fifteen seconds, then runs pending work once.
		for (int i = 0; i < 150 && !app().isLocked(); i++) {
			Thread.sleep(100);
		}
		idle();
	}

	@Test
	public void autoLockShowsLockerWhichUnlocksOrExits() throws Exception {
		deliverServiceStart();
		firstLogin();
		// A lock period of 1 makes the waiter lock almost at once.
		service().getWaiter().setLockPeriod(1);
		awaitLock();
		assertTrue(app().isLocked());
		Notification locked = notification();
		assertEquals(app().getString(R.string.locked), shadowOf(locked).getContentText());
		// The locker is built from the notification's own content intent, as a tap on it would
		// open.
		Intent open = shadowOf(locked.contentIntent).getSavedIntent();
		LockerActivity locker = Robolectric.buildActivity(LockerActivity.class, open).setup().get();
		((android.widget.EditText) locker.findViewById(R.id.enterMasterPassword)).setText("wrong");
		locker.findViewById(R.id.ok).performClick();
		assertEquals(app().getString(R.string.wrongPassword) + " 2", ShadowToast.getTextOfLatestToast());
		service().getWaiter().setLockPeriod(Waiter.LOCK_PERIOD);
		((android.widget.EditText) locker.findViewById(R.id.enterMasterPassword)).setText(PASSWORD);
		locker.findViewById(R.id.ok).performClick();
		idle();
		assertFalse(app().isLocked());
		assertTrue(locker.isFinishing());
		// Unlocking finishes the locker and starts the main Cellbox screen.
		assertEquals(Cellbox.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		// Locking again and pressing exit on a new locker ends with no storage once the waiter
		// finishes.
		app().getWaiter().lock();
		locker = Robolectric.buildActivity(LockerActivity.class, open).setup().get();
		locker.findViewById(R.id.exit).performClick();
		service().onDestroy();
		service().getWaiter().join(5000);
		assertNull(app().getStorage());
	}

	@Test
	public void screenOffLocksOnlyWithLockWithScreen() throws Exception {
		deliverServiceStart();
		firstLogin();
		app().setLockWithScreen(false);
		// With lock-with-screen off a screen-off broadcast leaves the app unlocked; switched on,
		// the same broadcast locks it.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(app().isLocked());
		app().setLockWithScreen(true);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(app().isLocked());
	}

	@Test
	public void autoExitClosesScreensAndExits() throws Exception {
		deliverServiceStart();
		Cellbox shown = firstLogin();
		assertNotNull(notification());
		service().getWaiter().setExitPeriod(1);
		// An exit period of 1 ends the waiter soon; the join waits up to fifteen seconds, after
		// which the screen is finishing, storage and cipher are gone and no notification is left.
		service().getWaiter().join(15000);
		idle();
		assertTrue(shown.isFinishing());
		assertNull(app().getStorage());
		assertNull(app().getEncipher());
		assertNull(notification());
	}

	/** Menu Exit, then a button of confirm_exit_dialog. */
	private static void menuExit(int button) {
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuExit);
		click(dialog(), button);
	}

	@Test
	public void exitOnRequestAsksFirstAndBackGoesToParent() throws Exception {
		firstLogin();
		save(addData(0));
		tap(0);
		// Back inside a folder goes to its parent; at the root it asks to exit, and No keeps
		// storage open.
		back(main.get());
		assertEquals("/", header(main.get()));
		menuExit(R.id.confirmNo);
		assertNotNull(app().getStorage());
		back(main.get());
		assertTrue(dialog() instanceof ConfirmExitDialog && dialog().isShowing());
		click(dialog(), R.id.confirmYes);
		// Yes stops the service, seen as a stopped-service intent.
		assertNotNull(shadowOf(app()).getNextStoppedService());
	}

	/** Android's call log, holding what the app asks it to delete. */
	public static class CallLog extends ContentProvider {
		/**
		 * Static so the test can read it, and cleared at the test's start since it outlives each
		 * test.
		 */
		static ArrayList<String> deleted = new ArrayList<String>();

		public boolean onCreate() { return true; }
		/**
		 * Every query returns one row whose number matches the one dialed in the exit test.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "number" });
			c.addRow(new Object[] { 1, "5551234" });
			return c;
		}
		/**
		 * Records only the first selection argument, the number the app asks to delete.
		 */
		public int delete(Uri u, String s, String[] a) { deleted.add(a[0]); return 1; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void exitWithClearCallLogsDeletesDialedNumbers() throws Exception {
		// Registered under the call_log authority so the app's call-log requests reach this
		// provider.
		Robolectric.buildContentProvider(CallLog.class).create("call_log");
		CallLog.deleted.clear();
		deliverServiceStart();
		firstLogin();
		app().setClearCallLogs(true);
		app().addDialedNumber("5551234");
		menuExit(R.id.confirmYes);
		service().onDestroy();
		service().getWaiter().join(5000);
		assertEquals("[5551234]", CallLog.deleted.toString());
	}
}
