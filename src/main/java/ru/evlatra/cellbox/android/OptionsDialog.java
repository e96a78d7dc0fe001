/*
 * Shows a full-screen options dialog and saves the settings it edits. onStart fills the fields
 * from Me each time the dialog appears. onClick handles the buttons. processExit checks the typed
 * values, keeps them within limits, stores them on Me and its waiter, then reopens the current
 * folder and restarts the main activity. The copy, open, export, import and change-password
 * buttons only hand the owning activity a Bundle holding one true flag, then close the dialog.
 */
package ru.evlatra.cellbox.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDatePicker;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleCheckBox;
import ru.evlatra.cellbox.android.controls.SimpleCheckedTextView;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

/**
 * This dialog is for obtaining options from user.
 */
@Deprecated
public class OptionsDialog extends ControlDialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * Controller given to doOnPrepare. It receives control bundles and is passed to the folder
     * reopen and the restart. onClick sets it to null only after processExit has run.
     */
    private ControlActivity activity;

    /**
     * Stores the controller and registers it as the dismiss listener, so it is notified however
     * the dialog closes.
     */
    public void doOnPrepare(ControlActivity controller, Bundle bundle) {
        this.activity = controller;
        setOnDismissListener(controller);
    }

    public OptionsDialog(ControlActivity activity, Bundle bundle) {
        // Uses a light, title-less full-screen theme. onCreate then asks for a left icon feature
        // on top of it.
        super(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        doOnPrepare(activity, bundle);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.options_dialog);

        setTitle(R.string.options);

        SimpleButton ok = (SimpleButton) findViewById(R.id.ok);
        SimpleButton cancel = (SimpleButton) findViewById(R.id.cancel);

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Applies the icon for the feature requested above. This only works because that feature
        // was requested before the content was set.
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.options);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setOnKeyListener(this);
    }

    @Override
    public void onStart() {
        // Fields are refreshed on every start, so a reopened dialog shows the values saved last
        // time, not stale text.
        super.onStart();
        SimpleEditText sizeField = (SimpleEditText) findViewById(R.id.textSize);
        // The global size is cut to an int for display, e.g. 14.7 shows as "14".
        sizeField.setText("" + (int) SimpleTextView.getGlobalSize());

        SimpleEditText autoexitDelayField = (SimpleEditText) findViewById(R.id.autoExitDelay);
        // Periods are kept in milliseconds and shown as minutes, e.g. 300000 becomes 5.
        autoexitDelayField.setText(""
                + Me.getMe().getWaiter().getExitPeriod() / 1000 / 60);

        SimpleEditText autoLockDelay = (SimpleEditText) findViewById(R.id.autoLockDelay);
        autoLockDelay.setText("" + Me.getMe().getWaiter().getLockPeriod() / 1000 / 60);

        SimpleCheckBox lockWithScreenBox = (SimpleCheckBox) findViewById(R.id.isLockWithScreen);
        lockWithScreenBox.setChecked(Me.getMe().isLockWithScreen());
        // The lock delay can only be edited when locking with the screen is off. The checkbox
        // click case in onClick keeps this in step.
        autoLockDelay.setEnabled(!lockWithScreenBox.isChecked());
        lockWithScreenBox.setOnClickListener(this);

        SimpleCheckBox hideNotification = (SimpleCheckBox) findViewById(R.id.isHideNotifications);
        hideNotification.setChecked(Me.getMe().isHideNotifications());
        
        Button copyButton = (Button) findViewById(R.id.copy);
        copyButton.setOnClickListener(this);
        Button openButton = (Button) findViewById(R.id.open);
        openButton.setOnClickListener(this);
        Button exportCSVButton = (Button) findViewById(R.id.exportCSV);
        exportCSVButton.setOnClickListener(this);
        Button importJ2ME = (Button) findViewById(R.id.importJ2ME);
        importJ2ME.setOnClickListener(this);
        Button changePasswordButton = (Button) findViewById(R.id.changePassword);
        changePasswordButton.setOnClickListener(this);

        // Without telephony, the call-log row is removed from the layout. processExit checks
        // hasTelephony again so it never looks up the removed checkbox.
        if (!Me.getMe().hasTelephony()) {
            View row = findViewById(R.id.callLogsRow);
            ViewGroup view = (ViewGroup) findViewById(R.id.optionsLayout);
            view.removeView(row);
        } else {
            SimpleCheckBox clearCallLogsBox = (SimpleCheckBox)findViewById(R.id.clearCallLogs);
            clearCallLogsBox.setChecked(Me.getMe().getClearCallLogs());
        }
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case R.id.ok:
                processExit();
                break;

            // Cancel saves nothing and falls through to the dismiss below.
            case R.id.cancel:
                break;

            case R.id.copy:
                // This case and the four like it pass one boolean key to the activity through
                // setControlBundle and close. The activity decides what the flag triggers.
                bundle = new Bundle();
                bundle.putBoolean("key.copy", true);
                activity.setControlBundle(bundle);
                break;

            case R.id.open:
                bundle = new Bundle();
                bundle.putBoolean("key.open", true);
                activity.setControlBundle(bundle);
                break;

            case R.id.exportCSV:
                bundle = new Bundle();
                bundle.putBoolean("key.exportCSV", true);
                activity.setControlBundle(bundle);
                break;

            case R.id.importJ2ME:
                bundle = new Bundle();
                bundle.putBoolean("key.importJ2ME", true);
                activity.setControlBundle(bundle);
                break;

            case R.id.changePassword:
                bundle = new Bundle();
                bundle.putBoolean("key.changePassword", true);
                activity.setControlBundle(bundle);
                break;
                
            case R.id.isLockWithScreen:
                // toggling the checkbox only updates the lock delay field; the dialog stays open
                SimpleCheckBox lockWithScreenBox = (SimpleCheckBox) findViewById(R.id.isLockWithScreen);
                SimpleEditText lockDelayField = (SimpleEditText) findViewById(R.id.autoLockDelay);
                if (lockWithScreenBox.isChecked()) {
                    lockDelayField.setEnabled(false);
                    return;
                }
                lockDelayField.setEnabled(true);
                return;

            default:
                break;
        }
        // Every case except the checkbox toggle reaches this point. The activity reference is
        // cleared before dismissing, after processExit has already used it.
        activity = null;
        dismiss();
    }

    private void processExit() {
        SimpleCheckBox lockWithScreenBox = (SimpleCheckBox) findViewById(R.id.isLockWithScreen);
        Me.getMe().setLockWithScreen(lockWithScreenBox.isChecked());

        SimpleCheckBox hideNotificationsBox = (SimpleCheckBox) findViewById(R.id.isHideNotifications);
        Me.getMe().setHideNotifications(hideNotificationsBox.isChecked());
        // System notifications are turned on exactly when the hide option is unchecked.
        Me.getMe().enableNotification(!hideNotificationsBox.isChecked());
        

        SimpleEditText sizeField = (SimpleEditText) findViewById(R.id.textSize);
        int size;
        // Text that is empty or not a number throws, and the catch keeps the current size. Valid
        // input is clamped to 8..30, e.g. "40" becomes 30 and "5" becomes 8.
        try {
            size = Integer.parseInt(sizeField.getText().toString());
            if (size < 8) {
                size = 8;
            }
            if (size > 30) {
                size = 30;
            }
        } catch (Exception e) {
            size = (int) SimpleTextView.getGlobalSize();
        }

        // The same size is pushed to every custom control type so all text stays the same size.
        SimpleTextView.setGlobalSize(size);
        SimpleEditText.setGlobalSize(size);
        SimpleCheckedTextView.setGlobalSize(size);
        SimpleButton.setGlobalSize(size);
        ControlDatePicker.setGlobalSize(size);

        SimpleEditText autoexitDelayField = (SimpleEditText) findViewById(R.id.autoExitDelay);
        int exitDelay;
        // The exit delay is clamped to 1..1440 minutes, one day at most, e.g. "0" becomes 1. Bad
        // input keeps the current period.
        try {
            exitDelay = Integer.parseInt(autoexitDelayField.getText().toString());
            if (exitDelay < 1) {
                exitDelay = 1;
            }
            if (exitDelay > 1440) {
                exitDelay = 1440;
            }
        } catch (Exception e) {
            exitDelay = (int) (Me.getMe().getWaiter().getExitPeriod() / 1000 / 60);
        }

        // Converts minutes back to milliseconds using long arithmetic. This runs before the lock
        // delay is handled, so the cap below uses the new exit period.
        Me.getMe().getWaiter().setExitPeriod(exitDelay * 1000L * 60L);

        SimpleEditText lockDelayField = (SimpleEditText) findViewById(R.id.autoLockDelay);
        int lockDelay;
        try {
            // The lock delay is read even when its field is disabled because lock-with-screen is
            // on.
            lockDelay = Integer.parseInt(lockDelayField.getText().toString());
            if (lockDelay < 1) {
                lockDelay = 1;
            }
            if (lockDelay > 1440) {
                lockDelay = 1440;
            }
            // The lock delay cannot exceed the exit delay, e.g. exit 10 and lock 30 gives lock 10.
            if ((float) lockDelay > Me.getMe().getWaiter().getExitPeriod() / 1000 / 60) {
                lockDelay = (int) (Me.getMe().getWaiter().getExitPeriod() / 1000 / 60);
            }
        } catch (Exception e) {
            // On bad input the old lock period is kept, and the exit-delay cap is not applied to
            // it.
            lockDelay = (int) (Me.getMe().getWaiter().getLockPeriod() / 1000 / 60);
        }

        Me.getMe().getWaiter().setLockPeriod(lockDelay * 1000L * 60L);

        // Reopens the current folder through the activity before saving preferences and restarting
        // the main activity. Both the reopen and the restart need activity to still be set.
        Me.getMe().getCurrentFolder().open(activity, null);
        
        if (Me.getMe().hasTelephony()) {
            SimpleCheckBox clearCallLogsBox = (SimpleCheckBox)findViewById(R.id.clearCallLogs);
            Me.getMe().setClearCallLogs(clearCallLogsBox.isChecked());
        }
        Me.getMe().savePreferences();
        Me.restartMainActivity(activity);

    }

    @Override
    public boolean onKey(DialogInterface iface, int keyCode, KeyEvent keyEvent) {

        // Only the key-down of Back saves. Returning false lets the dialog's normal Back handling
        // run afterwards.
        switch (keyEvent.getAction()) {

            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    
                    case KeyEvent.KEYCODE_BACK:
                        processExit();
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                break;
        }
        return false;
    }

}
