package com.briverel.khashiah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: with no ad unit (AdHelper) it loads
 * no banner and hides the banner's layout.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
		if(layout != null && AdHelper.getAdUnit(activity) == null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
