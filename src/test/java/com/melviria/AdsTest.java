/*
 * Drives the ad methods of the launcher activities the way the engine does. Results are checked
 * through the activity's own query methods, the views it adds and the engine calls logged under
 * the shared tag. AppLovin MAX cases go through RBAppsFlyerActivity, and AdColony and Unity Ads
 * cases through RBUnityAdsActivity. Most cases call a Show or Play method and then idle the main
 * looper, because the callbacks that report to the engine and load the next ad run there.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends GameTest {
	// The launcher after start, with AppLovin MAX initialized by the engine and its ads loaded.
	private RBAppsFlyerActivity appLovin(String id, String position) throws Exception {
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		activity.InitAppLovin(id, id, id, position, true);
		idle();
		return activity;
	}

	/**
	 * The banner's RotateLayout is the main layout's third child, and it exists only when a banner
	 * id was given; anEmptyIdLeavesThatAdOut counts just two children without one.
	 */
	private static RotateLayout rotate(RBActivity activity) {
		return (RotateLayout) activity.getMainLayout().getChildAt(2);
	}

	/**
	 * The ad view sits one container below the RotateLayout, so both casts fail if no banner was
	 * built.
	 */
	private static MaxAdView banner(RBActivity activity) {
		return (MaxAdView) ((ViewGroup) rotate(activity).getChildAt(0)).getChildAt(0);
	}

	private RBUnityAdsActivity unityAds() throws Exception {
		return start(RBUnityAdsActivity.class).get();
	}

	// How often the activity logged an interstitial load.
	private static long interstitialsLoaded() {
		// Counts the activity's own log lines, so a ShadowLog.clear() before counting keeps
		// earlier loads out of the result.
		return ShadowLog.getLogsForTag("RBAppLovinActivity").stream().filter(l -> l.msg.equals("Interstitial onAdLoaded")).count();
	}

	@Test
	public void initAppLovinSetsTheFlagsAndLoadsEachAd() throws Exception {
		// Both privacy settings are cleared first, so the assertion can only pass if InitAppLovin,
		// called with true as its last argument, set them.
		AppLovinPrivacySettings.setHasUserConsent(false, null);
		AppLovinPrivacySettings.setIsAgeRestrictedUser(false, null);
		RBAppsFlyerActivity activity = appLovin("unit", "BOTTOM");
		assertTrue(AppLovinPrivacySettings.hasUserConsent(activity) && AppLovinPrivacySettings.isAgeRestrictedUser(activity));
		assertTrue(activity.CanShowInterstitialAppLovin() && activity.CanPlayVideoAppLovin() && activity.CanShowBannerAppLovin());
	}

	@Test
	public void anEmptyIdLeavesThatAdOut() throws Exception {
		RBAppsFlyerActivity activity = appLovin("", "BOTTOM");
		// With every id empty, none of the three ads becomes available and no banner layout is
		// added beside the first two children.
		assertFalse(activity.CanShowInterstitialAppLovin() || activity.CanPlayVideoAppLovin() || activity.CanShowBannerAppLovin());
		assertEquals(2, activity.getMainLayout().getChildCount());
	}

	@Test
	public void interstitialFinishesAndLoadsAgain() throws Exception {
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		assertFalse(activity.CanShowInterstitialAppLovin());
		activity.InitAppLovin("unit", "unit", "unit", "BOTTOM", false);
		idle();
		activity.ShowInterstitialAppLovin();
		// Showing uses up the loaded interstitial, so the flag stays false until the looper runs
		// the finish callback and the next load.
		assertFalse(activity.CanShowInterstitialAppLovin());
		idle();
		assertTrue(engine().contains("InterstitialFinished(true)"));
		assertTrue(activity.CanShowInterstitialAppLovin());
	}

	@Test
	public void aFailedInterstitialLoadRetriesAfterThreeSeconds() throws Exception {
		RBAppsFlyerActivity activity = appLovin("unit", "BOTTOM");
		ShadowLog.clear();
		// A fresh listener is told directly that the unit failed to load. Advancing the main
		// looper clock by 2999 ms gives no load and one more millisecond gives exactly one, so the
		// retry is posted 3000 ms after the failure.
		activity.new RBApplovinMaxAdListener().onAdLoadFailed("unit", -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(0, interstitialsLoaded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, interstitialsLoaded());
	}

	@Test
	public void rewardedVideoCompletesWhenRewarded() throws Exception {
		RBAppsFlyerActivity activity = appLovin("unit", "BOTTOM");
		activity.PlayVideoAppLovin();
		idle();
		assertTrue(engine().contains("VideoComplete(true)"));
		assertTrue(activity.CanPlayVideoAppLovin());
	}

	@Test
	public void aFailedDisplayIsNotComplete() throws Exception {
		RBAppsFlyerActivity activity = appLovin("unit", "BOTTOM");
		ShadowLog.clear();
		// Display failures arrive without any show call: the rewarded listener reports
		// VideoComplete(false), then the interstitial listener reports
		// InterstitialFinished(false), and nothing else is logged after the clear.
		activity.new RBApplovinMaxRewardedAdListener().onAdDisplayFailed(null, -1);
		activity.new RBApplovinMaxAdListener().onAdDisplayFailed(null, -1);
		assertEquals(Arrays.asList("VideoComplete(false)", "InterstitialFinished(false)"), engine());
	}

	@Test
	public void bannerShowsOnceLoadedHidesAndScales() throws Exception {
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		activity.InitAppLovin("unit", "unit", "unit", "BOTTOM", false);
		// The show request comes before the looper has loaded the banner, yet the banner is
		// visible after idle, so the request is kept until the load.
		activity.ShowBannerAppLovin();
		idle();
		MaxAdView banner = banner(activity);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// While shown, CanShowBannerAppLovin is false; hiding makes it true again, and it hides
		// with INVISIBLE rather than GONE.
		assertFalse(activity.CanShowBannerAppLovin());
		activity.HideBannerAppLovin();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertTrue(activity.CanShowBannerAppLovin());
		activity.SetBannerScaleAppLovin(0.5f);
		assertEquals(0.5f, banner.getScaleX(), 0);
		assertEquals(0.5f, banner.getScaleY(), 0);
	}

	@Test
	public void aScaleSetBeforeTheBannerExistsIsAppliedToIt() throws Exception {
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		// The engine's thread sets a scale before it asks for init, and one after, before the banner exists.
		Thread engine = new Thread(() -> {
			activity.SetBannerScaleAppLovin(0.5f);
			activity.InitAppLovin("unit", "unit", "unit", "BOTTOM", false);
			activity.SetBannerScaleAppLovin(2);
		});
		engine.start();
		engine.join();
		idle();
		assertEquals(2, banner(activity).getScaleX(), 0);
	}

	@Test
	public void bannerPositionAlignsOrTurnsTheBanner() throws Exception {
		String[] positions = {"BOTTOM", "TOP", "LEFT", "RIGHT"};
		// Expected RotateLayout angle for each position: only LEFT and RIGHT turn the banner, by
		// 270 and 90 degrees.
		int[] angles = {0, 0, 270, 90};
		for (int i = 0; i < 4; i++) {
			RBAppsFlyerActivity activity = appLovin("unit", positions[i]);
			// A scale other than 1 makes the pivot checked below matter.
			activity.SetBannerScaleAppLovin(2);
			MaxAdView banner = banner(activity);
			int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
			boolean top = i == 1;
			assertEquals(top ? 0 : RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
			assertEquals(top ? RelativeLayout.TRUE : 0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
			assertEquals(angles[i], rotate(activity).getAngle());
			assertTrue(banner.getHeight() > 0);
			// The pivot Y is 0 for TOP and the banner height otherwise, so scaling keeps the
			// banner against the edge it is aligned to.
			assertEquals(top ? 0 : banner.getHeight(), banner.getPivotY(), 0);
		}
	}

	@Test
	public void adColonyPlaysEndsAndRequestsTheNextAd() throws Exception {
		RBUnityAdsActivity activity = unityAds();
		// No AdColony video is in progress before initialization, and the flag is true right after
		// InitializeAdColony; playing becomes possible only once idle lets the ad load.
		assertFalse(activity.UpdateVideoInProgressAdColony());
		activity.InitializeAdColony("google", "app", "zone");
		assertTrue(activity.UpdateVideoInProgressAdColony());
		assertFalse(activity.CanPlayAdColony());
		idle();
		assertTrue(activity.CanPlayAdColony());
		activity.PlayAdColony();
		assertFalse(activity.CanPlayAdColony());
		idle();
		assertTrue(engine().contains("PlayEnds(true)"));
		assertTrue(activity.CanPlayAdColony());
	}

	@Test
	public void unityAdsVideoCompletes() throws Exception {
		RBUnityAdsActivity activity = unityAds();
		assertFalse(activity.CanPlayVideoUnityAds());
		activity.InitUnityAds("app");
		idle();
		assertTrue(activity.CanPlayVideoUnityAds());
		activity.PlayVideoUnityAds();
		idle();
		assertTrue(engine().contains("VideoComplete(true)"));
	}

	@Test
	public void aSkippedOrFailedUnityVideoIsNotComplete() throws Exception {
		RBUnityAdsActivity activity = unityAds();
		activity.InitUnityAds("app");
		idle();
		ShadowLog.clear();
		// The listener the activity registered with UnityAds is fed events by hand: a SKIPPED
		// finish and a SHOW_ERROR each yield VideoComplete(false).
		IUnityAdsListener listener = UnityAds.getListener();
		listener.onUnityAdsStart("video");
		listener.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
		listener.onUnityAdsStart("video");
		listener.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "error");
		assertEquals(Arrays.asList("VideoComplete(false)", "VideoComplete(false)"), engine());
	}
}
