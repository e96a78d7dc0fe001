/*
 * Three-way yes/no/cancel prompt whose title and message come from the creation bundle under
 * KEY_TITLE and KEY_MESSAGE. The pressed button's id is stored under KEY_SELECTED and handed to
 * the shared Me object, not to the activity, after the dialog is dismissed.
 */
package ru.evlatra.cellbox.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class ConfirmSaveDataDialog extends ControlDialog implements View.OnClickListener {

    public static final String CANCELED = "canceled";
    private String title;
    private String message;

    @Override
    public void doOnPrepare(ControlActivity activity, Bundle bundle) {
        setOnDismissListener(activity);
        // A null bundle leaves title and message unset.
        if (bundle != null) {
            title = bundle.getString(Constants.KEY_TITLE);
            message = bundle.getString(Constants.KEY_MESSAGE);
        }
    }

    public ConfirmSaveDataDialog(ControlActivity activity, Bundle bundle){
        super(activity);
        doOnPrepare(activity, bundle);
    }

    protected void onStop() {
        // intentionally left empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.confirm_save_data_dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.question);
    }

    /**
     * Title, message and the three listeners are applied on each showing, so the dialog shows
     * whatever doOnPrepare last stored.
     */
    @Override
    protected void onStart() {
        setTitle(title);
        ((SimpleTextView)findViewById(R.id.messageText)).setText(message);
        SimpleButton yes = (SimpleButton)findViewById(R.id.confirmYes);
        SimpleButton no = (SimpleButton)findViewById(R.id.confirmNo);
        SimpleButton cancel = (SimpleButton)findViewById(R.id.confirmCancel);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    public void onClick(View view){
        Bundle bundle = new Bundle();
        // The id is one of R.id.confirmYes, R.id.confirmNo or R.id.confirmCancel, the three
        // buttons wired in onStart.
        bundle.putInt(Constants.KEY_SELECTED, ((SimpleButton)view).getId());
        // Unlike the other confirm dialogs, the bundle goes to Me after dismiss() is called, not
        // to the activity before it.
        dismiss();
        Me.getMe().setControlBundle(bundle);
    }
}
