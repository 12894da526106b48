/*
 * Stand-in for AdColony 4.x (not served): called members only.
 * A shown ad closes on the main thread and is spent.
 */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {
	private AdColonyInterstitialListener listener;
	private boolean expired = false;

	public void setListener(AdColonyInterstitialListener listener) {
		this.listener = listener;
	}

	public boolean show() {
		if (expired) return false;
		expired = true;
		new Handler(Looper.getMainLooper()).post(() -> listener.onClosed(this));
		return true;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean destroy() {
		expired = true;
		return true;
	}
}
