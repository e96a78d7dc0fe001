// Stand-in for the fingerprint device's SDK (a device SDK, not served by any registry): no finger
// is registered, and an identification ends at once with a sensor failure.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

	public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
	public static final int STATUS_TIMEOUT_FAILED = 4;
	public static final int STATUS_SENSOR_FAILED = 7;
	public static final int STATUS_USER_CANCELLED = 8;
	public static final int STATUS_QUALITY_FAILED = 12;
	public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 100;

	public interface IdentifyListener {
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();
	}

	public interface RegisterListener {
		void onFinished();
	}

	public SpassFingerprint(Context context) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
		listener.onFinished(STATUS_SENSOR_FAILED);
	}

}
