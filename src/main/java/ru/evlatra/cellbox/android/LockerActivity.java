/*
 * Lock screen that the app shows while its data is locked. It unlocks by master password or, where
 * this is enabled, by fingerprint. Each successful path checks a credential against the shared
 * Storage through Checker, unlocks the Waiter, clears the Checker and finishes. Three wrong
 * passwords close the activity and force the app to exit. Touch, resume and user-interaction
 * events all call Me.touch. The Back key sends the app to the background instead of leaving the
 * lock screen.
 */
package ru.evlatra.cellbox.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.storage.Checker;
import ru.evlatra.cellbox.android.storage.Storage;

public final class LockerActivity extends ControlActivity implements View.OnClickListener, ControllableUiElement {
    private static final String TAG = LockerActivity.class.getName();
    /**
     * Keeps a second fingerprint identify dialog from starting while one is pending. It is set
     * just before the dialog starts and reset when the listener finishes.
     */
    private boolean onReadyIdentify = false;
    private Storage storage;
    // number of failed unlock attempts
    private int counter = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker);
        // The storage is read once here. If it is null, the OK handler unlocks without checking a
        // password.
        storage = Me.getMe().getStorage();
        setTitle(R.string.cellboxLiteLocked);
        ImageButton imageButton = (ImageButton)findViewById(R.id.imageLocked);
        imageButton.setImageResource(R.drawable.login);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Calling touch at start registers activity before the password field and buttons are
        // wired up.
        touch();
        SimpleEditText editTextBox = (SimpleEditText)findViewById(R.id.enterMasterPassword);
        editTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextBox.setTransformationMethod(new PasswordTransformationMethod());
        final SimpleButton okButton = (SimpleButton)findViewById(R.id.ok);
        final SimpleButton exitButton = (SimpleButton)findViewById(R.id.exit);
        okButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // Fingerprint unlock is tried only when the app setting allows it. Each early return
        // leaves password entry as the only way in.
        if(Checker.isFingerPrintEnabled(this)) {
            onReadyIdentify = false;
            SpassFingerprint spassFingerprint = new SpassFingerprint(this);
            Spass spass = new Spass();
            if(spass == null || spassFingerprint == null)
                return;
            try {
                // If the SDK fails to initialize, it throws here and fingerprint use is skipped
                // quietly.
                spass.initialize(this);
            } catch(Exception e) {
                return;
            }
            boolean isFeatureEnabled = spass.isFeatureEnabled(0);
            if(isFeatureEnabled) {
                // Identification starts only when a finger is registered on the device.
                // Identification runs asynchronously, and its result arrives in
                // LoginFingerPrintListener.onFinished.
                if(spassFingerprint.hasRegisteredFinger()) {
                    LoginFingerPrintListener loginFingerPrintListener = new LoginFingerPrintListener(this);
                    if(!onReadyIdentify) {
                        onReadyIdentify = true;
                        spassFingerprint.startIdentifyWithDialog(this, loginFingerPrintListener, true);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Me.getMe().touch();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Back does not close the lock screen. It asks the Waiter to move the app to the
        // background and consumes the key.
        if(key == KeyEvent.KEYCODE_BACK) {
            Me.getMe().getWaiter().forceToBackground();
            return(true);
        }
        else
            return(super.onKeyDown(key, event));
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ok) {
            SimpleEditText editTextBox = (SimpleEditText)findViewById(R.id.enterMasterPassword);
            String text = editTextBox.getText().toString();
            // Empty or whitespace-only input is ignored and does not count as a failed try.
            if(text == null || text.trim().length() == 0)
                return;
            if(storage == null) {
                // If unlock returns false, the main activity is restarted instead.
                if(!Me.getMe().getWaiter().unlock())
                    Me.restartMainActivity(null);
                return;
            }
            // A non-null Checker means the text matched the stored credential. After unlocking,
            // the Checker is cleared before the activity finishes.
            Checker ch = Checker.getChecker(storage, text);
            if(ch != null) {
                if(!Me.getMe().getWaiter().unlock())
                    Me.restartMainActivity(null);
                ch.clear();
                finish();
            }
            else {
                counter++;
                StringBuilder msg = new StringBuilder();
                msg.append(getString(R.string.wrongPassword));
                // The remaining tries are shown as 3 minus counter. For example, after the first
                // miss the message ends in " 2".
                msg.append(" ").append(3 - counter);
                Toast.makeText(LockerActivity.this, msg.toString(), Toast.LENGTH_LONG).show();
                editTextBox.selectAll();
            }
            // This check runs after either branch. Only wrong passwords raise counter, so it fires
            // on the third miss, closes the screen and schedules a forced exit with a 5000 ms
            // argument.
            if(counter >= 3) {
                finish();
                Me.getMe().forceExit(5000L);
            }
        }
        else
        {
            // Any click other than OK exits the app. The Exit button also finishes the activity
            // first.
            if(v.getId() == R.id.exit) {
                finish();
            }
            Me.getMe().forceExit();
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Me.getMe().touch();
    }

    @Override
    public void touch() {
        Me.getMe().touch();
    }

    @Override
    public void close() {
        finish();
    }



    /**
     * Receives the asynchronous fingerprint result. It turns a successful scan into a password
     * check using the stored fingerprint hash.
     */
    private class LoginFingerPrintListener implements SpassFingerprint.IdentifyListener {
        private Context context;

        LoginFingerPrintListener(Context context) {
            this.context = context;
        }

        @Override
        public void onFinished(int eventStatus) {
            // The guard is cleared on every outcome so that a later onStart can start
            // identification again.
            onReadyIdentify = false;
            // The status checks accept both a fingerprint match and the dialog's backup password
            // path as success.
            if(eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
                String fingerPrintHash = Checker.getFingerPrintHash(context);
                Checker ch = Checker.getChecker(Me.getMe().getStorage(), fingerPrintHash);
                if(ch != null) {
                    Me.getMe().getWaiter().unlock();
                    ch.clear();
                    finish();
                }
                else {
                    // The scan succeeded but the derived hash no longer opens the storage.
                    // Confirming the alert removes the three fingerprint preferences, which turns
                    // the fingerprint setup off.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.warningTitle)
                            .setMessage(context.getString(R.string.fingerPrintBroken))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences prefs = getSharedPreferences("cellbox_preferences", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove(context.getString(R.string.pref_fingerPrintHash));
                                    editor.remove(context.getString(R.string.pref_fingerPrintSalt));
                                    editor.remove(context.getString(R.string.pref_fingerPrint));
                                    editor.commit();
                                }
                            })
                            .show();
                }
            }
            else {
                // A failed scan only shows the status name. Password entry stays available.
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
