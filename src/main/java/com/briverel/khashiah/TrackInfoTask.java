package com.briverel.khashiah;

import android.os.AsyncTask;

/** Fetches a track's info in the background and hands it to the listener; null when it fails. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PlaybackItem> {
	private final OnTrackInfoListener listener;

	protected TrackInfoTask(OnTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(PlaybackItem result) {
		// AsyncTask runs this on the main thread. A null result is passed on as it is, so the
		// listener must accept null.
		listener.onTrackInfo(result);
	}
}
