/*
 * Reads an asset's tags on a background thread. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range and hands it to RemoteInfoTask.readTags, so asset tracks and remote
 * tracks share one tag reader.
 */
package com.briverel.khashiah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a file under assets/. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackItem doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor points into a larger
			// file; the descriptor alone would start reading at the wrong place.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return RemoteInfoTask.readTags(retriever);
		} catch(RuntimeException e) {
			// If the source is rejected or the tags fail to read, the task gives null rather than
			// an exception.
			return null;
		} finally {
			try {
				// The retriever is released before the descriptor it reads from is closed.
				retriever.release();
				files[0].close();
			} catch(Exception e) {
				// Nothing more to release.
			}
		}
	}
}
