/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 */
package com.applovin.mediation;

public interface MaxAdListener {
	void onAdLoaded(MaxAd ad);

	void onAdHidden(MaxAd ad);

	void onAdClicked(MaxAd ad);

	void onAdDisplayed(MaxAd ad);

	void onAdLoadFailed(String adUnitId, int errorCode);

	void onAdDisplayFailed(MaxAd ad, int errorCode);
}
