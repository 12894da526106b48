/*
 * Runs AppLovin MAX ads for the activity: interstitial, rewarded video and one banner, each loaded
 * right after SDK setup and reloaded after every show or failure. InitAppLovin stores the
 * placement ids and banner position, starts the SDK once, and the SDK callback creates the three
 * ad objects. The listener classes report results to native code through InterstitialFinished and
 * VideoComplete. Banner visibility depends on two flags: the show and hide calls set them on the
 * UI thread, the banner listener reads them, and both sides lock on the activity. Calls made
 * before the ads exist do nothing, or return false.
 */
package com.melviria;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.github.rongi.rotate_layout.layout.RotateLayout;

public class RBAppLovinActivity extends RBFlurryActivity {
    private final String TAG = "RBAppLovinActivity";
    private boolean initialized = false;
    private RBAppLovinActivity activity = null;
    /**
     * Set false when a rewarded video starts and true when the reward is granted, so closing early
     * reports false.
     */
    private boolean videoCompleteView = false;
	private String rewardedPlaceId;
	private String interstitialPlaceId;
	private String bannerPlaceId;
	private MaxAdView bannerAd;
	/**
	 * True only while a loaded banner is visible; CanShowBannerAppLovin returns false while this
	 * is set.
	 */
	private boolean bannerShown = false;
	private String position = null;
	/**
	 * Zero means no scale has been requested yet; a non-zero value is applied again when the
	 * banner is created.
	 */
	private float scale = 0;
	private MaxInterstitialAd interstitialAd;
	private MaxRewardedAd rewardedAd;
	private RBApplovinMaxAdListener maxInterstitialAdListener;
	private RBApplovinMaxRewardedAdListener maxRewardedAdListener;
	private RBApplovinMaxBannerAdListener maxBannerAdListener;
	/**
	 * Starts true, so a banner that finishes loading stays hidden until ShowBannerAppLovin clears
	 * this.
	 */
	private boolean bannerNeedHide = true;

	private enum Position {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM;
	}

	class RBApplovinMaxAdListener implements MaxAdListener {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            Log.d(TAG, "Interstitial onAdLoaded");
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
			Log.d(TAG, "Interstitial onAdHidden");
			// A new ad is requested before native code is notified, so the next interstitial is
			// already loading.
			interstitialAd.loadAd();
			InterstitialFinished(true);
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
			Log.d(TAG, "Interstitial onAdClicked");
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
			Log.d(TAG, "Interstitial onAdDisplayed");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
			Log.d(TAG, "Interstitial onAdLoadFailed");

			// Handler binds to the looper of the calling thread; a new retry is posted 3000 ms
			// after each failure, with no limit on attempts.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					interstitialAd.loadAd();
				}
			}, 3000);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
			Log.d(TAG, "Interstitial onAdDisplayFailed");
			interstitialAd.loadAd();
			InterstitialFinished(false);
        }
	}

	class RBApplovinMaxRewardedAdListener implements MaxRewardedAdListener {
		@Override
		public void onAdLoaded(final MaxAd ad) {
			Log.d(TAG, "Rewarded onAdLoaded");
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			Log.d(TAG, "Rewarded onAdHidden");
			rewardedAd.loadAd();
			// Passes whether onUserRewarded fired during this showing; a video closed before the
			// reward reports false.
			VideoComplete(videoCompleteView);
		}

		@Override
		public void onAdClicked(final MaxAd ad) {
			Log.d(TAG, "Rewarded onAdClicked");
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {
			Log.d(TAG, "Rewarded onAdDisplayed");
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, final int errorCode) {
			Log.d(TAG, "Applovin - Rewarded - onAdLoadFailed");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					rewardedAd.loadAd();
				}
			}, 3000);
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
			Log.d(TAG, "Rewarded onAdDisplayFailed");
			rewardedAd.loadAd();
			VideoComplete(false);
		}

		@Override
		public void onRewardedVideoStarted(final MaxAd ad) {
			Log.d(TAG, "Rewarded onRewardedVideoStarted");
			videoCompleteView = false;
		}

		@Override
		public void onRewardedVideoCompleted(final MaxAd ad) {
			Log.d(TAG, "Rewarded onRewardedVideoCompleted");
		}

		@Override
		public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
			Log.d(TAG, "Rewarded onUserRewarded");
			videoCompleteView = true;
		}
	}

	class RBApplovinMaxBannerAdListener implements MaxAdViewAdListener {
		@Override
		public void onAdLoaded(final MaxAd ad) {
			// Shares the activity lock with ShowBannerAppLovin and HideBannerAppLovin, so a load
			// that ends during a hide cannot make the banner visible again.
			synchronized (activity) {
				Log.d(TAG, "Banner onAdLoaded");
				if (!bannerNeedHide) {
					bannerAd.setVisibility(View.VISIBLE);
					bannerShown = true;
				}
			}
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			Log.d(TAG, "Banner onAdHidden");
		}

		@Override
		public void onAdClicked(final MaxAd ad) {
			Log.d(TAG, "Banner onAdClicked");
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {
			Log.d(TAG, "Banner onAdDisplayed");
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, final int errorCode) {
			synchronized (activity) {
				Log.d(TAG, "Banner onAdLoadFailed");
				// Hidden so an empty banner area is not left on screen; the show flag is reset
				// with it.
				bannerAd.setVisibility(View.INVISIBLE);
				bannerShown = false;
			}
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
			Log.d(TAG, "Banner onAdDisplayFailed");
		}

		@Override
		public void onAdExpanded(final MaxAd ad) {
			Log.d(TAG, "Banner onAdCollapsed");
		}

		@Override
		public void onAdCollapsed(final MaxAd ad) {
			Log.d(TAG, "Banner onAdCollapsed");
		}
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);
		PlatformInitAppLovin(this.getClass(), "applovin_modification_max");
	}

	private void rotateAd(RotateLayout _layout) {
		// position must be exactly LEFT, RIGHT, TOP or BOTTOM, because valueOf throws for any
		// other string and for null. LEFT adds 270 degrees and RIGHT adds 90, so a layout at 0
		// ends at 270 or 90; TOP and BOTTOM leave it unchanged.
		switch (Position.valueOf(position)) {
			case LEFT:
				_layout.setAngle(_layout.getAngle() + 270);
				break;
			case RIGHT:
				_layout.setAngle(_layout.getAngle() + 90);
				break;
		}
	}

	private int getBannerAdSize()
	{
		// The banner height is 90 dp on tablets and 50 dp otherwise, in pixels; at density 2 a
		// phone gets about 100 px.
		boolean isTablet = AppLovinSdkUtils.isTablet(this);
		return AppLovinSdkUtils.dpToPx(this, isTablet ? 90 : 50);
	}

	private void createBannerAd() {
		// An empty placement id means no banner is wanted, and bannerAd then stays null.
		if(!bannerPlaceId.isEmpty()) {
			bannerAd = new MaxAdView(bannerPlaceId, activity);
			bannerAd.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams adViewLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerAdSize());

			// Side positions are aligned to the bottom like BOTTOM, and the rotation applied below
			// then moves that edge to a side of the screen.
			switch (Position.valueOf(position)) {
				case LEFT:
				case RIGHT:
				case BOTTOM:
					adViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				case TOP:
					adViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					break;
			}

			adViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bannerAd.setLayoutParams(adViewLayoutParam);

			// Both wrappers fill the screen, so the rotation turns the whole area and the banner
			// keeps its place on the chosen edge.
			ViewGroup.LayoutParams adContainerLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			RelativeLayout adContainer = new RelativeLayout(activity);
			adContainer.setLayoutParams(adContainerLayoutParam);
			adContainer.addView(bannerAd);

			ViewGroup.LayoutParams rotateContainerLayoutParm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			RotateLayout rotateContainer = new RotateLayout(activity);
			rotateContainer.setLayoutParams(rotateContainerLayoutParm);
			rotateContainer.addView(adContainer);

			rotateAd(rotateContainer);

			RBActivity.inst.getMainLayout().addView(rotateContainer);

			// The listener is attached before the first load so onAdLoaded is not missed.
			bannerAd.setListener(maxBannerAdListener);

			Log.d(TAG, "Load the first banner ad");
			bannerAd.loadAd();

			// Kept invisible until a load succeeds while bannerNeedHide is false.
			bannerAd.setVisibility(View.INVISIBLE);
			// a scale the engine set before the banner existed
			if (scale != 0) SetBannerScaleAppLovin(scale);
		}
	}

	private void createRewardedAd() {
		// Skipped for an empty id, which leaves rewardedAd null, so CanPlayVideoAppLovin stays
		// false.
		if(!rewardedPlaceId.isEmpty()) {
			rewardedAd = MaxRewardedAd.getInstance(rewardedPlaceId, activity);
			rewardedAd.setListener(maxRewardedAdListener);
			Log.d(TAG, "Load the first rewarded ad");
			rewardedAd.loadAd();
		}
	}

	private void createInterstitialAd() {
		// Skipped for an empty id, which leaves interstitialAd null, so
		// CanShowInterstitialAppLovin stays false.
		if(!interstitialPlaceId.isEmpty()) {
			interstitialAd = new MaxInterstitialAd(interstitialPlaceId, activity);
			interstitialAd.setListener(maxInterstitialAdListener);
			Log.d(TAG, "Load the first interstitial ad");
			interstitialAd.loadAd();
		}
	}
	  
	/**
	 * The ids and position are stored at once, but the ads are created only inside the SDK
	 * callback. Listeners are built before each create call because the create methods attach
	 * them.
	 */
	public void InitAppLovin(final String rewardedPlaceId, final String interstitialPlaceId, final String bannerPlaceId, 
	final String position, final boolean _age_restricted) {
		this.rewardedPlaceId = rewardedPlaceId;
		this.interstitialPlaceId = interstitialPlaceId;
		this.bannerPlaceId = bannerPlaceId;
		this.position = position;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(initialized == false) {
					// Initialize Applovin SDK
					AppLovinSdk.getInstance(activity).setMediationProvider("max");
					AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
						@Override
						public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
							Log.d(TAG, "AppLovin SDK is initialized, start loading ads");
							// Consent and the age flag are set before any ad is requested.
							AppLovinPrivacySettings.setHasUserConsent(true, activity);
							AppLovinPrivacySettings.setIsAgeRestrictedUser(_age_restricted, activity);
							maxInterstitialAdListener = new RBApplovinMaxAdListener();
							createInterstitialAd();
							maxRewardedAdListener = new RBApplovinMaxRewardedAdListener();
							createRewardedAd();
							maxBannerAdListener = new RBApplovinMaxBannerAdListener();
							createBannerAd();
						}
					});

					// Set as soon as initializeSdk returns, before the callback has created any
					// ad; the null checks elsewhere cover this gap. Later calls to InitAppLovin
					// still update the stored ids but do not start the SDK again.
					initialized = true;
				}
			}
		});
	}

	  
	public void ShowInterstitialAppLovin() {
		if (CanShowInterstitialAppLovin()) {
			interstitialAd.showAd();
		}
	}

	public boolean CanShowInterstitialAppLovin() {
		// isReady is reached only when the ad exists, so this is safe to call before setup has
		// finished.
		return initialized && (interstitialAd != null) && interstitialAd.isReady();
	}

	public void PlayVideoAppLovin() {
		if (CanPlayVideoAppLovin()) {
			rewardedAd.showAd();
		}
	}

	public boolean CanPlayVideoAppLovin() {
		return initialized && (rewardedAd != null) && rewardedAd.isReady();
	}

	public void ShowBannerAppLovin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (activity) {
					Log.d(TAG,"ShowBannerAppLovin");
					// Cleared even when the banner does not exist yet, so a banner that loads
					// later becomes visible on its own.
					bannerNeedHide = false;
					if (initialized && (bannerAd != null)) {
						bannerAd.setVisibility(View.VISIBLE);
						bannerAd.startAutoRefresh();
					}
				}
			}
		});
	}

	public void HideBannerAppLovin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (activity) {
					Log.d(TAG,"HideBannerAppLovin");
					if (initialized && (bannerAd != null)) {
						bannerAd.setVisibility(View.INVISIBLE);
						bannerAd.stopAutoRefresh();
					}
					// Reset outside the check so the flags stay correct even if the banner was
					// never created.
					bannerShown = false;
					bannerNeedHide = true;
				}
			}
		});
	}

	public boolean CanShowBannerAppLovin() {
		if (initialized && !bannerShown && (bannerAd != null)) {
			Log.d(TAG, "CanShowBannerAppLovin - true");
		}
		else {
			Log.d(TAG, "CanShowBannerAppLovin - false");
		}

		// Returns the same condition that was logged above.
		return initialized && !bannerShown && (bannerAd != null);
	}
	
	public void SetBannerScaleAppLovin(float scale) {
		// Stored before the UI-thread work so createBannerAd can apply it if the banner does not
		// exist yet.
		this.scale = scale;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Try to set a scale.");
				if (initialized && (bannerAd != null)) {
					// The pivot is bottom center for bottom-aligned positions and top center for
					// TOP, so scaling keeps the banner on its edge; a 320 px wide banner gets
					// pivotX 160.
					switch (Position.valueOf(position)) {
						case LEFT:
						case RIGHT:
						case BOTTOM:
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f);
							bannerAd.setPivotY(bannerAd.getHeight());
							break;
						case TOP:
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f);
							bannerAd.setPivotY(0);
							break;
					}

					// Reads the field, not the argument, so the most recently requested scale
					// wins.
					bannerAd.setScaleX(activity.scale);
					bannerAd.setScaleY(activity.scale);
				}
				Log.d(TAG,"Scale was setted.");
			}
		});
	}
	  
	private native void PlatformInitAppLovin(Class class_ref, String modificationName);
	private native void VideoComplete(boolean complete);
	private native void InterstitialFinished(boolean complete);
}
