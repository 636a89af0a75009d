package com.briverel.khashiah;

import android.util.Log;

/** Stand-in for the analytics service, which is not part of this app: writes each event to the log. */
public final class Analytics {
	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i("Analytics", category + "/" + action + "/" + label);
	}
}
