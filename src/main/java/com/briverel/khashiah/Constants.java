package com.briverel.khashiah;

import android.content.Context;

public final class Constants {
	private Constants() {
	}

	/** The app's name, as shown for the screen at activityIndex in activity_000_classes. */
	public static String getAppName(Context context, int activityIndex) {
		return context.getString(R.string.app_name);
	}
}
