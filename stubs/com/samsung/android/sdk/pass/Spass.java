// Stand-in for the fingerprint device's SDK (a device SDK, not served by any registry): the
// device has a fingerprint sensor when Android reports the fingerprint feature.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;

public class Spass {

	public static final int DEVICE_FINGERPRINT = 0;

	private Context context;

	public void initialize(Context context) throws Exception {
		this.context = context;
	}

	public boolean isFeatureEnabled(int feature) {
		return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
	}

}
