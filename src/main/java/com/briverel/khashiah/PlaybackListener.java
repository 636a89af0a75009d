package com.briverel.khashiah;

/** Callbacks of a track's playback preparation. */
public interface PlaybackListener {
	interface PlaybackCallback {
		void onError(String message, int code);

		void onPrepared(PlaybackItem playbackItem);
	}
}
