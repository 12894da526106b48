/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
	void onRewardedVideoStarted(MaxAd ad);

	void onRewardedVideoCompleted(MaxAd ad);

	void onUserRewarded(MaxAd ad, MaxReward reward);
}
