package ru.evlatra.cellbox.android;

import android.os.Bundle;

/**
 * <b>Bundleable</b> simple interface to keep persistent tags
 * tray between orientation and other change events.
 */
public interface Bundleable {

	/**
	 * This is the bundle of tags kept across orientation and other changes.
	 */
	Bundle getControlBundle();
	void setControlBundle(Bundle controlBundle);
	
}
