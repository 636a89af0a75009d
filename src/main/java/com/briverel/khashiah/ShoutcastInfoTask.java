package com.briverel.khashiah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's SHOUTcast status page, /7.html, whose body holds "current listeners,
 * status, peak, max, unique, bitrate, song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	/**
	 * The listener receives the parsed item, or null when the fetch or the parse fails.
	 */
	public ShoutcastInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackItem doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Only the stream's scheme, host and port are kept; its path and query are replaced. A
			// port of -1, when the URL names none, makes java.net.URL use the scheme's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the stream itself to a client that does not look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Both timeouts are 10 s, so a silent server ends in an IOException and null.
			try(InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reading stops once 64 KiB are held. The last chunk read can take the body up to
				// one 4 KiB buffer past that.
				for(int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
					body.write(buffer, 0, n);
				}
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch(IOException | RuntimeException e) {
			return null;
		}
	}

	/** The figures of a /7.html body, or null when it does not hold all seven. */
	static PlaybackItem parse(String html) {
		// Tags are removed before splitting, so the commas counted are only those in the text.
		String text = html.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 leaves any commas in the song title inside the last field.
		// "3,1,10,50,4,128,Song, Part 2" gives the title "Song, Part 2".
		String[] fields = text.split(",", 7);
		// An empty or short body yields fewer than seven fields.
		if(fields.length < 7) return null;
		try {
			PlaybackItem item = new PlaybackItem(fields[6].trim());
			item.currentListeners = Integer.parseInt(fields[0].trim());
			item.onlineStatus = Integer.parseInt(fields[1].trim());
			item.peakListeners = Integer.parseInt(fields[2].trim());
			item.maxListeners = Integer.parseInt(fields[3].trim());
			item.uniqueListeners = Integer.parseInt(fields[4].trim());
			item.bitrate = Integer.parseInt(fields[5].trim());
			return item;
		} catch(NumberFormatException e) {
			return null;
		}
	}
}
