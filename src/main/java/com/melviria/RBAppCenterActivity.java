/*
 * Starts the App Center SDK with analytics and crash reporting, and adds the in-app update module
 * only when the build is not meant for a store. StartSession_AppCenter stores the key and the
 * store flag, then does the SDK work on the UI thread. onResume repeats that start each time the
 * activity comes back, but only once a non-empty key has been given. The crash minidump directory
 * is passed to native code when it arrives.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

public class RBAppCenterActivity extends RBActivity {
	private final String TAG = "RBAppCenterActivity";
	private RBAppCenterActivity activity = null;
	/**
	 * Stays empty until StartSession_AppCenter runs, so onResume uses emptiness to tell whether a
	 * session was ever requested.
	 */
	private String secret = "";
	private boolean for_store = false;
	
	@Override
    protected void onResume() {
		super.onResume();
		if (!secret.isEmpty()) {
	    	StartSession_AppCenter(secret, for_store);
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for the UI-thread runnable, which hands it to Distribute.
		activity = this;
		super.onCreate(savedInstanceState);
		PlatformInitAppCenter(this.getClass());
	}
	
	/**
	 * The arguments go into fields before the runnable is posted, so the runnable and later
	 * onResume calls read the same key and flag.
	 */
	public void StartSession_AppCenter(final String secret_key, final boolean store) {
		secret = secret_key;
		for_store = store;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppCenter.setLogLevel(Log.VERBOSE);

				if (for_store) {
					AppCenter.start(getApplication(), secret,
							Analytics.class, Crashes.class);
				}
				else {
					AppCenter.start(getApplication(), secret,
							Analytics.class, Crashes.class, Distribute.class);
				}

				// The directory arrives asynchronously and may be null, in which case no native
				// crash listener is set up.
				Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
					@Override
					public void accept(String directory) {
						if (directory != null) {
							SetupNativeCrashesListener(RBAppCenterActivity.class, directory);
						}
					}
				});
				// super.onResume has already run by this point, so Distribute is told about the
				// current activity directly.
				if (Distribute.getInstance() != null) {
					Distribute.getInstance().onActivityResumed(activity);
				}
			}
		});
	}

	private native void PlatformInitAppCenter(Class class_ref);
	private native void SetupNativeCrashesListener(Class class_ref, String dir);
}
