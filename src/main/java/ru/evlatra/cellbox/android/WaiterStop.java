/*
 * Waits out a delay in one-second sleeps, then interrupts the given Waiter so that its loop ends
 * and the app exits.
 */
package ru.evlatra.cellbox.android;

class WaiterStop implements Runnable {

	long delay;
	Waiter waiter;
	
	WaiterStop(Waiter waiter, long delay) {
		this.delay = delay;
		this.waiter = waiter;
	}
	
	public void run() {
		long currentTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				break;
			}
			// Example: a delay of 2500 ends the wait after the third sleep.
			if (System.currentTimeMillis() - currentTime > delay) {
				break;
			}
		}
		waiter.interrupt();
	}
}
