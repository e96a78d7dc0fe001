// Stand-in for the store's licence server: there is none here, so every check is refused.
package com.android.vending.licensing;

public class LicenseChecker {

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

}
