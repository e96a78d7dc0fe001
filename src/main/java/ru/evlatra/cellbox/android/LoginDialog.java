/*
 * Login dialog shown over a ControlActivity that either checks the master password or, on the
 * first run, sets it. It is set up in order: the constructor captures the activity, onCreate wires
 * buttons and listeners, and onStart resets the fields and may start fingerprint identification. A
 * match or a new password leads to login. login installs the Checker's cipher in Me, clears the
 * Checker, unlocks the Waiter and dismisses the dialog. The failed-try counter is static, so it
 * spans dialog instances for the life of the process.
 */
package ru.evlatra.cellbox.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.storage.Checker;
import ru.evlatra.cellbox.android.storage.Folder;

public final class LoginDialog extends ControlDialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
    public static final int MAX_TRIES = 3;
    public static final int MIN_LENGTH = 4;
    /**
     * Static, so reopening the dialog does not reset the count. It is never decremented, even
     * after a successful login.
     */
    private static int tries = 0;
    private boolean onReadyIdentify = false;
    private SharedPreferences settings;
    /**
     * Chosen in onStart from the storage. It decides whether OK checks a password or sets a new
     * one.
     */
    private boolean firstLogin;
    private ControlActivity activity;


    /**
     * doOnPrepare stores the caller before onCreate runs, because onCreate registers that activity
     * as the dismiss listener.
     */
    public LoginDialog(ControlActivity callerActivity, Bundle extras) {
        super(callerActivity);
        doOnPrepare(callerActivity, extras);
    }

    @Override
    public void doOnPrepare(ControlActivity caller, Bundle extras) {
        activity = caller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touching outside the dialog cannot close it. The only ways out are the buttons and the
        // Back key.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.login_dialog);

        SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
        SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);
        SimpleButton more = (SimpleButton) findViewById(R.id.more);
        // The import button is hidden here and disabled again in onStart, so its click handler is
        // not reachable from this layout state.
        more.setVisibility(View.GONE);

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        more.setOnClickListener(this);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.login);
        setOnCancelListener(this);
        // The caller is informed when the dialog is dismissed after login.
        setOnDismissListener(activity);
        setOnKeyListener(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // settings is loaded here and not in onCreate. The fingerprint listener's alert handler
        // uses it, and that listener can only exist after this runs.
        settings = activity.getSharedPreferences("cellbox_preferences", Context.MODE_PRIVATE);
        firstLogin = checkFirstLogin();

        SimpleEditText editTextBox = (SimpleEditText) findViewById(R.id.enterMasterPassword);
        editTextBox.setTransformationMethod(new PasswordTransformationMethod());
        // Both password fields are emptied on every start, so an old entry does not survive the
        // dialog being shown again.
        if (editTextBox != null)
            editTextBox.setText("");

        SimpleEditText v = (SimpleEditText) findViewById(R.id.verifyPassword);
        if (v != null)
            v.setText("");
        v.setTransformationMethod(new PasswordTransformationMethod());

        final SimpleTextView pwdView = (SimpleTextView) findViewById(R.id.enterPasswordText);
        // For a returning user the verify row is hidden and only one password field is shown. On
        // the first run both fields stay visible.
        if (!firstLogin) {
            pwdView.setText(R.string.enterMasterPassword);
            setTitle(R.string.loginCellboxLite);
            ViewGroup checkRow = (ViewGroup) findViewById(R.id.checkRow);
            checkRow.setVisibility(View.GONE);
        } else {
            setTitle(R.string.loginCellboxFirstTimeLite);
            pwdView.setText(R.string.enterMasterPasswordFirstTime);
        }
        SimpleButton moreButton = (SimpleButton) findViewById(R.id.more);
        moreButton.setEnabled(false);

        // Focus is put on the master password field so that typing can start right away.
        SimpleEditText etb = (SimpleEditText) findViewById(R.id.enterMasterPassword);
        etb.setFocusable(true);
        etb.requestFocus();
        etb.performClick();

        // This is the same fingerprint start-up as in the lock screen, with the caller activity as
        // context. Any failure skips it quietly.
        if (Checker.isFingerPrintEnabled(activity)) {
            onReadyIdentify = false;
            SpassFingerprint spassFingerprint = new SpassFingerprint(activity);
            Spass spass = new Spass();
            if (spass == null || spassFingerprint == null)
                return;
            try {
                spass.initialize(activity);
            } catch (Exception e) {
                return;
            }
            boolean isFeatureEnabled = spass.isFeatureEnabled(0);
            if (isFeatureEnabled) {
                if (spassFingerprint.hasRegisteredFinger()) {
                    LoginFingerPrintListener loginFingerPrintListener = new LoginFingerPrintListener(activity);
                    if (!onReadyIdentify) {
                        onReadyIdentify = true;
                        spassFingerprint.startIdentifyWithDialog(activity, loginFingerPrintListener, true);
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Any button click counts as user activity before it is handled.
        onUserInteraction();
        switch (((SimpleButton) v).getId()) {
            case R.id.more:
                cancel();
                Intent intent = new Intent(activity, FileImportActivity.class);
                activity.startActivityForResult(intent, R.id.open);
                break;
            case R.id.ok:
                // On the OK path, a failed IMEI check schedules a forced exit and shows a message.
                // The password is not checked.
                if (!Me.getMe().checkIMEI(activity)) {
                    Me.getMe().forceExit(5000L);
                    Toast.makeText(getContext(), "This is special version of Cellbox! Device IMEI is invalid!", Toast.LENGTH_LONG).show();
                    return;
                }
                SimpleEditText editTextBox = (SimpleEditText) findViewById(R.id.enterMasterPassword);
                final String text = editTextBox.getText().toString();
                final Checker ch;
                if (!firstLogin) {
                    // Password check for a returning user. A non-null Checker means the password
                    // is correct.
                    ch = Checker.getChecker(Me.getMe().getStorage(), text);
                    if (ch != null) {
                        // If the database is read-only, the user must acknowledge a warning, and
                        // login happens only when they confirm with OK.
                        if (!Me.getMe().getStorage().isWritableDatabase())
                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.warningTitle))
                                    .setMessage(activity.getString(R.string.cantWriteDatabase))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            login(ch);
                                        }
                                    })
                                    .show();
                        else
                            login(ch);
                    } else {
                        tries++;
                        StringBuilder msg = new StringBuilder();
                        // The message depends on how many tries remain. For example, after the
                        // first miss it shows the count 3 - 1 = 2. On the third miss it shows the
                        // "exceeded" text instead.
                        if (tries < MAX_TRIES) {
                            msg.append(this.getContext().getString(R.string.wrongPassword));
                            msg.append(" ").append(MAX_TRIES - tries);
                        } else
                            msg.append(this.getContext().getString(R.string.exceedMaximumNumberOfTries));
                        Toast.makeText(this.getContext(), msg.toString(), Toast.LENGTH_LONG).show();
                        editTextBox.selectAll();
                    }
                    // Checked after both branches, so it triggers on the miss that brings tries to
                    // MAX_TRIES.
                    if (tries >= MAX_TRIES)
                        Me.getMe().forceExit(5000L);
                } else {
                    SimpleEditText verifyBox = (SimpleEditText) findViewById(R.id.verifyPassword);
                    String verifypassword = verifyBox.getText().toString();
                    if ((verifypassword != null) && (text != null)) {
                        // On first login both entries must match exactly. On a mismatch, only the
                        // verify field is cleared and the main entry is selected for retyping.
                        if (verifypassword.compareTo(text) != 0) {
                            Toast.makeText(this.getContext(), R.string.notIdenticalPasswords, Toast.LENGTH_LONG).show();
                            editTextBox.selectAll();
                            verifyBox.setText("");
                        } else {
                            // Passwords shorter than MIN_LENGTH are rejected and both fields are
                            // cleared. For example, "abc" has length 3, which is less than 4, so
                            // the number 4 is appended to the message.
                            if (text.length() < MIN_LENGTH) {
                                editTextBox.setText("");
                                verifyBox.setText("");
                                editTextBox.setSelected(true);
                                StringBuilder msg = new StringBuilder();
                                msg.append(this.getOwnerActivity().getString(R.string.tooShortPassword));
                                msg.append(MIN_LENGTH);
                                Toast.makeText(this.getContext(), msg.toString(), Toast.LENGTH_LONG).show();
                            } else {
                                // A new password can only be saved to a writable database.
                                // Otherwise a toast explains why, with a different message from
                                // KitKat on.
                                if (!Me.getMe().getStorage().isWritableDatabase()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                        Toast.makeText(this.getContext(), activity.getString(R.string.cantWriteDatabaseKitKat), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(this.getContext(), activity.getString(R.string.cantWriteDatabase), Toast.LENGTH_LONG).show();
                                } else {
                                    // A default Checker is created from the new password and saved
                                    // under the root folder's id, then used to log in right away.
                                    final Checker defaultCh = Checker.getDefaultChecker(Me.getMe().getStorage(), text);
                                    defaultCh.save(Me.getMe().getStorage(), Folder.getRootFolder().getId());
                                    login(defaultCh);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.cancel:
                // Cancel closes the dialog and exits the app.
                cancel();
                Me.getMe().forceExit();
                break;
        }
    }


    private boolean checkFirstLogin() {
        return (Me.getMe().getStorage().isFirstLogin());
    }


    /**
     * Encryption and decryption both use the same cipher from the Checker. The Checker is cleared
     * before unlocking. If the Waiter cannot unlock, the caller activity is restarted.
     */
    private void login(final Checker ch) {
        Me.getMe().setEncipher(ch.getCipher());
        Me.getMe().setDecipher(ch.getCipher());
        ch.clear();
        System.gc();
        if (!Me.getMe().getWaiter().unlock())
            Me.restartMainActivity(activity);
        // The field is cleared before dismiss, but the dismiss listener registered in onCreate
        // still holds the activity and is called.
        activity = null;
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back exits the app instead of only closing the dialog. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Me.getMe().forceExit();
            return (true);
        } else
            return (false);
    }



    /**
     * Fingerprint result handler. A successful scan turns the stored fingerprint hash into a
     * Checker and, if it opens the storage, logs in the same way as a typed password.
     */
    private class LoginFingerPrintListener implements SpassFingerprint.IdentifyListener {
        private Context context;

        LoginFingerPrintListener(Context context) {
            this.context = context;
        }

        @Override
        public void onFinished(int eventStatus) {
            // Cleared on every result so that identification can start again on the next onStart.
            onReadyIdentify = false;
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
                String fingerPrintHash = Checker.getFingerPrintHash(context);
                Checker ch = Checker.getChecker(Me.getMe().getStorage(), fingerPrintHash);
                if (ch != null) {
                    login(ch);
                } else {
                    // The scan succeeded but the hash did not open the storage. Confirming the
                    // alert removes the stored fingerprint preferences through the settings loaded
                    // in onStart.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.warningTitle)
                            .setMessage(context.getString(R.string.fingerPrintBroken))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.remove(context.getString(R.string.pref_fingerPrintHash));
                                    editor.remove(context.getString(R.string.pref_fingerPrintSalt));
                                    editor.remove(context.getString(R.string.pref_fingerPrint));
                                    editor.commit();
                                }
                            })
                            .show();
                }
            } else {
                // The status name is appended to the failure text. The password field stays
                // available.
                Toast.makeText(context, context.getString(R.string.fingerPrintScanUnsuccessful) + SettingsActivity.getEventStatusName(eventStatus), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onStarted() {
        }
    }
}
