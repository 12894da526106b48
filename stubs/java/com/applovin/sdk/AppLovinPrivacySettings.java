/*
 * Stand-in for AppLovin MAX (the 9.x API the code calls is not served): called members only.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
	private static boolean userConsent = false;
	private static boolean ageRestricted = false;

	public static void setHasUserConsent(boolean consent, Context context) {
		userConsent = consent;
	}

	public static boolean hasUserConsent(Context context) {
		return userConsent;
	}

	public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
		ageRestricted = restricted;
	}

	public static boolean isAgeRestrictedUser(Context context) {
		return ageRestricted;
	}
}
