/*
 * Asks whether to overwrite the file named under KEY_SAVE_TO; onStart shows the question with that
 * name appended. A click returns the pressed button id under KEY_CONFIRM_OVERWRITE and the same
 * name under KEY_SAVE_TO, so the receiver knows which target the answer applies to. Only creation
 * with a ControlActivity registers the activity as dismiss listener.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import ru.evlatra.cellbox.android.controls.ControlDialog;
import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class ConfirmOverwriteDialog extends ControlDialog implements View.OnClickListener {

    private Activity activity;
    private String saveTo;

    @Override
    public void doOnPrepare(ControlActivity controlActivity, Bundle bundle) {
        activity = controlActivity;
        this.setOnDismissListener(controlActivity);
        // A null bundle leaves saveTo null.
        if (bundle != null)
            saveTo = bundle.getString(Constants.KEY_SAVE_TO);
    }

    public ConfirmOverwriteDialog(Activity activity, Bundle bundle) {
        super(activity);
        this.activity = activity;
        if (bundle != null)
            saveTo = bundle.getString(Constants.KEY_SAVE_TO);
    }

    public ConfirmOverwriteDialog(ControlActivity activity, Bundle bundle) {
        super(activity);
        doOnPrepare(activity, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.confirm_overwrite_dialog);
        setTitle(R.string.confirmTitle);
        SimpleButton yes = (SimpleButton)findViewById(R.id.confirmYes);
        SimpleButton no = (SimpleButton)findViewById(R.id.confirmNo);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.question);
    }

    /**
     * The label is rebuilt from the string resource each time, so the name is appended once per
     * showing rather than piling up.
     */
    public void onStart(){
        super.onStart();
        SimpleTextView areYouSureLabel = (SimpleTextView) findViewById(R.id.areYouSureOverwrite);
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.areYouSureOverwrite)).append(saveTo);
        areYouSureLabel.setText(sb.toString());
    }

    public void onClick(View v) {
        SimpleButton button = (SimpleButton)v;
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.KEY_CONFIRM_OVERWRITE, button.getId());
        bundle.putString(Constants.KEY_SAVE_TO, saveTo);        
        // A plain Activity that is not Bundleable gets no result; the bundle is set before
        // dismiss() so it is in place when the dialog closes.
        if (activity instanceof Bundleable)
            ((Bundleable)activity).setControlBundle(bundle);
        // The dialog stops holding the activity once the answer has been delivered.
        activity = null;
        dismiss();
    }
}
