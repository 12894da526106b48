/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd {
	public MaxInterstitialAd(String adUnitId, Activity activity) {
	}

	public void setListener(MaxAdListener listener) {
		this.listener = listener;
	}
}
