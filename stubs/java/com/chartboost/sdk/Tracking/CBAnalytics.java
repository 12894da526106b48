/*
 * Stand-in for Chartboost's analytics: it reports an in-app purchase to the log, tag "Chartboost",
 * instead of Chartboost's servers.
 */
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics {
	public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price, String currency,
			String productID, String purchaseData, String purchaseSignature) {
		Log.i("Chartboost", "purchase " + productID + " " + title + " (" + description + ") " + price + " " + currency
				+ " " + purchaseData + " " + purchaseSignature);
	}
}
