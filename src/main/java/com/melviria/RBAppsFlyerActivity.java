/*
 * Sends attribution and in-app events to AppsFlyer. onCreate loads the native library and
 * registers the class with native code. StartSession_AppsFlyer starts tracking with a listener
 * that only logs conversion results. The event methods build value maps and send them, and
 * free-form parameters arrive as one string that convertParams splits into key/value pairs.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class RBAppsFlyerActivity extends RBPurchaseActivity {
	private final String TAG = "AppsFlyerLib";
	private final String EVENT_TIME = "event_time";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Loaded before super.onCreate and PlatformInitStatistics so this activity's native
		// methods can be bound.
		System.loadLibrary("module");

		Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		PlatformInitStatistics(this.getClass());
	}

	/**
	 * Splits on ";;" and pairs alternate fields as key then value, with idx advancing twice per
	 * pass; "a;;1;;b;;2" gives {a=1, b=2}. An odd field count, including the single field from an
	 * empty string, returns an empty map.
	 */
	private Map<String, String> convertParams(String _params) {
		Map<String, String> ret = new HashMap<>();
		String[] fields = _params.split(";;");
		int sz = fields.length;
		if (sz%2 == 0) {
			for (int idx = 0; idx < sz; ++idx) {
				ret.put(fields[idx++], fields[idx]);
			}
		}

		return ret;
	}
	
	protected void StartSession_AppsFlyer(final String _key) {
		// set up a conversion data listener
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String attrName:conversionData.keySet()) {
					Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}

			public void onConversionDataFail(String errorMessage) {
				Log.d(TAG, "error getting conversion data: " + errorMessage);
			}

			public void onAppOpenAttribution(Map<String, String> attributionData) {
			}

			public void onAttributionFailure(String errorMessage) {
				Log.d(TAG, " error onAttributionFailure : " + errorMessage);
			}
		};

		AppsFlyerLib.getInstance().init(_key, conversionListener, getApplicationContext());
		AppsFlyerLib.getInstance().startTracking(this.getApplication());
	}
	
	protected void StartEvent_AppsFlyer(String _name, String _params, boolean _timed) {
		Map<String, Object> eventValues = new HashMap<>();
		// The timed flag is stored as a Boolean under event_time; a parameter with that same key
		// overwrites it, because putAll runs afterwards.
		eventValues.put(EVENT_TIME, _timed);
		if (_params != null) {
			eventValues.putAll(convertParams(_params));
		}
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), _name, eventValues);
	}	

	protected void StartPurchaseEvent_AppsFlyer(float _price, String _currency) {
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put(AFInAppEventParameterName.REVENUE, _price);
		eventValues.put(AFInAppEventParameterName.CURRENCY,  _currency);
		// A price of zero or less is sent as cancel_purchase with the same revenue and currency
		// values.
		if (_price > 0) {
			AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
		} else {
			AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "cancel_purchase", eventValues);
		}
	}
	
	private native void PlatformInitStatistics(Class class_ref);
}
