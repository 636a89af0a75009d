/*
 * Holds the cache items in a LinkedHashMap whose order is the recency order. Every setter goes
 * through touch, which moves the item to the end, stamps its time and calls trim. trim walks from
 * the oldest item and removes unpinned ones until the size is back within capacity, deleting their
 * files and telling deleteListener. The map is saved with writeTo and loaded with readFrom.
 * mergeFrom joins two maps by timestamp.
 */
package com.briverel.khashiah;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by URL, in the order they were last changed. Over capacity the oldest
 * unpinned items go, and their files are deleted.
 */
public class AudioCacheMap {

	public interface ItemDeleteListener {
		void onItemDeleted(String key, String fileName, boolean success);
	}

	/**
	 * With capacity 0, trim removes each unpinned item as soon as touch adds it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	ItemDeleteListener deleteListener;
	/**
	 * setState calls this listener after the map's lock is released.
	 */
	StatusListener statusListener;
	private final int capacity;
	/**
	 * Insertion order is the eviction order. A put on an existing key keeps its old place, which
	 * is why touch removes the key first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, ItemDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/** The item, or an empty one when the key is not cached. */
	public synchronized CacheItem getItem(String key) {
		// A null key, like a missing one, gives an empty item, so callers can read its fields
		// without a null check.
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheItemState getItemState(String key) {
		return getItem(key).state;
	}

	/** The key's item, moved to the newest place; created (and the oldest evicted) when absent. */
	private CacheItem touch(String key) {
		// Removing and then putting moves the key to the end, the newest place.
		CacheItem item = items.remove(key);
		if(item == null) {
			item = new CacheItem();
		}
		// mergeFrom compares these timestamps.
		item.timestamp = System.currentTimeMillis();
		items.put(key, item);
		// Example with capacity 2, holding A (pinned) and B: touching C makes the size 3. trim
		// skips A, removes B and stops at size 2.
		trim();
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Trimming stops when the iterator runs out, so a map full of pinned items stays over
		// capacity.
		while(items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			CacheItem item = entry.getValue();
			if(!item.pinned) {
				it.remove();
				// An item without a file name leaves the map without a file deletion or a listener
				// call.
				if(item.fileName != null && item.fileName.length() > 0) {
					// The item is gone from the map whether or not the delete succeeds. The
					// listener gets that result.
					boolean success = new File(getDirectory(), item.fileName).delete();
					if(deleteListener != null) {
						deleteListener.onItemDeleted(entry.getKey(), item.fileName, success);
					}
				}
			}
		}
	}

	public void setState(String key, CacheItem.CacheItemState state) {
		StatusListener listener;
		synchronized(this) {
			// The listener is read under the lock, and the call below is made outside it.
			touch(key).state = state;
			listener = statusListener;
		}
		if(listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setPinned(String key, boolean pinned) {
		touch(key).pinned = pinned;
	}

	public synchronized void setSize(String key, int size) {
		touch(key).size = size;
	}

	public void setSizeAndState(String key, int size, CacheItem.CacheItemState state) {
		// These are two separately locked steps, each touching the item. The state change and its
		// listener call come second.
		setSize(key, size);
		setState(key, state);
	}

	public synchronized void setFileName(String key, String fileName) {
		touch(key).fileName = fileName;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/** The last part of the URL's path, prefixed with a number when another item has that name. */
	public synchronized String getNewFileName(String key) {
		String base = AudioCacheService.getFileName(key.replaceAll("[?#].*$", ""));
		if(base.length() == 0) {
			base = "audio";
		}
		String name = base;
		for(int n = 1; isFileNameTaken(key, name); n++) {
			// Each try builds on the plain base. With base "s.mp3", the tries are "s.mp3", then
			// "1_s.mp3", then "2_s.mp3".
			name = n + "_" + base;
		}
		return name;
	}

	/**
	 * A name is taken when another key uses it or when a file of that name exists in the cache
	 * folder. This is called only from getNewFileName, which holds the lock.
	 */
	private boolean isFileNameTaken(String key, String name) {
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if(!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) return true;
		}
		return new File(getDirectory(), name).exists();
	}

	/** The full path of the key's file, or "" when it has none. */
	public synchronized String getPath(String key) {
		String fileName = getFileName(key);
		return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/** The cache folder on external storage. */
	public String getDirectory() {
		// The path is built from the external storage root and the package name, so every map uses
		// the same folder.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
	}

	/** Downloaded (or kept) and with a file name. */
	public synchronized boolean isCached(String key) {
		// A pinned item counts as cached in any state, but only if it has a file name.
		CacheItem item = getItem(key);
		return item.fileName != null && item.fileName.length() > 0
				&& (item.pinned || item.state == CacheItem.CacheItemState.DOWNLOADED);
	}

	/** Takes in the other map's items where they are newer than this map's. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		synchronized(other) {
			// The snapshot is taken under the other map's lock. The copy is shallow, so after
			// merging both maps hold the same CacheItem objects.
			theirs = new LinkedHashMap<>(other.items);
		}
		for(Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			// Only strictly newer items win, and on equal timestamps this map's item stays. A key
			// already present keeps its old place, while new keys go to the end whatever their
			// timestamps.
			if(mine == null || mine.timestamp < entry.getValue().timestamp) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
		trim();
	}

	/**
	 * The format is a count, then for each entry its key, file name, state name, pinned flag, size
	 * and timestamp. readFrom must read the same fields in the same order.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// A null file name is stored as "". Readers such as isCached and getPath treat "" as
			// no file.
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeUTF(item.state.name());
			out.writeBoolean(item.pinned);
			out.writeInt(item.size);
			out.writeLong(item.timestamp);
		}
	}

	/**
	 * The file's order becomes the recency order. No trim runs here, so a file with more items
	 * than the capacity loads in full. The listeners start null.
	 */
	static AudioCacheMap readFrom(DataInputStream in, int capacity) throws IOException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		for(int i = in.readInt(); i > 0; i--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			try {
				item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
			} catch(IllegalArgumentException e) {
				// An unknown state name becomes an IOException, so AudioCacheLoader reports ERROR
				// rather than crashing.
				throw new IOException("Malformed cache file", e);
			}
			item.pinned = in.readBoolean();
			item.size = in.readInt();
			item.timestamp = in.readLong();
			map.items.put(key, item);
		}
		return map;
	}
}
