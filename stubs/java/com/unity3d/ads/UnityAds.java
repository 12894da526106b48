/*
 * Stand-in for Unity Ads 3.x (not served): called members only.
 * An ad is always ready once initialized; a shown video starts and plays to completion, each reported
 * on the main thread.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	private static final String PLACEMENT = "video";
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static IUnityAdsListener listener;
	private static volatile boolean ready = false;

	public enum FinishState {
		ERROR, SKIPPED, COMPLETED
	}

	public enum UnityAdsError {
		NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL, AD_BLOCKER_DETECTED,
		FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
	}

	public static boolean isSupported() {
		return true;
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		main.post(() -> {
			ready = true;
			listener.onUnityAdsReady(PLACEMENT);
		});
	}

	public static IUnityAdsListener getListener() {
		return listener;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void show(Activity activity) {
		main.post(() -> {
			listener.onUnityAdsStart(PLACEMENT);
			listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
		});
	}
}
