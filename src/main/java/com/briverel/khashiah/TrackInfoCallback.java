/*
 * Callback that hands a track's artist, album and year tags to its receiver.
 */
package com.briverel.khashiah;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
