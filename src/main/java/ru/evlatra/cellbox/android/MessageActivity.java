/*
 * Full-screen message whose buttons depend on the intent action. The abort action keeps only OK,
 * which exits the app. The switch-storage action keeps OK and Cancel. OK clears the storage path
 * and restarts the main Cellbox activity. Cancel exits. Back is ignored, so the user must choose a
 * button.
 */
package ru.evlatra.cellbox.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.evlatra.cellbox.android.controls.SimpleButton;
import ru.evlatra.cellbox.android.controls.SimpleTextView;

public class MessageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MessageActivity.class.getName();
    private String title;
    private String message;
    private String action;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = this.getIntent().getAction();
        // Without an action the activity finishes at once. onStart later reads action without a
        // null check.
        if(action == null)
            finish();
        else {
            // The title and message come from intent extras under the keys "key.title" and
            // "key.message", the same keys that MediaBroadcastReceiver sets.
            Bundle b = this.getIntent().getExtras();
            title = b.getString("key.title");
            message = b.getString("key.message");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The layout and texts are set up on every start, not in onCreate. The unneeded buttons
        // are removed from the container, not hidden.
        setContentView(R.layout.message);
        SimpleTextView textMsg = (SimpleTextView)findViewById(R.id.messageText);
        textMsg.setText(message);
        final SimpleButton ok = (SimpleButton)findViewById(R.id.ok);
        final SimpleButton phoneStorage = (SimpleButton)findViewById(R.id.phoneStorage);
        final SimpleButton cancel = (SimpleButton)findViewById(R.id.cancel);
        final SimpleButton sdCard = (SimpleButton)findViewById(R.id.sdStorage);
        final ViewGroup buttonsLayout = (ViewGroup)findViewById(R.id.buttonsLayout);
        if(action.equalsIgnoreCase(Constants.ACTION_ABORT)) {
            buttonsLayout.removeView(cancel);
            buttonsLayout.removeView(phoneStorage);
            buttonsLayout.removeView(sdCard);
            ok.setOnClickListener(this);
        }
        else if(action.equalsIgnoreCase(".switch_storage_to_default")) {
            buttonsLayout.removeView(phoneStorage);
            buttonsLayout.removeView(sdCard);
            ok.setOnClickListener(this);
            cancel.setOnClickListener(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Back is swallowed, so this screen can only be left through its buttons.
        if(key == KeyEvent.KEYCODE_BACK) {
            return(true);
        }
        else
            return(super.onKeyDown(key, event));
    }


    @Override
    public void onClick(View v) {
        if(this.action.equalsIgnoreCase(Constants.ACTION_ABORT)) {
            if(v.getId() == R.id.ok) {
                finish();
                Me.getMe().forceExit();
            }
        }
        else if(this.action.equalsIgnoreCase(".switch_storage_to_default")) {
            if(v.getId() == R.id.ok) {
                // A null storage path is set before the main activity is restarted, so the restart
                // runs with that cleared path.
                Me.getMe().setStoragePath(null);
                startActivity(new Intent(this, ru.evlatra.cellbox.android.lite.Cellbox.class));
                finish();
            }
            else if(v.getId() == R.id.cancel) {
                finish();
                Me.getMe().forceExit();
            }
        }
    }
}
