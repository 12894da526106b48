/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
