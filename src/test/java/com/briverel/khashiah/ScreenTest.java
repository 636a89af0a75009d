/*
 * Base for the player-screen tests. Each test gets a fresh Host, opens Audio94301 through
 * Robolectric and drives it by row taps, clicks, menu items and context items, settling the host
 * after each action so queued work runs before the assertions. Row helpers lay the list out at
 * 480×800 first so view holders exist. savePlaylist writes the playlist file the screen loads, so
 * tests call it before open(); listen() collects local broadcasts into a list that fills as they
 * are delivered.
 */
package com.briverel.khashiah;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Opens the player screen as the launcher would and works it as its user does. */
abstract class ScreenTest {
	/**
	 * Created anew before each test; its app context, settle and settleUntil are used throughout.
	 */
	Host host;
	ActivityController<Audio94301> controller;
	Audio94301 activity;

	@Before
	public void startHost() {
		host = new Host();
	}

	Audio94301 open() {
		controller = Robolectric.buildActivity(Audio94301.class).setup();
		activity = controller.get();
		// Waits until the playlist manager is neither loading nor expanding and the list has an
		// adapter, then settles once more for work posted during that setup.
		host.settleUntil(() -> !Audio94301_PlaylistManager.isLoadingOrExpanding(activity) && list().getAdapter() != null);
		host.settle();
		return activity;
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	/**
	 * Lays the list out again on each call so its contents are current; only rows laid out within
	 * the 800 px height have a view holder, and any other index gives null and throws here.
	 */
	View row(int index) {
		RecyclerView list = list();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	String rowTitle(int index) {
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	/**
	 * A row is marked when its background is a ColorDrawable of non-zero color; a transparent
	 * background (0) counts as unmarked.
	 */
	boolean marked(int index) {
		return row(index).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) row(index).getBackground()).getColor() != 0;
	}

	/** Taps a playlist row. */
	void tap(int index) {
		row(index).performClick();
		host.settle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	/** The options menu, made as the action bar makes it. */
	Menu optionsMenu() {
		// Create and then prepare, in the order the framework uses, so items changed in
		// onPrepareOptionsMenu show their final state.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context menu item with that title. */
	void contextItem(int index, int title) {
		// The long press opens an AlertDialog list; items are matched by exact equality with the
		// resource text, and an AssertionError is thrown when none matches.
		row(index).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for(int i = 0; i < items.getAdapter().getCount(); i++) {
			if(items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
				shadowOf(dialog).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + activity.getString(title));
	}

	/** Saves the screen's playlist as the playlist manager does, so that the screen loads it. */
	void savePlaylist(String[] files, String[] titles, String[] types) throws IOException {
		// The same titles array is passed for both text arrays the builder takes.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio94301/playlist_0", "Audio94301");
		new Playlist.PlaylistFile(builder.addTracks(files, titles, titles, types).build()).save(host.app, "Audio94301_playlist.json");
	}

	void idleFor(long millis) {
		// Advances the main looper's clock so posts delayed by up to that many milliseconds run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	/** Collects the local broadcasts with these actions. */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if each of its categories is in the filter, so the default
		// category lets broadcasts carrying it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Empty when returned; entries are added later as broadcasts are delivered, so callers
		// wait on its size with settleUntil.
		return received;
	}

	String sharedText() {
		// Consumes the next started activity, typically a share intent, and returns its
		// EXTRA_TEXT.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
