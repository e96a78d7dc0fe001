/*
 * Reacts to media unmount or shared broadcasts while the storage is on removable media. It closes
 * the database, stops the notification and closes every UI element registered with the Waiter. It
 * then opens MessageActivity in abort mode with a warning, so the only way forward is to exit the
 * app.
 */
package ru.evlatra.cellbox.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = MediaBroadcastReceiver.class.getName();


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null) {
            // The action is compared without regard to case. Only the unmounted and shared actions
            // trigger the shutdown, and only for removable storage.
            if(((android.content.Intent.ACTION_MEDIA_UNMOUNTED.equalsIgnoreCase(intent.getAction())) || (android.content.Intent.ACTION_MEDIA_SHARED.equalsIgnoreCase(intent.getAction()))) && Me.getMe().isStorageRemovable()) {
                try {
                    // Any error while closing is ignored, so the rest of the shutdown still runs.
                    Log.i(TAG, "Abrubptly closing DB as a result of SD card unmounting");
                    Me.getMe().getStorage().close();
                }
                catch(Throwable e) {

                }
                Me.getMe().stopNotification();
                Me.getMe().getWaiter().closeAllUiElements();
                Intent launchIntent = new Intent(context, MessageActivity.class);
                launchIntent.setAction(Constants.ACTION_ABORT);
                launchIntent.putExtra("key.title", context.getString(R.string.warningTitle));
                launchIntent.putExtra("key.message", context.getString(R.string.storageInaccessible));
                // A receiver context has no task of its own, so the new-task flag is needed to
                // start an activity from it.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
