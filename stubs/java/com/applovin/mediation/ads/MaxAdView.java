/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 * A banner view that always fills: a load reports loaded on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View implements MaxAd {
	private MaxAdViewAdListener listener;

	public MaxAdView(String adUnitId, Activity activity) {
		super(activity);
	}

	public void setListener(MaxAdViewAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(this));
	}

	public void startAutoRefresh() {
	}

	public void stopAutoRefresh() {
	}
}
