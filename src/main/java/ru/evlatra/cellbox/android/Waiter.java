/*
 * Background idle timer: a thread polls the time since the last touch(). Once the lock period has
 * passed it locks the app. Once the exit period has passed it closes every registered UI element
 * and exits. Screens register through addUiElement, and callers restart the timer with touch().
 * Every change to the element list is synchronized on the Waiter.
 */
package ru.evlatra.cellbox.android;

import ru.evlatra.cellbox.android.controls.ControlActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ru.evlatra.cellbox.android.file.FileUtils;

public class Waiter extends Thread {

    private static final String TAG = Waiter.class.getName();

    /**
     * Defaults in milliseconds: 15 minutes idle before exit and 5 minutes before lock.
     */
    public static final long EXIT_PERIOD = 900000L;
    public static final long LOCK_PERIOD = 300000L;

	private long exitPeriod = EXIT_PERIOD;
	private long lockPeriod = LOCK_PERIOD;	
	/**
	 * Sleep between polls in milliseconds; only setExitPeriod assigns it, so it is 0 until that is
	 * called.
	 */
	private long frequency;
    /**
     * Time of the last touch(), the base of both idle timeouts.
     */
    private long lastUsed;
	private boolean stop = false;
	/**
	 * Kept in registration order with the newest last, which is why several loops scan it
	 * backwards.
	 */
	private ArrayList<ControllableUiElement> uiElements = new ArrayList<ControllableUiElement>();
	
    public Waiter(long exitPeriod, long lockPeriod) {
    	this.exitPeriod = exitPeriod;
    	this.lockPeriod = lockPeriod;
    }

    public Waiter() {

    }

    /**
     * lock() runs on every pass past the lock period but does nothing once locked. With the
     * defaults, 5 idle minutes lock and 15 exit. The exit timeout, an interrupt or a stop flag set
     * by forceStop ends the loop, and each of these paths ends in exitApplication.
     */
    public void run() {
		this.touch();
		do {
			long second = System.currentTimeMillis();
			long difference = second - lastUsed;
			if (difference >= lockPeriod) {
				lock();
			}
			if (difference >= exitPeriod) {
				stop = true;
				break;
			}
			try {
				Thread.sleep(frequency);
			} catch (InterruptedException e) {
				stop = true;
				break;
			}
		} while (!stop);
		exitApplication();
	}

    /**
     * Closes locker screens stacked above the newest ordinary Activity and sends every element's
     * task to the back. It then saves preferences and empties the temporary directory before
     * marking the app locked.
     */
    public synchronized void lock() {
		if (!Me.getMe().isLocked()) {
			Context context = Me.getMe().getApplicationContext();
            ControllableUiElement mainActivity = null;
            for (int i = uiElements.size() - 1; i >= 0; i--) {
                if (uiElements.get(i) instanceof LockerActivity) {
                    uiElements.get(i).close();
                } else if (uiElements.get(i) instanceof Activity) {
                    mainActivity = uiElements.get(i);
                    break;
                }
            }
            for (ControllableUiElement uiElement : uiElements) {
                uiElement.moveTaskToBack(true);
            }
			Me.getMe().savePreferences();
			FileUtils.cleanTemporaryDirectory();
			Me.getMe().setLocked(true);
		}
	}

    /**
     * Hides all tasks and marks the app locked without the preference save and temporary cleanup
     * that lock() does.
     */
    public synchronized void forceToBackground() {
        for (ControllableUiElement uiElement : uiElements) {
            uiElement.moveTaskToBack(true);
        }
        Me.getMe().setLocked(true);
    }

    /**
     * Restarts the idle timer and removes locker screens from the top of the list. It then
     * relaunches the newest remaining Activity by its own class, and returns false when no such
     * Activity is registered.
     */
    public synchronized boolean unlock() {
    	this.touch();
    	Me.getMe().setLocked(false);
    	Activity mainActivity = null;
    	for (int i = uiElements.size() - 1; i >=  0; i--) {
    		if (uiElements.get(i) instanceof LockerActivity) {
    			uiElements.get(i).close();
    			uiElements.remove(i);
    		} else if (uiElements.get(i) instanceof Activity) {
                mainActivity = (Activity) uiElements.get(i);
                break;
    		}
    	}
    	if (mainActivity != null) {
    	    mainActivity.startActivity(new Intent(mainActivity, mainActivity.getClass()));
    	}
    	return mainActivity != null;
    }

    public synchronized void touch() {
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * A Thread can start only once, so a second call on the same Waiter throws
     * IllegalThreadStateException.
     */
    public synchronized void forceStart() {
		this.touch();
		stop = false;
		this.start();
    }

    public synchronized void forceStop() {
		stop = true;
		if (isAlive()) {
			this.interrupt();
		}
	}

	/**
	 * With delay 0 on a live thread it stops at once; otherwise a WaiterStop thread interrupts it
	 * after the delay.
	 */
	public synchronized void forceStop(long delay) {
		if (delay == 0 && this.isAlive()) {
			forceStop();
		} else {
			WaiterStop waiterStop = new WaiterStop(this, delay);
			Thread thread = new Thread(waiterStop);
			thread.start();
		}
	}

    /**
     * Closes elements newest first, deleting the call log through each ControlActivity when the
     * clear-call-logs preference is on, then empties the list and asks Me to exit.
     */
    private synchronized void exitApplication() {
        for (int i = uiElements.size() - 1; i >= 0; i--) {
            if (Me.getMe().getClearCallLogs() && uiElements.get(i) instanceof ControlActivity) {
                ((ControlActivity) uiElements.get(i)).deleteCallLog();
            }
            uiElements.get(i).close();
        }
        uiElements.clear();
        stop = true;
        Me.getMe().exit();
	}

	/**
	 * Adding the same element twice is ignored.
	 */
	public synchronized void addUiElement(ControllableUiElement uiElement) {
		if (!this.uiElements.contains(uiElement)) {
			this.uiElements.add(uiElement);
		}
	}

	public synchronized void removeUiElement(ControllableUiElement uiElement) {
		this.uiElements.remove(uiElement);
	}

    public synchronized void setExitPeriod(long exitPeriod) {
        this.exitPeriod = exitPeriod;
        frequency = calculateFrequency(exitPeriod);
    }

	// Polling interval: a hundredth of the exit period, kept between 5 and 10 seconds
	private long calculateFrequency(long exitPeriod) {
		// Example: 900000 gives 9000 ms; 300000 gives 3000, raised to 5000; 2000000 gives 20000,
		// capped at 10000.
		return exitPeriod / 100 >= 5000 ? (exitPeriod / 100 > 10000 ? 10000 : exitPeriod / 100) : 5000;
	}

    public long getExitPeriod() {
        return exitPeriod;
    }

    public long getLockPeriod() {
        return lockPeriod;
    }

    public synchronized void setLockPeriod(long lockPeriod) {
        this.lockPeriod = lockPeriod;
    }

    public void closeAllUiElements() {
	    for (ControllableUiElement uiElement : uiElements) {
	        uiElement.close();
        }
    }
}
