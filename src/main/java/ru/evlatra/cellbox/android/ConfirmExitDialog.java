/*
 * Yes/no confirmation before exiting. The pressed button's id goes under KEY_CONFIRM_EXIT into a
 * bundle for the owning ControlActivity, which also hears the dismissal as the dialog's dismiss
 * listener.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;

public class ConfirmExitDialog extends ControlDialog implements View.OnClickListener {

    private ControlActivity activity;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        this.setOnDismissListener(controlActivity);
    }

    public ConfirmExitDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.confirm_exit_dialog);
        setTitle(R.string.confirmTitle);
        SimpleButton yes = (SimpleButton)findViewById(R.id.confirmYes);
        SimpleButton no = (SimpleButton)findViewById(R.id.confirmNo);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.exit);
    }

    /**
     * Either button produces a result; the receiver compares the stored id with R.id.confirmYes or
     * R.id.confirmNo.
     */
    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.KEY_CONFIRM_EXIT, button.getId());
        activity.setControlBundle(bundle);
        // The dialog stops holding the activity once the result has been delivered.
        activity = null;
        dismiss();
    }
}
