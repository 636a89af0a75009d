/*
 * Checks the player screen while nothing plays: the first rows and controls, previous and next
 * moving only the selection, shuffle and repeat toggles that survive the activity being recreated,
 * share texts from the options and context menus, and the toast when no track is current. The last
 * test saves its own playlist to check which tags the share text carries.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends ScreenTest {

	@Test
	public void opensWithTheTracksAndTheControls() {
		open();
		assertEquals("Audio", activity.getSupportActionBar().getTitle());
		assertEquals("Chime", rowTitle(0));
		assertEquals("Ping", rowTitle(2));
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void prevAndNextWithNothingPlayingMoveTheSelection() {
		open();
		// Two presses of next mark row 1 and one previous returns to row 0; the title stays "No
		// track" because nothing starts playing.
		click(R.id.next);
		click(R.id.next);
		assertTrue(marked(1));
		assertFalse(marked(0));
		click(R.id.prev);
		assertTrue(marked(0));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreToggledAndRemembered() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// Repeat is set to all tracks from the menu before recreating, so the toasts after it show
		// the remembered modes being switched off.
		menu(R.id.repeat_mode_all);
		controller.recreate();
		// recreate builds a new activity, so the field must be replaced.
		activity = controller.get();
		host.settle();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesFromTheMenuAndTheContextMenu() {
		open();
		menu(R.id.share);
		// With no track chosen the text names "Khashiah"; after next it names the chosen track.
		assertEquals("Listening to Khashiah", sharedText());
		click(R.id.next);
		menu(R.id.share);
		assertEquals("Listening to Chime", sharedText());
		contextItem(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Bell", sharedText());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShareTextHasTheTagsThatAreSet() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio94301/playlist_0", "Audio94301");
		builder.defaultAlbum = "Al";
		builder.defaultArtist = "Ar";
		builder.defaultYear = "2000";
		Playlist playlist = builder.addTracks(new String[] { "http://localhost/a.mp3", "b.wav", "c.wav", "http://localhost/d.mp3", "e.wav" },
				new String[] { "A", "B", "C", "", "E" }, null, null).build();
		playlist.items.get(1).album = null;
		playlist.items.get(2).album = "";
		playlist.items.get(2).artist = null;
		// Row 4 loses all three tags, row 1 only its album, and row 2 its artist with an empty
		// album.
		playlist.items.get(4).year = playlist.items.get(4).artist = playlist.items.get(4).album = null;
		new Playlist.PlaylistFile(playlist).save(host.app, "Audio94301_playlist.json");
		open();
		// Tags that are null or empty are left out of the parentheses, an http track adds its URL,
		// and a row with an empty title shows only its URL.
		String[] expected = { "A (Al, Ar, 2000) http://localhost/a.mp3", "B (Ar, 2000)", "C (2000)", "http://localhost/d.mp3", "E" };
		for(int i = 0; i < expected.length; i++) {
			contextItem(i, R.string.audio_context_menu_share);
			assertEquals("Listening to " + expected[i], sharedText());
		}
	}
}
