/*
 * Records a finished download as a foreground IntentService. It uses the registered map for
 * AUDIO_CACHE_FILENAME, or else the one on disk, or else a new empty map. It stores the download's
 * file name, pins the item, marks it DOWNLOADED and writes the map back through
 * AudioCacheSaver.write.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download (KEY, PATH) in a cache file that is not
 * the current one (AUDIO_CACHE_FILENAME); broadcasts SAVED or ERROR with the request's extras,
 * autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no broadcast is sent.
		if(!"com.briverel.khashiah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String cacheFile = intent.getStringExtra("com.briverel.khashiah.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.briverel.khashiah.extra.KEY");
		String path = intent.getStringExtra("com.briverel.khashiah.extra.PATH");
		String result = "SAVED";
		try {
			// A registered map is changed in place, so its in-memory copy matches the file.
			AudioCacheMap map = AudioCacheService.getMap(cacheFile);
			if(map == null) {
				try {
					map = AudioCacheLoader.read(this, cacheFile);
				} catch(FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the file's name is kept. The map resolves names against its own cache folder,
			// so the path's directory is dropped.
			map.setFileName(key, new File(path).getName());
			// Pinning keeps trim from evicting the item and makes isCached true whatever its
			// state.
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			AudioCacheSaver.write(this, cacheFile, map);
		} catch(IOException | RuntimeException e) {
			result = "ERROR";
		}
		// All request extras are copied into the broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.briverel.khashiah.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
