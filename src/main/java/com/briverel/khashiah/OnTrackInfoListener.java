/*
 * Receives the PlaybackItem that a track info task produced.
 */
package com.briverel.khashiah;

public interface OnTrackInfoListener {
	void onTrackInfo(PlaybackItem info);
}
