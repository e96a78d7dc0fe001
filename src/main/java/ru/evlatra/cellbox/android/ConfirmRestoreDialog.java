/*
 * Yes/no confirmation before restoring from the file named under KEY_RESTORE_FROM. The click hands
 * the pressed button id and that same file name back to the owning ControlActivity, which also
 * listens for the dismissal.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;

public class ConfirmRestoreDialog extends ControlDialog implements View.OnClickListener {

    private ControlActivity activity;
    private String restoreFrom;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        this.setOnDismissListener(controlActivity);
        // Without a bundle, restoreFrom stays null and is passed back as null.
        if (bundle != null)
            restoreFrom = bundle.getString(Constants.KEY_RESTORE_FROM);
    }

    public ConfirmRestoreDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.confirm_restore_dialog);
        setTitle(R.string.confirmTitle);
        SimpleButton yes = (SimpleButton)findViewById(R.id.confirmYes);
        SimpleButton no = (SimpleButton)findViewById(R.id.confirmNo);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.question);
    }

    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.KEY_CONFIRM_RESTORE, button.getId());
        // Echoing the source back gives the activity the answer and the file it refers to in one
        // bundle, for example confirmYes with the path from the request.
        bundle.putString(Constants.KEY_RESTORE_FROM, restoreFrom);
        activity.setControlBundle(bundle);
        // The dialog no longer holds the activity after delivering the result.
        activity = null;
        dismiss();
    }
}
