package ru.evlatra.cellbox.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.evlatra.cellbox.android.controls.ControlField;
import ru.evlatra.cellbox.android.controls.ControlTextView;
import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * Drives the app as Android would under Robolectric: the Application Me from the manifest, its
 * WaiterService bound and started, the launcher activity, its dialogs and the activities it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PreparedDialogs.class)
public abstract class AppDriver {

	/**
	 * Android prepares a managed dialog each time it is shown; Robolectric's activity only when it
	 * builds it. This shadow prepares it again, as Android does.
	 */
	@Implements(Activity.class)
	public static class PreparedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog shown = getDialogById(id);
			if (shown == null) {
				return super.showDialog(id, args);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown));
			shown.show();
			return true;
		}
	}

	public static final String PASSWORD = "secret1";

	protected static Me app() {
		return (Me) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	protected static WaiterService service() throws Exception {
		return (WaiterService) field(app(), "waiterService");
	}

	/**
	 * Hands the recorded start intent to the bound service, as Android would.
	 */
	protected static void deliverServiceStart() throws Exception {
		idle();
		Intent start = shadowOf(app()).getNextStartedService();
		service().onStartCommand(start, 0, 1);
	}

	/**
	 * Each test is a new process to the app: its singleton and waiter go with the test.
	 */
	@After
	public void endProcess() throws Exception {
		WaiterService service = service();
		if (service != null && service.getWaiter().isAlive()) {
			service.getWaiter().interrupt();
			service.getWaiter().join(5000);
		}
		for (Field f : new Field[] { Me.class.getDeclaredField("me"), LoginDialog.class.getDeclaredField("tries") }) {
			f.setAccessible(true);
			f.set(null, f.getType() == int.class ? (Object) 0 : null);
		}
	}

	protected static ActivityController<Cellbox> main;

	protected static Cellbox launch() {
		idle();
		main = Robolectric.buildActivity(Cellbox.class).setup();
		return main.get();
	}

	/** The first screen after the app's state was dropped, as at a later start of the process. */
	protected static Cellbox restart() {
		app().setEncipher(null);
		app().setDecipher(null);
		app().setFolders(null);
		app().setCurrentFolder(null);
		return launch();
	}

	/**
	 * The main screen goes to the back for another screen, and comes back.
	 */
	protected static Cellbox resumeMain() {
		main.pause().stop().restart().start().resume();
		idle();
		return main.get();
	}

	/**
	 * Waits for a screen's worker thread to finish it.
	 */
	protected static void awaitFinish(Activity a) throws InterruptedException {
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			idle();
		}
		idle();
	}

	/**
	 * Menu Add data, a row of select_template_dialog (0 is a folder), then the new screen.
	 */
	protected static DataActivity addData(int row) {
		Cellbox m = main.get();
		shadowOf(m).clickMenuItem(Cellbox.MenuAddData);
		Dialog select = dialog();
		ListView templates = (ListView) select.findViewById(R.id.templatesListView);
		shadowOf(templates).performItemClick(row);
		idle();
		return next(m);
	}

	/**
	 * Saves the screen and returns to the main screen.
	 */
	protected static Cellbox save(DataActivity data) throws InterruptedException {
		data.findViewById(R.id.save).performClick();
		awaitFinish(data);
		return resumeMain();
	}

	/**
	 * Taps a row of the main list; a folder opens itself.
	 */
	protected static Activity tap(int row) {
		Cellbox m = main.get();
		ListView list = (ListView) m.findViewById(R.id.dataIndicesListView);
		shadowOf(list).performItemClick(row);
		idle();
		Activity opened = next(m);
		if (opened.isFinishing()) {
			resumeMain();
		}
		return opened;
	}

	/**
	 * Builds the activity that a started, as Android would start it.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	protected static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * First start: the new master password twice, then the main screen.
	 */
	protected static Cellbox firstLogin() {
		Cellbox first = launch();
		Dialog login = dialog();
		type(login, R.id.enterMasterPassword, PASSWORD);
		type(login, R.id.verifyPassword, PASSWORD);
		click(login, R.id.ok);
		return started(launch());
	}

	/**
	 * The names the main list shows, one a row.
	 */
	protected static String rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(text(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return sb.toString();
	}

	/** The control showing the field with this key, or with label its label. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, String key, boolean label) {
		if (v instanceof ControlField && (v instanceof ControlTextView) == label && ((ControlField) v).getField() != null
				&& key.equals(((ControlField) v).getField().getKey())) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), key, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static <T extends View> T control(View v, String key) {
		return find(v, key, false);
	}

	protected static <T extends View> T control(Activity a, String key) {
		return control(a.findViewById(R.id.layoutToInflateData), key);
	}

	/** The field's setup button, then its entry with this label. */
	protected static void setup(Activity a, String key, int label) {
		View labelRow = (View) find(a.findViewById(R.id.layoutToInflateData), key, true).getParent();
		ViewGroup table = (ViewGroup) labelRow.getParent();
		ViewGroup row = (ViewGroup) table.getChildAt(table.indexOfChild(labelRow) + 1);
		row.getChildAt(row.getChildCount() - 1).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (a.getString(label).equals(items.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(a.getString(label) + " is not offered");
	}

	/** The activity a asked a result of returns this one, as Android hands it back. */
	protected static Intent answer(Activity a, int resultCode, Intent result) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, resultCode, result);
		idle();
		return asked;
	}

	/** The memory card, mounted. */
	protected static File card() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/** A small picture on the memory card. */
	protected static File png(String name) throws Exception {
		File f = new File(card(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** In the file browser a started, the memory card's file with this name is picked. */
	protected static void pick(Activity a, String name) {
		Activity browser = next(a);
		ListView files = (ListView) browser.findViewById(R.id.filesListView);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (text(files.getAdapter().getView(i, null, files)).contains(name)) {
				shadowOf(files).performItemClick(i);
				break;
			}
		}
		answer(a, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	/** Long-press on a row of the main list, then an item of its context menu. */
	protected static void contextItem(int row, int itemId) {
		Cellbox m = main.get();
		ContextMenuBuilder menu = new ContextMenuBuilder(m);
		m.onCreateContextMenu(menu, m.findViewById(R.id.dataIndicesListView),
				new AdapterView.AdapterContextMenuInfo(null, row, 0));
		m.onContextItemSelected(menu.findItem(itemId));
		idle();
	}

	/** The main screen relaunched after login stands for the start it asked for. */
	private static Cellbox started(Cellbox relaunched) {
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the request is served
		}
		return relaunched;
	}

	/** A later start: the master password, then the main screen. */
	protected static Cellbox login() {
		restart();
		type(dialog(), R.id.enterMasterPassword, PASSWORD);
		click(dialog(), R.id.ok);
		return started(launch());
	}

	/** Menu Add data, a folder, its name, Save. */
	protected static Cellbox folder(String name) throws InterruptedException {
		DataActivity folder = addData(0);
		((TextView) control(folder, folder.getString(R.string.folder))).setText(name);
		return save(folder);
	}

	/** The app's notification in the status bar, or null. */
	protected static Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(app().NOTIFICATION);
	}

	protected static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = text(g.getChildAt(i));
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return sb.toString();
	}

}
