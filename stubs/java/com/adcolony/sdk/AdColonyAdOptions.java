/*
 * Stand-in for AdColony 4.x (not served): called members only.
 */
package com.adcolony.sdk;

public class AdColonyAdOptions {
	public AdColonyAdOptions enableConfirmationDialog(boolean enable) {
		return this;
	}

	public AdColonyAdOptions enableResultsDialog(boolean enable) {
		return this;
	}
}
