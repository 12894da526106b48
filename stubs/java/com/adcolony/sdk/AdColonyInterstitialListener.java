/*
 * Stand-in for AdColony 4.x (not served): called members only.
 */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
	public abstract void onRequestFilled(AdColonyInterstitial ad);

	public void onRequestNotFilled(AdColonyZone zone) {
	}

	public void onClosed(AdColonyInterstitial ad) {
	}
}
