/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 * A shown video plays to its end and rewards the user.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends FullscreenAd {
	public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
		return new MaxRewardedAd();
	}

	public void setListener(MaxRewardedAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void played() {
		MaxRewardedAdListener rewarded = (MaxRewardedAdListener) listener;
		rewarded.onRewardedVideoStarted(this);
		rewarded.onRewardedVideoCompleted(this);
		rewarded.onUserRewarded(this, new MaxReward() {
		});
	}
}
