/*
 * Checks the AppsFlyer and App Center session methods of RBAppsFlyerActivity against the state
 * each library keeps after the calls. AppsFlyer results are read back from the library's shared
 * preferences and debug log. App Center results come from the libraries' enabled flags and from
 * the SetupNativeCrashesListener calls the engine gets, which arrive on another thread and are
 * polled for.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AnalyticsTest extends GameTest {
	// The last event AppsFlyer stored (prev_event_name, prev_event_value), once it matches or after 5 s.
	private static void assertTracked(String expected) throws Exception {
		String tracked = null;
		for (int i = 0; i < 500 && !expected.equals(tracked); i++) {
			Thread.sleep(10);
			SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
			JSONObject values = new JSONObject(data.getString("prev_event_value", "{}"));
			// JSONObject keys have no fixed order, so they are copied into a TreeMap to get a
			// comparable string such as level_up{event_time=true, level=3, mode=hard}.
			TreeMap<String, Object> sorted = new TreeMap<>();
			for (Iterator<String> keys = values.keys(); keys.hasNext();) {
				String key = keys.next();
				sorted.put(key, values.get(key));
			}
			tracked = data.getString("prev_event_name", null) + sorted;
		}
		assertEquals(expected, tracked);
	}

	@Test
	public void appsFlyerStartsAndTracksEventsAndPurchases() throws Exception {
		RBAppsFlyerActivity activity = start(RBAppsFlyerActivity.class).get();
		AppsFlyerLib.getInstance().setDebugLog(true);
		activity.StartSession_AppsFlyer("af-key");
		assertEquals("af-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
		String log = ShadowLog.getLogsForTag("AppsFlyer_5.4.3").toString();
		assertTrue(log.contains("Initializing AppsFlyer SDK") && log.contains("Starting AppsFlyer Tracking"));

		// The third argument becomes event_time. Here the key;;value parts of the second argument
		// arrive as parameters, but in the next call, with an odd part count and false, none of
		// them do.
		activity.StartEvent_AppsFlyer("level_up", "level;;3;;mode;;hard", true);
		assertTracked("level_up{event_time=true, level=3, mode=hard}");
		activity.StartEvent_AppsFlyer("shop", "level;;3;;mode", false);
		assertTracked("shop{event_time=false}");
		// A positive amount is tracked as af_purchase with revenue and currency; an amount of zero
		// is tracked as cancel_purchase.
		activity.StartPurchaseEvent_AppsFlyer(1.5f, "EUR");
		assertTracked("af_purchase{af_currency=EUR, af_revenue=1.5}");
		activity.StartPurchaseEvent_AppsFlyer(0, "EUR");
		assertTracked("cancel_purchase{af_currency=EUR, af_revenue=0}");
	}

	// App Center can be configured once per process: each case starts from a fresh one.
	private static void resetAppCenter() {
		// unsetInstance is called by reflection on each of the four singletons, and Distribute's
		// automatic update check is turned off before the next start.
		for (Class<?> type : Arrays.asList(AppCenter.class, Analytics.class, Crashes.class, Distribute.class))
			ReflectionHelpers.callStaticMethod(type, "unsetInstance");
		Distribute.disableAutomaticCheckForUpdate();
		ShadowLog.clear();
	}

	// The minidump folders the engine got, once there is one or after 5 s.
	private static List<String> minidumpFolders() throws Exception {
		List<String> calls = new ArrayList<>();
		for (int i = 0; i < 500 && calls.isEmpty(); i++) {
			Thread.sleep(10);
			// Idling on each round runs main-looper work that may be what delivers the call.
			idle();
			for (String call : engine()) if (call.startsWith("SetupNativeCrashesListener(")) calls.add(call);
		}
		return calls;
	}

	@Test
	public void appCenterStartsDistributeOnlyOutsideTheStoreAndRestartsOnResume() throws Exception {
		ActivityController<RBAppsFlyerActivity> controller = start(RBAppsFlyerActivity.class);
		resetAppCenter();
		// A resume with no StartSession_AppCenter before it leaves App Center unconfigured.
		controller.pause().resume();
		assertFalse(AppCenter.isConfigured());

		for (boolean store : new boolean[] {true, false}) {
			resetAppCenter();
			controller.get().StartSession_AppCenter("app-secret", store);
			assertEquals(Arrays.asList("SetupNativeCrashesListener(class com.melviria.RBAppCenterActivity, "
					+ Crashes.getMinidumpDirectory().get() + ")"), minidumpFolders());
			// Analytics and Crashes are enabled in both runs, and Distribute only when the second
			// argument is false.
			assertEquals(Arrays.asList(true, true, !store),
					Arrays.asList(Analytics.isEnabled().get(), Crashes.isEnabled().get(), Distribute.isEnabled().get()));
		}
		ShadowLog.clear();
		// Once a session was started, a resume alone brings exactly one more
		// SetupNativeCrashesListener call.
		controller.pause().resume();
		assertEquals(1, minidumpFolders().size());
	}
}
