package com.briverel.khashiah;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: onCreate lays the screen out and applies its colours; the home item
 * finishes. A screen with shared-element transitions holds its enter transition until its startup
 * completes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Whether ads were checked for a screen class, and the answer. */
	public static class AdState {
		public boolean checked;
		public boolean adsEnabled;
	}

	protected boolean transitionsEnabled;
	protected boolean startupReady;

	protected abstract void applyLayout();

	/** -1 for either argument means no colour given. */
	protected abstract void applyColors(int bgColor, int titleColor);

	public abstract String[] getActivityClassNames();

	protected abstract String getCategoryName();

	protected abstract String getActivityTitle();

	protected abstract boolean shouldShowAds();

	/** Called when ads have been removed from the app. */
	public void adsRemovedHook() {
	}

	/** No step of this app's startup waits for anything, so startup is never deferred. */
	protected static boolean isStartupDeferred(Activity activity) {
		return false;
	}

	protected void completeStartup() {
		startupReady = true;
		// The enter transition is postponed only when transitionsEnabled is set, so it is started
		// only then.
		if(transitionsEnabled) {
			supportStartPostponedEnterTransition();
		}
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This holds only if transitionsEnabled is true before super.onCreate runs.
		// completeStartup starts the held transition again; until then the screen does not enter.
		if(transitionsEnabled) {
			supportPostponeEnterTransition();
		}
		applyLayout();
		// Called with no colours given, right after the layout exists.
		applyColors(-1, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
