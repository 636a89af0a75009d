/*
 * Saves a registered cache map as a foreground IntentService. Each start puts the service in the
 * foreground with a notification. The worker thread then writes the map that AudioCacheService
 * holds under FILENAME. The map goes to a temporary file that is renamed over the real one. The
 * outcome is broadcast locally.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A foreground service that writes the registered cache map of FILENAME to that file in the app's
 * files folder; broadcasts SAVED, ERROR or CANCELLED with the file name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses the same id, so the two services share one notification.
	 */
	static final int NOTIFICATION_ID = 2;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static Notification notification(Context context) {
		// On Android 8 and later, the notification shows only if a channel with this id exists.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		File file = context.getFileStreamPath(fileName);
		// The real file is replaced only after a complete write. A failed write leaves the
		// previous file as it was.
		File temp = new File(file.getPath() + ".tmp");
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			map.writeTo(out);
		}
		if(!temp.renameTo(file)) {
			// The IOException from a failed rename turns the outcome into ERROR.
			throw new IOException("Unable to write " + file);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on each start, before the intent is queued for the worker.
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.briverel.khashiah.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		// ERROR stays as the outcome when no map is registered for the name.
		String result = "ERROR";
		try {
			if(map != null) {
				write(this, fileName, map);
				// CANCELLED still means the file was written. It only shows that onDestroy ran
				// during the write.
				result = cancelled ? "CANCELLED" : "SAVED";
			}
		} catch(IOException e) {
			result = "ERROR";
		}
		// Only FILENAME is sent back, not the other request extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.briverel.khashiah.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.briverel.khashiah.extra.FILENAME", fileName));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
