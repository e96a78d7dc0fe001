package ru.evlatra.cellbox.android;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;

import ru.evlatra.cellbox.android.lite.Cellbox;

/**
 * The start: on a new database the first-time login dialog, and after the same password twice
 * the main screen with the root folder. Prints what each screen shows.
 */
public class AppStartTest extends AppDriver {

	@Test
	public void firstStartAsksNewPasswordThenShowsRootFolder() throws Exception {
		deliverServiceStart();
		Cellbox first = launch();
		Dialog login = dialog();
		System.out.println("First screen: " + login.getWindow().getAttributes().getTitle() + " | "
				+ text(login.findViewById(R.id.loginDialog)));
		assertTrue(login instanceof LoginDialog);
		assertTrue(login.findViewById(R.id.checkRow).isShown());
		type(login, R.id.enterMasterPassword, PASSWORD);
		type(login, R.id.verifyPassword, PASSWORD);
		click(login, R.id.ok);
		Cellbox main = next(first);
		String header = ((android.widget.TextView) main.findViewById(R.id.header)).getText().toString();
		System.out.println("Main screen: " + main.getTitle() + " | header " + header + " | rows:\n"
				+ rows(main, R.id.dataIndicesListView));
		assertEquals("/", header);
		assertTrue(app().isRunningWell());
	}

}
