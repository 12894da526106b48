/*
 * Stand-in for AdColony 4.x (not served): called members only.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {
	public AdColonyAppOptions setOriginStore(String store) {
		return this;
	}

	public AdColonyAppOptions setMultiWindowEnabled(boolean enabled) {
		return this;
	}
}
