/*
 * Yes/no confirmation for a delete. Whichever button is pressed, its view id is stored under
 * KEY_CONFIRM_DELETE in a bundle given to the owning ControlActivity. The dialog is then
 * dismissed, and the activity, registered as its dismiss listener, can act on the choice.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;

public class ConfirmDeleteDialog extends ControlDialog implements View.OnClickListener {

    private int arg;
    private ControlActivity activity;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        this.setOnDismissListener(controlActivity);
    }

    public ConfirmDeleteDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_delete_dialog);
        setTitle(R.string.confirmTitle);
        SimpleButton yes = (SimpleButton)findViewById(R.id.confirmYes);
        SimpleButton no = (SimpleButton)findViewById(R.id.confirmNo);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    /**
     * Yes and No both end here; the receiver tells them apart by comparing the stored id with
     * R.id.confirmYes or R.id.confirmNo.
     */
    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.KEY_CONFIRM_DELETE, button.getId());
        activity.setControlBundle(bundle);
        dismiss();
    }
}
