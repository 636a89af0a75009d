/*
 * Queues HTTP downloads in an IntentService and handles them one at a time, reporting each stage
 * as a local broadcast that echoes the request's extras. A cancel intent is recorded on arrival in
 * onStartCommand, in a map from URI to cancel time. The worker thread checks that map before
 * starting, after each chunk and after the copy. Bytes go to a sibling .part file, which is
 * renamed to the target only when complete, and every failure deletes it.
 */
package com.briverel.khashiah;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras. CANCEL with FROM_URI
 * cancels the requests for that URI made before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.briverel.khashiah.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A running download keeps later intents waiting in the queue, so the cancel time is
			// stored here, where that download can see it at once. A cancel without TIMESTAMP uses
			// the current time.
			cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
					intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A request is cancelled when its time is at or before the cancel time: with a cancel at
		// 1000, a request stamped 1000 is cancelled and one stamped 1001 is not.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(String event, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so its queued copy has nothing left
		// to do.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
		if(isCancelled(uri, timestamp)) {
			send("CANCELLED", intent);
			return;
		}
		send("DOWNLOADING", intent);
		File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			// Any 2xx code passes, since 204 / 100 is 2, while 304 or 404 throws and ends in
			// ERROR.
			if(code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			for(int i = 0; type != null && unacceptable != null && i < unacceptable.size(); i++) {
				// This is a prefix match, so an entry of text/html also rejects text/html;
				// charset=utf-8.
				if(type.startsWith(unacceptable.get(i))) {
					throw new IOException(type);
				}
			}
			// This is -1 when the server sends no length, and it goes out as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for(int n; (n = in.read(buffer)) > 0; ) {
					if(isCancelled(uri, timestamp)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					send("PROGRESS", new Intent().putExtras(intent)
							.putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
							.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
				}
			}
			// The check runs again because a break out of the loop leaves a partial file that must
			// not be renamed.
			if(isCancelled(uri, timestamp)) {
				part.delete();
				send("CANCELLED", intent);
			} else if(part.renameTo(target)) {
				send("DOWNLOADED", intent);
			} else {
				throw new IOException("Unable to write " + target);
			}
		} catch(IOException | RuntimeException e) {
			part.delete();
			send("ERROR", new Intent().putExtras(intent)
					.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download, uri, e.getMessage())));
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
