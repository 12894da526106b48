/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 * An ad always fills: a load reports loaded on the main thread, a show reports displayed, then
 * hidden.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class FullscreenAd implements MaxAd {
	protected final Handler main = new Handler(Looper.getMainLooper());
	protected MaxAdListener listener;
	private volatile boolean ready = false;

	public void loadAd() {
		main.post(() -> {
			ready = true;
			listener.onAdLoaded(this);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void showAd() {
		ready = false;
		main.post(() -> {
			listener.onAdDisplayed(this);
			played();
			listener.onAdHidden(this);
		});
	}

	// What the ad does between displayed and hidden.
	protected void played() {
	}
}
