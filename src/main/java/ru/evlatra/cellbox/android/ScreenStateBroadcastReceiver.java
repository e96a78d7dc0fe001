/*
 * Locks the shared waiter when a screen-off broadcast arrives and the lock-with-screen setting is
 * on; other actions are only logged.
 */
package ru.evlatra.cellbox.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStateBroadcastReceiver extends BroadcastReceiver {
	private static String TAG = ScreenStateBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Screen receiver!");
		if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())) {
			if (Me.getMe().isLockWithScreen()) {
				Me.getMe().getWaiter().lock();
			}
		}
	}

}
