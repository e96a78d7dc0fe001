/*
 * Builds the settings screen from R.xml.settings, stored in the "cellbox_preferences" file, and
 * attaches listeners that check typed values and push accepted ones into the Me singleton (waiter
 * periods, global font scale, lock and notification flags). Backup and import entries start
 * file-picker activities; their results come back through onActivityResult, which either copies
 * storage at once or shows a dialog. The dialog leaves its answer in controlBundle via
 * setControlBundle, and onDismiss reads it to finish the copy or import. The fingerprint entry is
 * enabled only when the Spass SDK initializes and reports the fingerprint feature. The activity
 * registers itself with Me in onCreate and unregisters in onDestroy, so Me can close it through
 * close().
 */
package ru.evlatra.cellbox.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleCheckedTextView;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.file.FileListElement;
import ru.evlatra.cellbox.android.lite.LiteDialog;
import ru.evlatra.cellbox.android.storage.Checker;
import ru.evlatra.cellbox.android.storage.Storage;
import ru.evlatra.cellbox.android.storage.j2me.Importer;
import ru.evlatra.cipher.Salt;

/**
 * Application settings activity.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements ControllableUiElement, DialogInterface.OnDismissListener, Bundleable
{
    private static final String TAG = SettingsActivity.class.getName();
    /**
     * Kept as a field because the preference listener and the identify callbacks change its
     * checked state long after onCreate.
     */
    private CheckBoxPreference fingerPrintPref;
    /**
     * Same file the preference screen writes; read here for current values and written directly
     * for the fingerprint hash and salt.
     */
    private SharedPreferences settings;
    /**
     * Reset to false before fingerprint setup and again whenever an identify attempt finishes.
     */
    private boolean onReadyIdentify;
    /**
     * Filled from preferences in fingerPrintDealer; stays null when nothing is stored or the
     * feature is unavailable.
     */
    private String fingerPrintHash = null;

    /**
     * One minute in milliseconds (60,000); time preferences are entered in minutes and multiplied
     * by this.
     */
    private static final int MINUTE = 60 * 1000;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration lets Me call close() on this screen; it is paired with the removal in
        // onDestroy.
        Me.getMe().addUiElementToClose(this);

        // Must come before addPreferencesFromResource so the screen reads and writes the named
        // file instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName("cellbox_preferences");
        addPreferencesFromResource(R.xml.settings);
        // With false, defaults are written only if they were never applied before, so values the
        // user already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        settings = getSharedPreferences("cellbox_preferences", MODE_PRIVATE);

        Preference pref = findPreference("about");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                new AboutDialog(SettingsActivity.this).show();
                return true;
            }
        });

        final EditTextPreference autoExitPref = (EditTextPreference) findPreference(getString(R.string.pref_autoExit));
        // The summary starts as the stored text, or empty when the key is absent.
        autoExitPref
                .setSummary(settings.getString(getString(R.string.pref_autoExit), ""));
        autoExitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // Returning false rejects the edit so the preference keeps its old value; with no
            // waiter present, any value is accepted without checks.
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                autoExitPref.setSummary(newValue.toString());
                if (Me.getMe().getWaiter() != null)
                {
                    try
                    {
                        // Example: "30" gives 1,800,000 ms and is applied; "0" gives 0 and "1441"
                        // gives 86,460,000, both rejected; non-numeric text throws and is
                        // rejected.
                        long time = Long.parseLong(newValue.toString()) * MINUTE;
                        // allowed range is from one minute up to one day
                        if (time < MINUTE || time > 24 * 60 * MINUTE)
                        {
                            return false;
                        }
                        Me.getMe().getWaiter().setExitPeriod(time);
                    } catch (Exception e)
                    {
                        return false;
                    }
                }
                return true;
            }
        });

        final EditTextPreference autoLockPref = (EditTextPreference) findPreference(getString(R.string.pref_autoLock));
        autoLockPref
                .setSummary(settings.getString(getString(R.string.pref_autoLock), ""));
        autoLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Validation runs only when a waiter exists; otherwise the value is stored as
                // typed.
                if (Me.getMe().getWaiter() != null)
                {
                    try
                    {
                        long time = Long.parseLong(newValue.toString()) * MINUTE;
                        // The lock period may not exceed the current exit period: with exit at 30
                        // minutes, a lock of 45 (2,700,000 ms) is rejected.
                        if (time > Me.getMe().getWaiter().getExitPeriod())
                        {
                            return false;
                        }
                        // Hard cap of one hour: "90" gives 5,400,000 ms, over 3,600,000, and is
                        // rejected.
                        if (time > 60 * MINUTE)
                        {
                            return false;
                        }
                        Me.getMe().getWaiter().setLockPeriod(time);
                    } catch (Exception e)
                    {
                        return false;
                    }
                }
                // Here the summary changes only once the value has been accepted.
                autoLockPref.setSummary(newValue.toString());
                return true;
            }
        });

        final EditTextPreference textSizePref = (EditTextPreference) findPreference(getString(R.string.pref_textSize));
        textSizePref
                .setSummary(settings.getString(getString(R.string.pref_textSize), ""));
        textSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                textSizePref.setSummary(newValue.toString());
                try
                {
                    // Parsed as a scale factor: "1.5" is applied, "0.8" is below 1.0 and rejected,
                    // and unparsable text is caught and rejected.
                    float fontScale = Float.parseFloat(newValue.toString());
                    if (fontScale < 1.0F)
                    {
                        return false;
                    }
                    // The same scale goes to all four control classes so text, edit, checked-text
                    // and button controls stay the same size.
                    SimpleTextView.setGlobalSize(fontScale);
                    SimpleEditText.setGlobalSize(fontScale);
                    SimpleCheckedTextView.setGlobalSize(fontScale);
                    SimpleButton.setGlobalSize(fontScale);

                } catch (Exception e)
                {
                    return false;
                }
                return true;
            }
        });

        pref = (CheckBoxPreference) findPreference(getString(R.string.pref_lockWithScreen));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Check box values arrive as Boolean; the flag reaches Me at once and returning
                // true lets the preference persist it.
                Me.getMe().setLockWithScreen((Boolean) newValue);
                return true;
            }
        });

        pref = (CheckBoxPreference) findPreference(getString(R.string.pref_hideNotifications));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Me.getMe().setHideNotifications((Boolean) newValue);
                return true;
            }
        });

        pref = (CheckBoxPreference) findPreference(getString(R.string.pref_clearCallLogs));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Me.getMe().setClearCallLogs((Boolean) newValue);
                return true;
            }
        });

        pref = findPreference("copyDatabase");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                Intent intent = new Intent(SettingsActivity.this, FileExportActivity.class);
                // Name is "cbk" plus year-month-day-hour(1–24) minutes seconds plus ".cbk", so
                // each backup taken in a different second gets a distinct name.
                String fileName = "cbk" + new SimpleDateFormat("yyyy-MM-dd-kkmmss").format(Calendar
                        .getInstance().getTime()) + ".cbk";
                intent.putExtra("extra.filename", fileName);
                // The chosen directory and this file name come back in onActivityResult under
                // R.id.copy.
                startActivityForResult(intent, R.id.copy);
                return true;
            }
        });

        pref = findPreference("openDatabase");
        String path = null;
        // Summary shows the custom storage path when Me has one, otherwise the app's default
        // "cellbox.db" database file.
        if (Me.getMe().getStoragePath() == null)
        {
            path = getDatabasePath("cellbox.db").getAbsolutePath();
        } else
        {
            path = new File(Me.getMe().getStoragePath()).getAbsolutePath();
        }
        pref.setSummary(path);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                // Clicking only shows a LiteDialog; no file picker is started from this entry.
                new LiteDialog(SettingsActivity.this, null).show();
                return false;
            }
        });

        pref = findPreference("exportCSV");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                new LiteDialog(SettingsActivity.this, null).show();
                return true;
            }
        });

        pref = findPreference("importJ2ME");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                Intent intent = new Intent(SettingsActivity.this, FileImportActivity.class);
                // The picked file comes back in onActivityResult under R.id.importJ2ME.
                startActivityForResult(intent, R.id.importJ2ME);
                return true;
            }
        });

        pref = findPreference("changePassword");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                new LiteDialog(SettingsActivity.this, null).show();
                return true;
            }
        });

        fingerPrintPref = (CheckBoxPreference) findPreference(getString(R.string.pref_fingerPrint));
        // Must run after fingerPrintPref is looked up, since the setup dereferences it.
        fingerPrintDealer();
    }

    /**
     * Sets up the fingerprint preference: disables it with a not-supported summary when Spass
     * fails to initialize or lacks the fingerprint feature, otherwise loads the stored hash and
     * installs a change listener.
     */
    private void fingerPrintDealer()
    {
        onReadyIdentify = false;
        SpassFingerprint spassFingerprint = new SpassFingerprint(this);
        Spass spass = new Spass();
        try
        {
            // initialize throws on devices without SDK support; that case disables the preference
            // and stops setup.
            spass.initialize(this);
        } catch (Exception e)
        {
            fingerPrintPref.setSummary(getString(R.string.fingerPrintNotSupported));
            fingerPrintPref.setChecked(false);
            fingerPrintPref.setEnabled(false);
            return;
        }

        if (!spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT))
        {
            fingerPrintPref.setSummary(getString(R.string.fingerPrintNotSupported));
            fingerPrintPref.setChecked(false);
            fingerPrintPref.setEnabled(false);
        } else
        {
            fingerPrintHash = settings
                    .getString(getString(R.string.pref_fingerPrintHash), null);
            // A blank stored hash counts as no registration, so the box is unchecked.
            if (fingerPrintHash == null || fingerPrintHash.trim().length() == 0)
            {
                fingerPrintPref.setSummary(getString(R.string.registerFingerPrint));
                fingerPrintPref.setChecked(false);
            }
            fingerPrintPref.setSummary("");

            fingerPrintPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                // Every toggle is refused: it shows a LiteDialog, drops any stored hash and salt,
                // and returning false keeps the box unchecked.
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    new LiteDialog(SettingsActivity.this, null).show();
                    clearFingerPrintHash();
                    fingerPrintPref.setChecked(false);
                    return false;
                }
            });
        }
    }

    /**
     * Only logs when registration finishes.
     */
    private SpassFingerprint.RegisterListener mRegisterListener = new SpassFingerprint.RegisterListener()
    {
        @Override
        public void onFinished()
        {
            Log.i(TAG, "RegisterListener.onFinished()");
        }
    };

    /**
     * Handles the end of a fingerprint identify attempt: on success it asks for the master
     * password and stores a derived hash only if that password opens the storage; any failure or
     * cancel leaves the box unchecked.
     */
    private SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener()
    {
        @Override
        public void onFinished(int eventStatus)
        {
            onReadyIdentify = false;
            // Both a fingerprint match and the SDK's password fallback count as success.
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS
                    || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS)
            {
                // Password-type input with suggestions off, so the entered master password is
                // masked and not learned by the keyboard.
                EditText input = new EditText(SettingsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getString(R.string.verifyPassword))
                        .setMessage(getString(R.string.enterMasterPassword))
                        .setView(input)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // A null Editable is treated as an empty password.
                                        String placeHolder = null;
                                        Editable value = input.getText();
                                        if (value != null)
                                        {
                                            placeHolder = value.toString();
                                        } else
                                        {
                                            placeHolder = "";
                                        }
                                        // A null checker means the typed password does not open
                                        // the current storage, so the hash is cleared on
                                        // acknowledgement.
                                        if (Checker.getChecker(Me.getMe().getStorage(), placeHolder) == null)
                                        {
                                            new AlertDialog.Builder(SettingsActivity.this)
                                                    .setTitle(
                                                            getString(R.string.warningTitle))
                                                    .setMessage(
                                                            getString(R.string.wrongPassword))
                                                    .setPositiveButton(
                                                            getString(R.string.ok),
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which)
                                                                {
                                                                    clearFingerPrintHash();
                                                                    fingerPrintPref
                                                                            .setChecked(false);
                                                                }
                                                            }).show();

                                        } else
                                        {
                                            // Only a verified password is stored, and the box is
                                            // checked afterwards.
                                            putFingerPrintHash(placeHolder);
                                            fingerPrintPref.setChecked(true);
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Cancelling drops any earlier hash, so a stale hash never
                                        // stays with an unchecked box.
                                        clearFingerPrintHash();
                                        fingerPrintPref.setChecked(false);
                                    }
                                }).show();

            } else
            {
                // The toast appends the readable status name from getEventStatusName.
                Toast.makeText(
                        SettingsActivity.this,
                        getString(R.string.fingerPrintScanUnsuccessful)
                                + getEventStatusName(eventStatus), Toast.LENGTH_LONG).show();
                fingerPrintPref.setChecked(false);
            }
        }

        @Override
        public void onReady()
        {

        }

        @Override
        public void onStarted()
        {

        }
    };

    /**
     * Maps a Spass identify status to an English label for messages; any status not listed, for
     * example an unknown code, yields "Authentification failed".
     */
    public static String getEventStatusName(int eventStatus)
    {
        String placeHolder = null;
        switch (eventStatus)
        {
        case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
            placeHolder = "Authentification success";
            break;
        case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
            placeHolder = "Authentification password success";
            break;
        case SpassFingerprint.STATUS_QUALITY_FAILED:
            placeHolder = "Quality failed";
            break;
        case SpassFingerprint.STATUS_USER_CANCELLED:
            placeHolder = "User cancelled";
            break;
        case SpassFingerprint.STATUS_TIMEOUT_FAILED:
            placeHolder = "STATUS_TIMEOUT";
            break;
        case SpassFingerprint.STATUS_SENSOR_FAILED:
            placeHolder = "Sensor error";
            break;
        default:
            placeHolder = "Authentification failed";
            break;
        }
        return placeHolder;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters so Me no longer tries to close a destroyed activity.
        Me.getMe().removeUiElementToClose(this);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Every touch or key event on this screen is forwarded to Me.touch().
        touch();
    }

    @Override
    public void touch()
    {
        Me.getMe().touch();
    }

    @Override
    public void close()
    {
        // Called through ControllableUiElement when Me closes registered screens.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Copy request: builds the target path from the picked directory and the generated file
        // name, then copies at once or asks before overwriting.
        if (requestCode == R.id.copy)
        {
            if (resultCode == RESULT_OK)
            {
                FileListElement selectedDirectory = (FileListElement) data
                        .getParcelableExtra("extra.selectedFile");
                String fileName = data.getStringExtra("extra.filename");
                // Example: directory /sdcard and name cbk….cbk give /sdcard/cbk….cbk.
                File saveFile = new File(selectedDirectory.getFile() + "/" + fileName);

                if (saveFile != null && saveFile.getAbsolutePath() != null)
                {
                    // Choosing the live "cellbox.db" file as the target makes the method return
                    // without copying.
                    if (saveFile.getAbsolutePath().compareTo(
                            Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath()) == 0)
                    {
                        return;
                    }
                    // An existing file gets a confirmation dialog; its answer is read in onDismiss
                    // through the control bundle.
                    if (saveFile.exists())
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("key.saveTo", saveFile.getAbsolutePath());
                        Dialog dialog = new ConfirmOverwriteDialog(this, bundle);
                        dialog.setOnDismissListener(this);
                        dialog.show();
                    } else
                    {
                        Me.getMe().getStorage().copy(this, saveFile);
                    }
                }
            }
        } else if (requestCode == R.id.open)
        {
            if (resultCode == RESULT_OK)
            {
                FileListElement el = (FileListElement) data
                        .getParcelableExtra("extra.selectedFile");
                // Only files that pass the storage's foreign-database check are opened; others get
                // a message naming the file.
                if (Storage.checkForeignDatabase(el.getFile()))
                {
                    Me.getMe().getStorage().open(this, el.getFile());
                } else
                {
                    new MessageBox(this, getString(R.string.sorryFile) + el.getFile().getName() + getString(R.string.isNotCellboxBackup));
                }
            }
        }

        // Second request chain: CSV export and J2ME import.
        if (requestCode == R.id.exportCSV)
        {
            if (resultCode == RESULT_OK)
            {
                // Result discarded; the call only reads the extras' keys.
                data.getExtras().keySet();
                FileListElement selectedDirectory = (FileListElement) data
                        .getParcelableExtra("extra.selectedFile");
                String fileName = data.getStringExtra("extra.filename");
                File saveFile = new File(selectedDirectory.getFile() + "/" + fileName);

                if (saveFile != null && saveFile.getAbsolutePath() != null)
                {
                    if (saveFile.getAbsolutePath().compareTo(
                            Me.getMe().getDatabasePath("cellbox.db").getAbsolutePath()) == 0)
                    {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("key.saveTo", saveFile.getAbsolutePath());
                    // No dismiss listener is set here, so this dialog's dismissal does not reach
                    // onDismiss.
                    new ExportCSVDialog(this, bundle).show();
                }
            }
        } else if (requestCode == R.id.importJ2ME)
        {
            if (resultCode == RESULT_OK)
            {
                FileListElement el = (FileListElement) data
                        .getParcelableExtra("extra.selectedFile");
                // Files that fail the J2ME format check get a message; valid ones get a password
                // dialog whose result onDismiss uses to run the import.
                if (Importer.checkFormat(el.getFile()))
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("key.importFileName", el.getFile().getPath());
                    Dialog dialog = new CheckImportPasswordDialog(this, bundle);
                    dialog.setOnDismissListener(this);
                    dialog.show();
                } else
                {
                    new MessageBox(this, getString(R.string.sorryFile) + el.getFile().getName() + getString(R.string.isNotCellboxJ2MEBackup));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Expects the dismissed dialog to have set the control bundle; the J2ME import flag is
        // checked before the overwrite answer.
        Bundle controlBundle = getControlBundle();
        if (controlBundle.getBoolean("key.importJ2MEPassword"))
        {
            String fileName = controlBundle.getString("key.importFileName");
            String password = controlBundle.getString("key.importPassword");
            // Import runs only when the dialog stored both a file name and a password.
            if (fileName != null && password != null)
            {
                new Importer(password, new File(fileName)).restore(this);
            }
        } else
        {
            // getInt returns 0 when the key is absent, which matches neither case, so nothing
            // happens.
            int result = controlBundle.getInt("key.confirmOverwrite");
            switch (result)
            {
            case R.id.confirmYes:
                Me.getMe().getStorage()
                        .copy(this, new File(controlBundle.getString("key.saveTo")));
                break;
            case R.id.confirmNo:
                // A "no" answer drops the bundle so stale choices are not reused.
                setControlBundle(null);
                break;
            }
        }
    }

    /**
     * Shared hand-off between this activity and the dialogs it opens, set through Bundleable.
     */
    private Bundle controlBundle;

    @Override
    public void setControlBundle(Bundle controlBundle)
    {
        this.controlBundle = controlBundle;
    }

    @Override
    public Bundle getControlBundle()
    {
        return controlBundle;
    }

    /**
     * Prints the exception's stack trace into an in-memory buffer and returns it as text in the
     * platform default charset.
     */
    private String getExceptionStack(Exception ex)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ex.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }

    /**
     * Stores a value derived from the verified master password, keyed by the device's ANDROID_ID
     * plus a fresh salt, together with the encoded salt needed to rebuild that key.
     */
    private void putFingerPrintHash(String password)
    {
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A new salt on every call, so re-registering the same password stores a different value.
        Salt salt = new Salt(32);
        String encryptedHash = Checker.encryptTemp(password, androidId + salt.getSaltString());
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getString(R.string.pref_fingerPrintHash), encryptedHash);
        editor.putString(getString(R.string.pref_fingerPrintSalt), salt.getEncodedSaltString());
        // commit writes synchronously, so the hash and salt are saved before the callback
        // continues.
        editor.commit();
    }
    
    /**
     * Removes hash and salt together so neither is left without the other.
     */
    private void clearFingerPrintHash()
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(getString(R.string.pref_fingerPrintHash));
        editor.remove(getString(R.string.pref_fingerPrintSalt));
        editor.commit();
    }
}
