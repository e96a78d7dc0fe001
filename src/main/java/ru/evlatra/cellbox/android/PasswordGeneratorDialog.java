/*
 * Builds a random password from a length field and two spinner positions, then writes it into the
 * EditText handed over in the bundle. The constructor runs doOnPrepare to take that EditText, and
 * onCreate inflates the layout and fills both spinners from array resources. On ok, onClick builds
 * the alphabet with alphabet, draws each character with SecureRandom and sets the text. Cancel and
 * a successful ok both dismiss the dialog.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.security.SecureRandom;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleSpinner;

/**
 * Makes a random password of the chosen length, cases and character set, and puts it into the
 * password field's edit text handed in under key.editText.
 */
public class PasswordGeneratorDialog extends ControlDialog implements View.OnClickListener {

	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final String SYMBOLS = "!#$%&*+-=?@_";
	// by position of R.array.cases
	private static final String[] CASES = { LOWER + UPPER, LOWER, UPPER };

	private EditText editText;

	public PasswordGeneratorDialog(ControlActivity activity, Bundle bundle) {
		super(activity);
		// Runs here so editText is set before any click; a null bundle leaves it unset.
		doOnPrepare(activity, bundle);
	}

	@Override
	public void doOnPrepare(ControlActivity activity, Bundle bundle) {
		if (bundle != null) {
			editText = bundle.getParcelable(Constants.KEY_EDIT_TEXT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_generator_dialog);
		setTitle(R.string.generatePassword);
		spinner(R.id.cases, R.array.cases);
		spinner(R.id.charsets, R.array.charsets);
		((SimpleButton) findViewById(R.id.ok)).setOnClickListener(this);
		((SimpleButton) findViewById(R.id.cancel)).setOnClickListener(this);
	}

	private void spinner(int id, int array) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), array,
				R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		((SimpleSpinner) findViewById(id)).setAdapter(adapter);
	}

	/**
	 * The characters of R.array.charsets at position charset: letters and digits, letters,
	 * digits, or letters, digits and symbols; letters in the chosen cases.
	 */
	static String alphabet(int cases, int charset) {
		// cases must be 0 to 2, the spinner positions of R.array.cases, or the array index throws.
		String letters = CASES[cases];
		// Example: cases 1 with charset 3 gives 26 lowercase + 10 digits + 12 symbols = 48
		// characters. Position 0, or any unlisted one, with cases 0 gives 26 + 26 + 10 = 62.
		switch (charset) {
		case 1:
			return letters;
		case 2:
			return DIGITS;
		case 3:
			return letters + DIGITS + SYMBOLS;
		default:
			return letters + DIGITS;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			int length;
			try {
				// Text that is not an integer returns before dismiss, so the dialog stays open for
				// correction.
				length = Integer.parseInt(((SimpleEditText) findViewById(R.id.passwordLength)).getText().toString().trim());
			} catch (NumberFormatException e) {
				return;
			}
			String chars = alphabet(((SimpleSpinner) findViewById(R.id.cases)).getSelectedItemPosition(),
					((SimpleSpinner) findViewById(R.id.charsets)).getSelectedItemPosition());
			SecureRandom random = new SecureRandom();
			StringBuilder password = new StringBuilder();
			// A zero or negative length skips the loop and sets an empty password.
			for (int i = 0; i < length; i++) {
				// nextInt(n) is uniform over 0 to n-1, so each alphabet character is equally
				// likely at every position.
				password.append(chars.charAt(random.nextInt(chars.length())));
			}
			editText.setText(password);
		}
		dismiss();
	}

}
