/*
 * Robolectric tests for the track-info context item. Local and remote tracks show their title,
 * description and tags, while stream tracks fetch a status page whose comma-separated body fills
 * extra figures. A loopback HttpServer serves that page, optionally after a delay, and counts
 * requests, so a test can show a failed page is fetched only once. Other tests cancel the progress
 * dialog before the answer and call ShoutcastInfoTask.parse directly.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTest {
	/**
	 * Started by serve() and stopped after each test.
	 */
	private HttpServer server;
	/**
	 * Counts requests for /7.html during the test.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	/** A stream server on loopback whose /7.html answers the body after a delay. */
	private String serve(String body, long delayMillis) throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The track is saved with a /stream URL, yet the figures come from /7.html on the same
		// host and port.
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			// The delay lets a test cancel the progress dialog before the answer arrives.
			Host.sleep(delayMillis);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length header is the UTF-8 byte count, which can differ from the string's
			// character count.
			exchange.sendResponseHeaders(200, bytes.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		savePlaylist(new String[] { url }, new String[] { "Radio" }, new String[] { "stream" });
		return url;
	}

	@After
	public void stopServer() {
		if(server != null) server.stop(0);
	}

	private Dialog infoDialog() {
		// Waits until the latest dialog holds the info layout, which means the progress dialog has
		// been replaced.
		host.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden fields count as null, so assertNull means the section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aLocalTrackShowsItsTitleAndDescription() {
		// Uses the screen's default playlist, whose first track is a local file.
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog dialog = infoDialog();
		assertEquals("Chime", field(dialog, R.id.title_text));
		assertEquals("Three rising notes", field(dialog, R.id.description_text));
		assertNull(field(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		String url = "http://localhost/song.mp3";
		// The shadow retriever answers only for this URL with empty headers, so the screen must
		// open the track with the same data source.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		savePlaylist(new String[] { url }, new String[] { "Song" }, new String[] { "remote" });
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		// The title, a blank line, then artist and year joined by a comma.
		assertEquals("Song\n\nThe Band, 1999", field(infoDialog(), R.id.title_text));
	}

	@Test
	public void aLiveStreamShowsItsShoutcastFigures() throws Exception {
		// The body gives 12 listeners, online flag 1, peak 40, maximum 100, 9 unique and 128 kbps,
		// then the song title, whose own comma is kept.
		serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", 0);
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog dialog = infoDialog();
		assertEquals("Radio\n\nArtist - Song, Live", field(dialog, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				field(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aFailedStatusPageShowsThePlainDialogAndIsNotFetchedAgain() throws Exception {
		// A body without the figures leaves only the plain dialog; the second request shows just
		// the title, and the count stays at 1 because the failure is remembered.
		serve("<html><body>Not a status page</body></html>", 0);
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		assertNull(field(infoDialog(), R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		contextItem(0, R.string.audio_context_menu_track_info);
		assertEquals("Radio", field(infoDialog(), R.id.title_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheResult() throws Exception {
		// The page answers after 500 ms, while the test sleeps 800 ms after cancelling, so the
		// answer has arrived and must be ignored: no info dialog appears and showingTrackInfo
		// stays false.
		serve("<html><body>12,1,40,100,9,128,Song</body></html>", 500);
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.sleep(800);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() == progress || !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void aStatusBodyIsParsedOrRefused() {
		// Everything after the sixth comma is the description, commas included; here the online
		// field is 0 and the bitrate 64.
		PlaybackItem item = ShoutcastInfoTask.parse("<html><body>3,0,5,50,2,64,A, B, C</body></html>");
		assertEquals("A, B, C", item.getDescription());
		assertEquals(0, item.onlineStatus);
		assertEquals(64, item.bitrate);
		// Fewer than seven fields gives null.
		assertNull(ShoutcastInfoTask.parse("<html><body>3,1,5</body></html>"));
		// A body without the HTML wrapper and with a non-numeric first field also gives null.
		assertNull(ShoutcastInfoTask.parse("x,1,5,50,2,64,Song"));
	}
}
