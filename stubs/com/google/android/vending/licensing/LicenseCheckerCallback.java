/*
 * Stand-in for the Google Play licensing library (not served by any registry): the callback that
 * LicenseChecker answers. Only the members that LicenseCheckActivity uses.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** The licence server allowed this copy. */
	void allow(int reason);

	/** The licence server refused this copy. */
	void dontAllow(int reason);
}
