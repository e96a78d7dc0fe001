/*
 * Dialog that changes the storage password. OK first checks the old password through
 * Checker.getChecker, then validates the two new entries in checkNewPassword. Only then does it
 * pass the checker and the trimmed new password to the storage's changePassword and dismiss. Wrong
 * old passwords are counted in a static counter, and once it reaches MAX_TRIES the dialog cancels
 * itself. Either constructor leaves activity and storage set before the dialog is shown.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.Checker;
import ru.evlatra.cellbox.android.storage.Storage;

public class ChangePasswordDialog extends ControlDialog implements View.OnClickListener {

    /**
     * Minimum length of the new password, measured after trimming: with 4, "abc" and " abc " are
     * rejected and "abcd" passes.
     */
    private static final int MIN_LENGTH = 4;
    private static final int MAX_TRIES = 3;
    /**
     * Static, so wrong attempts add up across every instance of this dialog; nothing in this class
     * resets it.
     */
    private static int tries = 0;
    private Storage storage;
    private Activity activity;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        storage = Me.getMe().getStorage();
    }

    public ChangePasswordDialog(Activity activity, Bundle bundle) {
        super(activity);
        this.activity = activity;
        storage = Me.getMe().getStorage();
    }

    /**
     * A ControlActivity goes through doOnPrepare, while a plain Activity sets the fields directly;
     * both reach the same state, with storage taken from the shared Me object.
     */
    public ChangePasswordDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.change_password_dialog);
        setTitle(R.string.changePassword);
        SimpleButton ok = (SimpleButton)findViewById(R.id.ok);
        SimpleButton cancel = (SimpleButton)findViewById(R.id.cancel);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.login);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All three fields are cleared each time the dialog is shown, so passwords typed during an
        // earlier showing are not left in it.
        SimpleEditText enteredPassword = (SimpleEditText)findViewById(R.id.enterNewPassword);
        enteredPassword.setText("");
        SimpleEditText enteredPassword2 = (SimpleEditText)findViewById(R.id.verifyNewPassword);
        enteredPassword2.setText("");
        SimpleEditText oldPassword = (SimpleEditText)findViewById(R.id.enterOldPassword);
        oldPassword.setText("");
    }

    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        if (button.getId() == R.id.ok)
        {
            boolean ok = false;
            SimpleEditText oldPasswordField = (SimpleEditText)findViewById(R.id.enterOldPassword);
            String oldPassword = oldPasswordField.getText().toString();
            // A null checker is handled as a wrong old password.
            Checker checker = Checker.getChecker(storage, oldPassword);
            if (checker == null){
                // Example with MAX_TRIES 3: the first miss makes tries 1 and shows wrongPassword
                // followed by " 2"; the third makes it 3, shows the exceeded message, and the
                // check below cancels the dialog.
                tries++;
                StringBuilder sb = new StringBuilder();
                if (tries<MAX_TRIES){
                    sb.append(getContext().getString(R.string.wrongPassword));
                    sb.append(" ").append(MAX_TRIES-tries);
                } else {
                    sb.append(getContext().getString(R.string.exceedMaximumNumberOfTries));
                }
                Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();
                oldPasswordField.selectAll();
            } else {
                ok = checkNewPassword();
                // An invalid new pair returns here, leaving the dialog open and skipping the tries
                // check; checkNewPassword has already shown the reason.
                if (!ok) return;
                SimpleEditText enteredPassword = (SimpleEditText)findViewById(R.id.enterNewPassword);
                // Trimmed the same way as in checkNewPassword, so the stored password is exactly
                // the one that was validated.
                String newPassword = enteredPassword.getText().toString().trim();
                Me.getMe().getStorage().changePassword(activity, checker, newPassword);
                dismiss();
            }
            if (tries>=MAX_TRIES) // may be tries have changed in previous if-else, so re-check
                cancel();
        } else {
            cancel();
        }
    }

    /**
     * Returns true only when both new entries, after trimming, are equal and at least MIN_LENGTH
     * long; on failure it clears or selects fields and shows a toast giving the reason.
     */
    private boolean checkNewPassword() {
        // return false if at least one password does not satisfies restrictions
        SimpleEditText enteredPassword1 = (SimpleEditText)findViewById(R.id.enterNewPassword);
        String password1 = enteredPassword1.getText().toString().trim();
        SimpleEditText enteredPassword2 = (SimpleEditText)findViewById(R.id.verifyNewPassword);
        String password2 = enteredPassword2.getText().toString().trim();
        // passwords must not be null
        if ((password1 == null) || (password2 == null))
            return false;
        // and must be identical
        if (password1.compareTo(password2) != 0){
            Toast.makeText(getContext(), R.string.notIdenticalPasswords, Toast.LENGTH_LONG).show();
            // On a mismatch the first entry stays selected for retyping and the confirmation is
            // emptied.
            enteredPassword1.selectAll();
            enteredPassword2.setText("");
            return false;
        }
        // and password length should be no fewer then MIN_LENGTH
        if (password1.length()<MIN_LENGTH){
            enteredPassword1.setText("");
            enteredPassword2.setText("");
            enteredPassword1.setSelected(true);
            StringBuilder sb = new StringBuilder();
            // The message is the tooShortPassword string with the number 4 appended directly, read
            // through the owner activity rather than getContext().
            sb.append(getOwnerActivity().getString(R.string.tooShortPassword)).append(MIN_LENGTH);
            Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
