package com.briverel.khashiah;

/** Told when a cache item's state changes. */
public interface StatusListener {
	/**
	 * key is the cache item's key, and state is the state it has now.
	 */
	void onStatusChanged(String key, CacheItem.CacheItemState state);
}
