// Stand-in for the fingerprint device's SDK (a device SDK, not served by any registry): a device
// without a fingerprint sensor.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

	public static final int DEVICE_FINGERPRINT = 0;

	public void initialize(Context context) throws Exception {
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}

}
