package com.briverel.khashiah;

/** One track in the audio cache: its file in the cache folder, its state, and whether it is kept. */
public class CacheItem {

	public enum CacheItemState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName;
	public CacheItemState state = CacheItemState.NONE;
	/** A pinned item is never evicted. */
	public boolean pinned;
	public int size;
	/** Milliseconds of the last change; the oldest unpinned item is evicted first. */
	long timestamp;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
