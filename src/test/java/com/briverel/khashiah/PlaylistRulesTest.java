/*
 * Tests the playlist rules on fresh three-track playlists: what advancing past the last track does
 * under each repeat mode, that a shuffled order holds each track once and is what advancing
 * follows, that out-of-range indexes give no track, and how TimeFormatter renders milliseconds.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * Sets the repeat mode on the builder before build, so the playlist starts with it; only file
	 * names are given and the other three arrays are null.
	 */
	private static Playlist three(Playlist.RepeatMode mode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "P");
		builder.repeatMode = mode;
		return builder.addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, null, null, null).build();
	}

	@Test
	public void theEndOfTheListFollowsTheRepeatMode() {
		Playlist off = three(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// With OFF, a completed track at the last index (2) ends play: advance returns false and
		// the index stays at 2.
		assertFalse(off.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
		assertEquals(2, off.getCurrentIndex());
		Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK replays index 2 when it completes, but a manual advance from the end still
		// returns false.
		assertTrue(one.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps from 2 to 0 on completion, and previousTrack from 0 wraps back to 2.
		assertTrue(all.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previousTrack());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void aShuffledOrderHoldsEveryTrackOnceAndIsFollowed() {
		Playlist playlist = three(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleItems();
		// Sorts a copy so that the shuffled order itself is left as it was for the check below.
		List<Integer> sorted = new ArrayList<>(playlist.shuffledItems);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		List<Integer> played = new ArrayList<>();
		// Manual advances under OFF run until the end of the shuffled order returns false,
		// collecting each index reached.
		while(playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.shuffledItems, played);
	}

	@Test
	public void indexesOutOfRangeGiveNoTrack() {
		Playlist playlist = three(Playlist.RepeatMode.OFF);
		assertNull(playlist.getItem(3));
		assertNull(playlist.getItem(-1));
		assertFalse(playlist.isItemPlayable(5));
		// Index 7 is past the three tracks, so the current index becomes -1 and there is no
		// current item.
		playlist.setCurrentIndex(7);
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
	}

	@Test
	public void timesPastAnHourShowTheHours() {
		// Negative times clamp to zero; 65999 ms truncates to 65 s, shown as 1:05; 3601000 ms is
		// 3601 s, so hours appear as 1:00:01.
		assertEquals("0:00", TimeFormatter.format(-5));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:00:01", TimeFormatter.format(3601000));
	}
}
