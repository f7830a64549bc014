/*
 * Stand-in for the Google Play licensing library (not served by any registry). Google Play's
 * licence server can't be reached here, so this checker always refuses: every check answers
 * dontAllow(NOT_LICENSED), posted to the main thread as the real answer would arrive.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	public static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, String publicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
	}
}
