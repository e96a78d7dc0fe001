/*
 * Dialog that asks for the password of a file chosen for import and tests it with
 * Importer.checkPassword before anything is imported. A correct password goes back to the owning
 * activity in a bundle, along with the file name and a flag marking a password-checked import, and
 * the dialog is dismissed. Wrong passwords are counted in a static counter, and after MAX_TRIES
 * the dialog cancels. The file name arrives in the creation bundle under KEY_IMPORT_FILE_NAME.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleEditText;
import ru.evlatra.cellbox.android.controls.SimpleTextView;
import ru.evlatra.cellbox.android.storage.Storage;
import ru.evlatra.cellbox.android.storage.j2me.Importer;

public class CheckImportPasswordDialog extends ControlDialog implements View.OnClickListener {

    /**
     * Static and separate from ChangePasswordDialog's counter; failures add up across every
     * instance of this dialog, and nothing here resets them.
     */
    private static int tries = 0;
    private static final int MAX_TRIES = 3;
    private Activity activity;
    private String fileName;
    private Storage storage;
    private static final int MIN_LENGTH = 8;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        fileName = bundle.getString(Constants.KEY_IMPORT_FILE_NAME);
        storage = Me.getMe().getStorage();
        // Registering the activity as dismiss listener lets it react when the dialog closes; the
        // plain Activity constructor below registers none.
        this.setOnDismissListener(controlActivity);
    }

    public CheckImportPasswordDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }
    
    public CheckImportPasswordDialog(Activity activity, Bundle bundle) {
        super(activity);
        this.activity = activity;
        fileName = bundle.getString(Constants.KEY_IMPORT_FILE_NAME);
        storage = Me.getMe().getStorage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.check_import_password_dialog);
        setTitle(R.string.importingFile);
        SimpleButton okButton = (SimpleButton)findViewById(R.id.ok);
        SimpleButton cancelButton = (SimpleButton)findViewById(R.id.cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.login);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SimpleEditText enteredPassword = (SimpleEditText)findViewById(R.id.enterImportPassword);
        SimpleTextView fileInfo = (SimpleTextView)findViewById(R.id.fileInfo);
        StringBuilder sb = new StringBuilder();
        // The label is rebuilt from the string resource, so showing the dialog again does not
        // repeat the file name.
        sb.append(getContext().getString(R.string.fileInfo)).append(fileName);
        fileInfo.setText(sb.toString());
        enteredPassword.setText("");
        // On every showing the field is emptied and given focus.
        enteredPassword.requestFocus();
    }

    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        if (button.getId() == R.id.ok)
        {
            SimpleEditText enteredPassword = (SimpleEditText)findViewById(R.id.enterImportPassword);
            // An empty entry is ignored without counting a try.
            if (enteredPassword.getText() == null || enteredPassword.getText().toString().length() == 0 ) {
                return;
            }
            // The check runs against the file at fileName; with three allowed tries, a second miss
            // shows wrongPassword followed by " 1".
            boolean ok = Importer.checkPassword(new File(fileName), enteredPassword.getText().toString());
            if (!ok){
                tries++;
                StringBuilder sb = new StringBuilder();
                if (tries<MAX_TRIES){
                    sb.append(getContext().getString(R.string.wrongPassword));
                    sb.append(" ").append(MAX_TRIES-tries);
                } else {
                    sb.append(getContext().getString(R.string.exceedMaximumNumberOfTries));
                }
                Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();
                enteredPassword.selectAll();
            } else {
                // The bundle carries the flag, the file name and the password exactly as typed,
                // untrimmed.
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.KEY_IMPORT_J2ME_PASSWORD, true);
                bundle.putString(Constants.KEY_IMPORT_FILE_NAME, fileName);
                bundle.putString(Constants.KEY_IMPORT_PASSWORD, enteredPassword.getText().toString());
                // not all activities are of type Bundleable
                if (activity instanceof Bundleable)
                    ((Bundleable)activity).setControlBundle(bundle);
                // The bundle is handed over before dismiss(), so it is already set when the
                // registered dismiss listener is notified; an activity that is not Bundleable gets
                // no result.
                dismiss();
            }
            if (tries>=MAX_TRIES) // may be tries have changed in previous if-else, so re-check
                cancel();
        } else {
            cancel();
        }
    }
}
