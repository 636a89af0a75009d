/*
 * Lists the calls the audio cache service offers its bound clients. Items are named by key
 * strings, the track URLs that AudioCacheMap uses. The calls query an item, its file name, path
 * and cached state, start downloads, and set an item's size, state and pin flag.
 */
package com.briverel.khashiah;

import android.app.PendingIntent;

/** The audio cache service's calls for its bound clients. */
public interface AudioCacheApi {
	CacheItem getItem(String key);

	String getCachePath();

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);

	boolean downloadItem(String key);

	boolean deleteItem(String key);

	boolean isItemPresent(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);

	String getItemFileName(String key);

	void setItemSize(String key, int size);

	void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state);

	void setItemState(String key, CacheItem.CacheItemState state);

	void setItemPinned(String key, boolean pinned);
}
