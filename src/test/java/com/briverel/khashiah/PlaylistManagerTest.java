/*
 * Drives the playlist manager service with started intents and checks its broadcasts and its
 * reported status. Covered are expanding the resource arrays into a playlist and saving it, how a
 * load is judged by the file's age, a save-and-load round trip, cancels queued ahead of a load or
 * expansion, and how the screen refreshes, saves when left, reloads when shown again and expands a
 * stale file. setTimestamp edits a saved file's age so one file can be read as fresh or stale.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ScreenTest {
	/**
	 * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast.".
	 */
	private static final String PREFIX = "com.briverel.khashiah.Audio94301.PlaylistManager.";
	private static final String EXTRA = "com.briverel.khashiah.PlaylistManager.extra.";
	private static final String FILE = "Audio94301_playlist.json";

	private void savedTwoTracks() throws Exception {
		savePlaylist(new String[] { "bell.wav", "ping.wav" }, new String[] { "One", "Two" }, new String[] { "asset", "asset" });
	}

	/**
	 * Rewrites only the saved file's "timestamp" field, leaving its tracks unchanged.
	 */
	private void setTimestamp(long timestamp) throws Exception {
		File file = new File(host.app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(String action, long maxAge) {
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio94301_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
		// A negative age omits the extra and the service applies its own limit, under which a file
		// two days old is STALE.
		if(maxAge >= 0) {
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		host.app.startService(intent);
	}

	private String status() {
		return Audio94301_PlaylistManager.getStatus(host.app).name();
	}

	@Test
	public void expandingWithSavingLeavesASavedPlaylist() {
		List<Intent> broadcasts = listen(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
		Playlist.PlaylistBuilder original = new Playlist.PlaylistBuilder("Audio94301/playlist_0", "Audio94301");
		Audio94301_PlaylistManager.setCurrentPlaylist(original.build());
		// Expands the four resource arrays into the current playlist and then saves it, so both
		// EXPANDED and SAVED are awaited; the arrays yield three tracks.
		host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio94301_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio94301_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio94301_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio94301_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio94301_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		host.settleUntil(() -> broadcasts.size() == 2);
		assertEquals("SAVED", status());
		assertEquals(3, Audio94301_PlaylistManager.getCurrentPlaylist().getSize());
		assertTrue(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void loadingTellsFreshStaleAndNotFound() throws Exception {
		List<Intent> loaded = listen(PREFIX + "broadcast.PLAYLIST_LOADED");
		List<Intent> notLoaded = listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		send("LOAD", -1);
		host.settleUntil(() -> notLoaded.size() == 1);
		// With no file saved yet the load reports NOT_FOUND.
		assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
		savedTwoTracks();
		setTimestamp(System.currentTimeMillis() - 2 * 86400000L);
		send("LOAD", -1);
		host.settleUntil(() -> notLoaded.size() == 2);
		assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
		// A timestamp an hour in the future with a one-day limit still gives STALE, while a limit
		// of 0 then loads the same file as FRESH.
		setTimestamp(System.currentTimeMillis() + 3600000L);
		send("LOAD", 86400000L);
		host.settleUntil(() -> notLoaded.size() == 3);
		assertEquals("STALE", status());
		send("LOAD", 0);
		host.settleUntil(() -> loaded.size() == 1);
		assertEquals("FRESH", status());
		assertEquals("Audio94301/playlist_0", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void savingThenLoadingKeepsTracksCurrentTrackAndModes() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio94301/playlist_0", "Audio94301");
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = builder.addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" }, null, null).build();
		// The shuffled order and current item C must survive the round trip together with both
		// modes.
		playlist.shuffleItems();
		playlist.setCurrentIndex(2);
		Audio94301_PlaylistManager.setCurrentPlaylist(playlist);
		send("SAVE", -1);
		host.settleUntil(() -> "SAVED".equals(status()));
		// Clearing the current playlist ensures the copy checked below comes from the file.
		Audio94301_PlaylistManager.setCurrentPlaylist(null);
		List<Intent> loaded = listen(PREFIX + "broadcast.PLAYLIST_LOADED");
		send("LOAD", -1);
		host.settleUntil(() -> loaded.size() == 1);
		Playlist copy = Audio94301_PlaylistManager.getCurrentPlaylist();
		assertEquals("C", copy.getCurrentItem().title);
		assertEquals(3, copy.getSize());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(playlist.shuffledItems, copy.shuffledItems);
		assertTrue(copy.matches(playlist));
	}

	@Test
	public void aCancelStopsTheLoadAndTheExpansionBehindIt() throws Exception {
		savedTwoTracks();
		List<Intent> errors = listen(PREFIX + "broadcast.ERROR");
		// The cancel is delivered before the load behind it, and that load ends with
		// CANCELLED_LOADING.
		send("CANCEL", -1);
		send("LOAD", -1);
		host.settleUntil(() -> errors.size() == 1);
		assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
		// The expand after the second cancel is given a current playlist and ends with
		// CANCELLED_EXPANDING.
		Audio94301_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("x", "x").build());
		send("CANCEL", -1);
		send("EXPAND", -1);
		host.settleUntil(() -> errors.size() >= 2);
		assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void theScreenShowsASavedPlaylistAndRefreshesIt() throws Exception {
		savedTwoTracks();
		open();
		assertEquals("One", rowTitle(0));
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		activity.onOptionsItemSelected(refresh);
		// The refresh item carries an action view while the refresh runs and loses it when done.
		assertNotNull(refresh.getActionView());
		host.settleUntil(() -> refresh.getActionView() == null && "SAVED".equals(status()));
		// The refresh replaces the saved One and Two with the resource tracks, which start with
		// Chime.
		assertEquals("Chime", rowTitle(0));
	}

	@Test
	public void leavingSavesAndComingBackReloadsWithTheCurrentTrack() throws Exception {
		savedTwoTracks();
		open();
		click(R.id.next);
		click(R.id.indicator_repeat);
		List<Intent> saved = listen(PREFIX + "broadcast.PLAYLIST_SAVED");
		// Pausing and stopping saves the playlist, and restarting reloads it with the chosen row 0
		// and the ONE_TRACK repeat mode from the single click.
		controller.pause().stop();
		host.settleUntil(() -> saved.size() > 0);
		List<Intent> loaded = listen(PREFIX + "broadcast.PLAYLIST_LOADED");
		controller.restart().resume();
		host.settleUntil(() -> loaded.size() > 0);
		assertEquals("One", rowTitle(0));
		assertTrue(marked(0));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio94301_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void aStalePlaylistIsExpandedAgain() throws Exception {
		savedTwoTracks();
		// A timestamp of 1000 ms makes the file stale, so opening expands the resource tracks and
		// saves them in place of One and Two.
		setTimestamp(1000L);
		open();
		host.settleUntil(() -> "SAVED".equals(status()));
		assertEquals("Chime", rowTitle(0));
		assertEquals(Arrays.asList("Chime", "Bell", "Ping"), Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2)));
	}
}
