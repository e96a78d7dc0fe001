package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * Log in, lock, unlock and exit, each driven from the app's start.
 */
public class LoginLockExitTest extends AppDriver {

	/** The first screen after the app's state was dropped, as at a later start of the process. */
	private static Cellbox restart() {
		app().setEncipher(null);
		app().setDecipher(null);
		app().setFolders(null);
		app().setCurrentFolder(null);
		return launch();
	}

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
		app().savePreferences();
		restart();
		type(dialog(), R.id.enterMasterPassword, PASSWORD);
		click(dialog(), R.id.ok);
		assertEquals("/Folder/", header(launch()));
	}
}
