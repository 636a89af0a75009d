package com.briverel.khashiah;

import android.app.Activity;

/** Stand-in for the ad service's configuration: this app has no ad unit. */
public final class AdHelper {
	private AdHelper() {
	}

	public static String getAdUnit(Activity activity) {
		return null;
	}
}
