/*
 * Runs in the background to install one track as the default ringtone, notification or alarm
 * sound. It builds MediaStore values for the chosen sound type and inserts a new audio entry. It
 * then streams the track into that entry, from the app's assets or from its URL, and registers the
 * entry's URI with RingtoneManager. Whatever happens, one local broadcast reports RINGTONE_SET or
 * ERROR.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track (AUDIO_ITEM, from AUDIO_FOLDER when it is an asset) the default sound of
 * RINGTONE_TYPE: adds it to MediaStore in the public folder for that sound type, copies it there
 * and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.briverel.khashiah.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than alarm or notification is stored in the ringtones folder, and without
		// the extra the type is a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String name = AudioCacheService.getFileName(Uri.parse(item.url).getPath());
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// audio/mpeg is used when the name's extension gives no known type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// At most one of the three sound flags is true, the one equal to type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri collection;
			// From Android 10 on, MediaStore names the file in the public folder itself.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Before Android 10 the file path goes in DATA, so the public folder must exist
				// first.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(collection, values);
			// Assets are opened under AUDIO_FOLDER when it is set, so folder tracks and url a.mp3
			// give tracks/a.mp3. Any other item is read from its URL.
			try(InputStream in = item.isLocalAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream();
				OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			// The default is set only after the copy has finished, so it never points at a partly
			// written entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch(IOException | RuntimeException e) {
			// Any failure here, including one from the settings write, ends as ERROR, and the
			// broadcast carries no extras.
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
