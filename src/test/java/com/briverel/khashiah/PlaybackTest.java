/*
 * Tests playback through the player screen and AudioService: tapping rows, the pause, play,
 * previous and next controls, seeking, what follows the end of a track under each repeat mode, an
 * unplayable track, a play request that carries its own playlist, and broadcasts meant for another
 * playlist. Host makes every MediaPlayer source last TRACK_MILLIS, 3000 ms, so durations and
 * positions can be predicted. The default rows are Chime, Bell and Ping, in that order.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends ScreenTest {

	/**
	 * The instance Host built and bound, so its state matches what the screen shows.
	 */
	private AudioService service() {
		return host.service(AudioService.class);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollow() {
		open();
		tap(1);
		assertEquals("Bell", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		// 3000 ms is the seek bar's maximum and is shown as "0:03".
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(marked(1));
		// One second later the position reads "0:01".
		idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksThePositionAndPlayResumes() {
		open();
		tap(0);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After 600 ms paused, the position text is hidden while pause leaves it blinking; play
		// makes it visible again.
		idleFor(600);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertEquals("Chime", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuStopsPlayback() {
		open();
		tap(0);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Stopping clears the track title to an empty string.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void previousAndNextWhilePlayingChangeTheTrack() {
		open();
		tap(0);
		// Next from Chime moves to Bell and keeps playing; previous then goes back to Chime.
		click(R.id.next);
		assertEquals("Bell", text(R.id.track_title));
		assertTrue(service().isPlaying());
		click(R.id.prev);
		assertEquals("Chime", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open();
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true; 2100 ms shows as "0:02"
		// because the seconds are rounded down.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2100, true);
		host.settle();
		assertEquals(2100, service().getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void theEndOfATrackPlaysTheNextByTheRepeatMode() {
		open();
		tap(0);
		// 3100 ms runs past the end of Chime, and Bell follows under the default mode.
		idleFor(Host.TRACK_MILLIS + 100);
		assertEquals("Bell", text(R.id.track_title));
		tap(2);
		// Ping is the last row, so its end stops playback under the default mode.
		idleFor(Host.TRACK_MILLIS + 100);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		// After one click the ended track, Bell, plays again.
		click(R.id.indicator_repeat);
		tap(1);
		idleFor(Host.TRACK_MILLIS + 100);
		assertEquals("Bell", service().getTitle());
		assertTrue(service().isPlaying());
		// After the second click the end of Ping wraps to the first row, Chime.
		click(R.id.indicator_repeat);
		tap(2);
		idleFor(Host.TRACK_MILLIS + 100);
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(service().isPlaying());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheError() throws Exception {
		// The asset cannot be played, so its title is replaced by the error text and the play
		// button comes back.
		savePlaylist(new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "asset" });
		open();
		tap(0);
		assertEquals("Unable to play Missing", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() throws Exception {
		savePlaylist(new String[] { "chime.wav", "bell.wav", "ping.wav" }, new String[] { "Chime", "Bell", "Ping" },
				new String[] { "asset", "asset", "asset" });
		Intent load = Audio94301_PlaylistManager.createLoadIntent(host.app, "Audio94301_playlist.json");
		// The PLAY intent names track 2 and a playlist id, and carries a PendingIntent that loads
		// the saved file; the service loads it first and then plays Ping.
		host.app.startService(new Intent("com.briverel.khashiah.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.briverel.khashiah.extra.TRACK_INDEX", 2)
				.putExtra("com.briverel.khashiah.extra.PLAYLIST_ID", "Audio94301/playlist_0")
				.putExtra("com.briverel.khashiah.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		host.settleUntil(() -> service().isPlaying());
		assertEquals("Ping", service().getTitle());
	}

	@Test
	public void positionAndDurationAreUnknownBeforeThePlayerStarts() {
		// Before any player exists both values are -1.
		assertEquals(-1, service().getCurrentPosition());
		assertEquals(-1, service().getDuration());
	}

	@Test
	public void broadcastsForAnotherPlaylistLeaveTheControlsAlone() {
		open();
		// With the service holding another playlist, the ERROR broadcast must leave the title at
		// "No track".
		service().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.briverel.khashiah.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.briverel.khashiah.extra.ERROR_MESSAGE", "failed"));
		host.settle();
		assertEquals("No track", text(R.id.track_title));
	}
}
