package com.briverel.khashiah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file. */
public class RemoteInfoTask extends TrackInfoTask<String> {

	public RemoteInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch(Exception e) {
				// Nothing more to release.
			}
		}
	}

	/** "artist, album, year" from the tags that are set; empty() when none is. */
	static PlaybackItem readTags(MediaMetadataRetriever retriever) {
		StringBuilder tags = new StringBuilder();
		for(int key : new int[] { MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR }) {
			String value = retriever.extractMetadata(key);
			if(value != null && value.length() > 0) {
				tags.append(tags.length() > 0 ? ", " : "").append(value);
			}
		}
		return tags.length() > 0 ? new PlaybackItem(tags.toString()) : PlaybackItem.empty();
	}
}
