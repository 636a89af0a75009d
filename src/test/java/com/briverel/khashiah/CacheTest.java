/*
 * Tests the audio cache service against a loopback HTTP server that each download test starts and
 * stopServer shuts down. Downloads, cancels and deletes are started through the activity's context
 * menu or the service's own methods, and the tests watch the cache's local broadcasts and each
 * item's state in its map. Every step goes through Host.settle or settleUntil, which hand the
 * started-service intents to their services and idle the main looper until the awaited state shows
 * up. The last tests read and write cache files and exercise AudioCacheMap's eviction and merging
 * directly.
 */
package com.briverel.khashiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends ScreenTest {
	/**
	 * Prefix of the cache service's broadcast actions; the tests append an event name such as
	 * DOWNLOADED or ERROR.
	 */
	private static final String CACHE = "com.briverel.khashiah.AudioCache.broadcast.";
	private static final String EXTRA = "com.briverel.khashiah.extra.";
	/**
	 * Stays null in tests that never call serve, which is why stopServer checks it.
	 */
	private HttpServer server;
	private String base;

	/** Tracks on loopback: /a.wav and /b.wav at once, /slow.wav a chunk every 100 ms, /page as HTML. */
	private void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.equals("/slow.wav");
			// Only /page is labelled text/html; anHtmlAnswerIsAnError expects that type to be
			// named in the error broadcast.
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html" : "audio/wav");
			// A length of 0 makes the slow answer chunked with no stated size, while the other
			// paths declare exactly the 40000 bytes of the single block written below.
			exchange.sendResponseHeaders(200, slow ? 0 : 40000);
			try(OutputStream out = exchange.getResponseBody()) {
				// The slow path writes 50 chunks of 16384 bytes (819200 bytes) with 100 ms between
				// them, about five seconds in all, leaving time for a cancel to arrive
				// mid-download.
				for(int i = 0; i < (slow ? 50 : 1); i++) {
					out.write(new byte[slow ? 16384 : 40000]);
					out.flush();
					if(slow) Host.sleep(100);
				}
			} catch(Exception e) {
				// The client went away.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Row order matters: the context-menu item index chooses the row, 0 for /a.wav, 1 for
		// /slow.wav and 2 for /page.
		savePlaylist(new String[] { base + "/a.wav", base + "/slow.wav", base + "/page" },
				new String[] { "A", "Slow", "Page" }, new String[] { "remote", "remote", "remote" });
	}

	@After
	public void stopServer() {
		if(server != null) server.stop(0);
	}

	/**
	 * The instance Host built for this test, the same one it hands started intents to.
	 */
	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * The menu item carries the group id that the activity acts on and the row index as its item
	 * id; settle then delivers whatever service intents the selection started.
	 */
	private void contextGroup(int group, int index) {
		activity.onContextItemSelected(new MenuBuilder(activity).add(group, index, 0, "item"));
		host.settle();
	}

	@Test
	public void aDownloadIsCachedSavedAndAutoplayed() throws Exception {
		serve();
		open();
		List<Intent> events = listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "SAVED", CACHE + "ALREADY_IN_CACHE");
		contextGroup(11, 0);
		// At least three events must arrive, and the check below requires the second to be
		// DOWNLOADED, after DOWNLOADING.
		host.settleUntil(() -> events.size() >= 3);
		String url = base + "/a.wav";
		assertEquals(CACHE + "DOWNLOADED", events.get(1).getAction());
		// 40000 is the Content-Length and the size of the single block that serve writes for
		// /a.wav.
		assertEquals(40000, new File(cache().getItemPath(url)).length());
		assertTrue(cache().getItem(url).pinned);
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItem(url).state);
		assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
		host.settleUntil(() -> host.service(AudioService.class).isPlaying());
		assertEquals("A", text(R.id.track_title));
		// Asking again for a row that is already cached makes ALREADY_IN_CACHE the latest event.
		contextGroup(12, 0);
		assertEquals(CACHE + "ALREADY_IN_CACHE", events.get(events.size() - 1).getAction());
		// By this point the cache service has called stopForeground.
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void aCancelStopsTheDownload() throws Exception {
		serve();
		open();
		List<Intent> events = listen(CACHE + "DOWNLOADING", CACHE + "STATUS_CHANGE");
		contextGroup(12, 1);
		// Waiting for both a DOWNLOADING broadcast and the DOWNLOADING state makes the cancel land
		// while /slow.wav is still streaming.
		host.settleUntil(() -> events.size() > 0 && cache().cacheMap.getItemState(base + "/slow.wav") == CacheItem.CacheItemState.DOWNLOADING);
		contextGroup(13, 1);
		host.settleUntil(() -> cache().cacheMap.getItemState(base + "/slow.wav") == CacheItem.CacheItemState.CANCELLED);
		// A cancelled download leaves no file at the item's path.
		assertFalse(new File(cache().getItemPath(base + "/slow.wav")).exists());
	}

	@Test
	public void anHtmlAnswerIsAnError() throws Exception {
		serve();
		open();
		List<Intent> errors = listen(CACHE + "ERROR");
		contextGroup(12, 2);
		host.settleUntil(() -> cache().cacheMap.getItemState(base + "/page") == CacheItem.CacheItemState.ERROR);
		// The error's FILE extra carries text that names the received content type.
		assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE").contains("text/html"));
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		serve();
		open();
		String url = base + "/a.wav";
		List<Intent> deleted = listen(CACHE + "DELETED");
		cache().downloadItem(url);
		host.settleUntil(() -> cache().isItemCached(url));
		String path = cache().getItemPath(url);
		contextGroup(19, 0);
		host.settleUntil(() -> deleted.size() == 1);
		assertFalse(new File(path).exists());
		// Deleting keeps the item in the map but clears its pin and sets it back to READY.
		assertFalse(cache().getItem(url).pinned);
		assertEquals(CacheItem.CacheItemState.READY, cache().getItem(url).state);
	}

	@Test
	public void theCacheFileIsSavedAndLoaded() throws Exception {
		// No server is started; the item is written straight into the map.
		open();
		cache().setItemState("http://localhost/x.wav", CacheItem.CacheItemState.QUEUED);
		List<Intent> events = listen(CACHE + "SAVED", CACHE + "LOADED");
		host.app.startService(new Intent("com.briverel.khashiah.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		host.settleUntil(() -> events.size() == 1);
		// Null is registered for the file name before loading, so the QUEUED state asserted below
		// is what LOAD_CACHE put back from disk.
		AudioCacheService.registerMap("audio_cache.dat", null);
		host.app.startService(new Intent("com.briverel.khashiah.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.settleUntil(() -> events.size() == 2);
		assertEquals(CacheItem.CacheItemState.QUEUED, AudioCacheService.getMap("audio_cache.dat").getItemState("http://localhost/x.wav"));
		AudioCacheSaver.write(host.app, "other.dat", new AudioCacheMap(10, null));
		// Two loads of other.dat must raise the event count to 3 and then 4, so each load of a
		// named file broadcasts, a repeated one included.
		for(int loads = 3; loads <= 4; loads++) {
			// A copy of the loop counter, because the lambda can only capture an effectively final
			// variable.
			int expected = loads;
			host.app.startService(new Intent("com.briverel.khashiah.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
					.putExtra(EXTRA + "FILENAME", "other.dat"));
			host.settleUntil(() -> events.size() == expected);
		}
	}

	@Test
	public void theOldCacheFileIsMergedAndDeletedOnBinding() throws Exception {
		// The first argument caps the number of items, as the eviction test below shows with a cap
		// of 2.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState("http://localhost/old.wav", CacheItem.CacheItemState.DOWNLOADED);
		AudioCacheSaver.write(host.app, "Audio94301_cache.dat", old);
		open();
		// Opening the screen binds the cache service, and the test waits until that binding has
		// deleted the file.
		host.settleUntil(() -> !host.app.getFileStreamPath("Audio94301_cache.dat").exists());
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItem("http://localhost/old.wav").state);
		assertTrue(AudioCacheService.wasNotFound(host.app, "Audio94301_cache.dat"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		serve();
		open();
		String url = base + "/a.wav";
		// The target lies inside the cache directory, which may not exist yet, hence mkdirs.
		File target = new File(cache().getCachePath(), "other.wav");
		target.getParentFile().mkdirs();
		// This broadcast comes from the updater, not from the cache service watched elsewhere.
		List<Intent> saved = listen("com.briverel.khashiah.AudioCacheUpdater.broadcast.SAVED");
		// FileDownloader is started directly, naming other.dat as the cache file to record the
		// download in.
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
		host.settleUntil(() -> saved.size() == 1);
		AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, other.getItemState(url));
		// other.dat stores only the file name, not the full path.
		assertEquals("other.wav", other.getFileName(url));
	}

	@Test
	public void aStrayResultDoesNotTakeTheDownloadCountBelowZero() throws Exception {
		open();
		cache().setItemState("http://localhost/x.wav", CacheItem.CacheItemState.QUEUED);
		// Two CANCELLED broadcasts arrive for one queued item, the second with nothing left to
		// cancel.
		for(int i = 0; i < 2; i++) {
			LocalBroadcastManager.getInstance(host.app).sendBroadcast(
					new Intent("com.briverel.khashiah.FileDownloader.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA + "FROM_URI", "http://localhost/x.wav").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
			host.settle();
		}
		// Read by reflection because the field is private; after both broadcasts it must be 0, not
		// -1.
		Field count = AudioCacheService.class.getDeclaredField("activeDownloadCount");
		count.setAccessible(true);
		assertEquals(0, count.getInt(cache()));
	}

	@Test
	public void theMapEvictsTheOldestUnpinnedItemAndMergesTheNewer() throws Exception {
		String[] deleted = new String[1];
		// The eviction callback records the last key and whether deleting its file succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, fileName, success) -> deleted[0] = key + " " + success);
		new File(map.getDirectory()).mkdirs();
		// The file must exist for the eviction's delete to succeed and report true.
		assertTrue(new File(map.getDirectory(), "one.wav").createNewFile());
		map.setFileName("one", "one.wav");
		map.setPinned("pinned", true);
		map.setState("three", CacheItem.CacheItemState.READY);
		// With a cap of 2, the third key evicts "one", the oldest unpinned item, and its file is
		// deleted; "pinned" stays.
		assertEquals("one true", deleted[0]);
		assertFalse(map.contains("one"));
		assertTrue(map.contains("pinned"));
		AudioCacheMap newer = new AudioCacheMap(2, null);
		// Keeps the two changes to "three" at least 5 ms apart, so the one in newer is the later
		// one that mergeFrom keeps.
		Thread.sleep(5);
		newer.setState("three", CacheItem.CacheItemState.ERROR);
		map.mergeFrom(newer);
		assertEquals(CacheItem.CacheItemState.ERROR, map.getItemState("three"));
	}
}
