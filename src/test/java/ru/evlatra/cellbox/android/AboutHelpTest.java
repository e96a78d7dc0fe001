/*
 * Robolectric tests that drive the About dialog, its EULA and Buy button, the record screen's
 * Help, and the status-bar notification through AppDriver helpers. Each test starts with
 * firstLogin to set the master password and reach the main screen. Dialogs are read through the
 * latest-dialog shadows, so every check must come right after the click that opens its dialog.
 */
package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * About, its EULA and Buy, the record screen's Help, and the status-bar notification.
 */
public class AboutHelpTest extends AppDriver {

	/**
	 * The Options menu starts SettingsActivity, which next builds from the recorded intent.
	 */
	private static SettingsActivity settings() {
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuOptions);
		return next(main.get());
	}

	/**
	 * Calls the about preference's listener directly, then idles the main looper so the dialog is
	 * showing before dialog() reads the latest one.
	 */
	private static Dialog settingsAbout(SettingsActivity s) {
		Preference about = s.findPreference("about");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		idle();
		return dialog();
	}

	private static String version(Dialog about) {
		return ((TextView) about.findViewById(R.id.version)).getText().toString();
	}

	/** About, EULA: the agreement with accept and refuse. */
	private static AlertDialog eula(Dialog about) throws Exception {
		// Opens the EULA from About and checks its message against the whole asset. The "\\A"
		// delimiter makes the Scanner return the stream as one token.
		click(about, R.id.showEula);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		try (InputStream in = app().getAssets().open(app().getString(R.string.eula_asset))) {
			assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), shadowOf(eula).getMessage().toString());
		}
		return eula;
	}

	@Test
	public void aboutShowsVersionAndCreditsFromEveryMenu() throws Exception {
		firstLogin();
		// The expected version is the resource text followed by "1.0".
		String version = app().getString(R.string.versionCellboxLite) + "1.0";
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuAbout);
		Dialog about = dialog();
		assertEquals(version, version(about));
		ViewGroup credits = (ViewGroup) about.findViewById(R.id.creditsRow);
		TextView more = (TextView) about.findViewById(R.id.more);
		// The credits row starts empty. The first click on more loads creditsURL into a WebView
		// and switches the link to lessURL. The second click removes the WebView and shows moreURL
		// again. Html.fromHtml is applied because the TextView shows the rendered text.
		assertEquals(0, credits.getChildCount());
		click(about, R.id.more);
		assertTrue(about.isShowing());
		assertEquals(app().getString(R.string.creditsURL), shadowOf((WebView) credits.getChildAt(0)).getLastLoadedUrl());
		assertEquals(Html.fromHtml(app().getString(R.string.lessURL)).toString(), more.getText().toString());
		click(about, R.id.more);
		assertEquals(0, credits.getChildCount());
		assertEquals(Html.fromHtml(app().getString(R.string.moreURL)).toString(), more.getText().toString());
		click(about, R.id.ok);

		assertEquals(version, version(settingsAbout(settings())));
		// Row 3 of the template list; row 0 is a folder.
		DataActivity record = addData(3);
		shadowOf(record).clickMenuItem(DataActivity.MenuAbout);
		assertEquals(version, version(dialog()));
	}

	@Test
	public void eulaAcceptRestartsMainRefuseExits() throws Exception {
		firstLogin();
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuAbout);
		// Accepting finishes the main screen and starts Cellbox again. launch then builds a fresh
		// main screen so the refuse path can be checked too, and refusing stops a service.
		eula(dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.get().isFinishing());
		assertEquals(Cellbox.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		launch();
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuAbout);
		eula(dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.get().isFinishing());
		assertNotNull(shadowOf(app()).getNextStoppedService());
	}

	@Test
	public void eulaFromSettingsJustCloses() throws Exception {
		firstLogin();
		SettingsActivity s = settings();
		AlertDialog eula = eula(settingsAbout(s));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		eula = eula(settingsAbout(s));
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Opened from Settings, accept and refuse both only close the dialog: Settings keeps
		// running, no activity starts and no service stops.
		assertFalse(eula.isShowing() || s.isFinishing());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertNull(shadowOf(app()).getNextStoppedService());
	}

	@Test
	public void buyOpensTheMarketPage() throws Exception {
		firstLogin();
		shadowOf(main.get()).clickMenuItem(Cellbox.MenuAbout);
		click(dialog(), R.id.buy);
		Intent buy = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// The market link is built from the app's package name.
		assertEquals("http://market.android.com/details?id=" + app().getPackageName(), buy.getDataString());
	}

	@Test
	public void helpLoadsItsPage() throws Exception {
		firstLogin();
		DataActivity record = addData(3);
		shadowOf(record).clickMenuItem(DataActivity.MenuHelp);
		HelpActivity help = next(record);
		assertEquals(app().getString(R.string.helpDataURL), shadowOf((WebView) help.findViewById(R.id.helpHTML)).getLastLoadedUrl());
	}

	@Test
	public void notificationShowsActiveUnlessHidden() throws Exception {
		// Hands the recorded start intent to the bound service before login, so the notification
		// is posted.
		deliverServiceStart();
		firstLogin();
		Notification active = notification();
		assertEquals(app().getString(R.string.cellboxLite), shadowOf(active).getContentTitle());
		assertEquals(app().getString(R.string.active), shadowOf(active).getContentText());
		// Its channel must not be silenced, or the notification would not show.
		assertNotEquals(NotificationManager.IMPORTANCE_NONE,
				app().getNotificationManager().getNotificationChannel(active.getChannelId()).getImportance());

		// With hiding on and the current notification stopped, a later login followed by the
		// waiter's lock leaves no notification posted.
		app().setHideNotifications(true);
		app().stopNotification();
		login();
		app().getWaiter().lock();
		assertNull(notification());
	}
}
