/*
 * Hosts the Waiter idle timer in an Android service. onCreate builds the timer. Each start command
 * reapplies the exit and lock periods from intent extras and starts the thread if it is not alive.
 * onDestroy stops it, after forceExitDelay if one is set, and bound clients reach the service
 * through WaiterServiceBinder.
 */
package ru.evlatra.cellbox.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class WaiterService extends Service {

    private static final String TAG = WaiterService.class.getName();

    public class WaiterServiceBinder extends Binder {
        WaiterService getService () {
            return WaiterService.this;
        }
    }

    private final IBinder binder = new WaiterServiceBinder();
    /**
     * Milliseconds onDestroy waits before the waiter is interrupted; 0 stops a running waiter at
     * once.
     */
    private long forceExitDelay = 0;
    private Waiter waiter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        waiter = new Waiter();
        Log.i(TAG, "Creating service=" + this.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting service=" + this.toString());
        // Extras are keyed by the preference-name strings; missing extras fall back to the Waiter
        // defaults.
        long exitPeriod = intent.getLongExtra(this.getString(R.string.pref_autoExit), Waiter.EXIT_PERIOD);
        long lockPeriod = intent.getLongExtra(this.getString(R.string.pref_autoLock), Waiter.LOCK_PERIOD);
        // setExitPeriod also sets the polling interval, so it runs before the thread starts.
        waiter.setExitPeriod(exitPeriod);
        waiter.setLockPeriod(lockPeriod);
        if (!waiter.isAlive()) {
            waiter.start();
        }
        // The system does not recreate the service after killing it unless new start intents
        // arrive.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding service=" + this.toString());
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service=" + this.toString());
        if (waiter != null) {
            // Interrupting the waiter, at once or after the forced-exit delay, makes it close all UI
            // elements and exit the application.
            waiter.forceStop(forceExitDelay);
        }
        super.onDestroy();
    }

    public Waiter getWaiter() {
        return waiter;
    }

    public long getForceExitDelay() {
        return forceExitDelay;
    }

    public void setForceExitDelay(long forceExitDelay) {
        this.forceExitDelay = forceExitDelay;
    }
}
