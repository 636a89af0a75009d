/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. It reads the
 * named file with AudioCacheMap.readFrom at the default capacity. Unless the service is being
 * destroyed, it registers the map with AudioCacheService. It then broadcasts the outcome locally.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) from the app's files folder and registers the map it read under
 * that name; broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * This flag is volatile because onDestroy sets it on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = read(this, fileName);
			// A map that finishes reading after onDestroy is dropped instead of registered.
			if(cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		} catch(FileNotFoundException e) {
			// A missing file is reported apart from a damaged one. An unknown state name or a
			// cut-short file ends in ERROR instead.
			result = "FILE_NOT_FOUND";
		} catch(IOException | RuntimeException e) {
			result = "ERROR";
		}
		// The action ends with the outcome word, and putExtras copies every request extra,
		// FILENAME included, into the broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.briverel.khashiah.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
