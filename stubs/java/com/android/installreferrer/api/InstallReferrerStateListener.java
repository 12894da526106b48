/*
 * Stand-in for the Play install referrer library's listener, which AppsFlyer 5.4.3 needs to load.
 * It is served only outside Maven Central.
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
	void onInstallReferrerSetupFinished(int responseCode);

	void onInstallReferrerServiceDisconnected();
}
