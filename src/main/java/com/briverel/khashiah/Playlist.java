/*
 * Holds one screen's tracks, the current index and the play order, and moves through them under
 * the shuffle and repeat modes. PlaylistBuilder creates a playlist from parallel string arrays.
 * PlaylistFile saves a playlist as JSON through toJson and loads that JSON back for the
 * constructor that reads it. advance and previousTrack both walk the list from playOrder and
 * change only currentIndex. The builder and the file each carry a volatile state that another
 * thread can set to cancelled to stop their loops.
 */
package com.briverel.khashiah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track (-1 for none), and the order they play in: the list
 * order, or a shuffled order of its indexes, under one of three repeat modes.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is the user's next; COMPLETED is the end of a track. */
	public enum PlaylistAdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public PlaylistSource source;
	public String repeatSetting;
	public String folder;
	public String[] titles;
	public String[] descriptions;
	public List<AudioItem> items = new ArrayList<>();
	/** Indexes into items in shuffled order. */
	public List<Integer> shuffledItems;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String defaultArtist;
	public String defaultYear;
	public String defaultAlbum;
	public String defaultImage;
	/**
	 * -1 means no current track, and setCurrentIndex turns any out-of-range value into -1.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/** Reads the playlist that the file loaded. */
	Playlist(PlaylistFile file, Context context) {
		// The file must have been loaded or built from a playlist, since data is null otherwise.
		// An unknown shuffleMode, repeatMode or source name makes valueOf throw
		// IllegalArgumentException.
		JSONObject json = file.data;
		id = string(json, "id");
		name = string(json, "name");
		String sourceName = string(json, "source");
		source = sourceName != null ? PlaylistSource.valueOf(sourceName) : null;
		folder = string(json, "folder");
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		defaultArtist = string(json, "defaultArtist");
		defaultYear = string(json, "defaultYear");
		defaultAlbum = string(json, "defaultAlbum");
		defaultImage = string(json, "defaultImage");
		JSONArray tracks = json.optJSONArray("items");
		for(int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject track = tracks.optJSONObject(i);
			AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
					string(track, "description"), string(track, "type"));
			item.album = string(track, "album");
			item.artist = string(track, "artist");
			item.year = string(track, "year");
			items.add(item);
		}
		// The saved permutation is taken as it is, and playOrder rebuilds it if its length no
		// longer matches the items.
		JSONArray shuffled = json.optJSONArray("shuffledItems");
		if(shuffled != null) {
			shuffledItems = new ArrayList<>();
			for(int i = 0; i < shuffled.length(); i++) {
				shuffledItems.add(shuffled.optInt(i));
			}
		}
		// This is set last, after the items exist, so the saved index is checked against the
		// loaded track count: a saved 5 with three tracks becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	private static String string(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so both read back as Java null,
		// where optString would give an empty string or the text null.
		return json.isNull(key) ? null : json.optString(key);
	}

	private JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// A null value makes put drop the key, and the constructor's string helper reads a
			// missing key back as null.
			json.put("id", id);
			json.put("name", name);
			json.put("source", source != null ? source.name() : null);
			json.put("folder", folder);
			json.put("shuffleMode", shuffleMode.name());
			json.put("repeatMode", repeatMode.name());
			json.put("currentIndex", currentIndex);
			json.put("defaultArtist", defaultArtist);
			json.put("defaultYear", defaultYear);
			json.put("defaultAlbum", defaultAlbum);
			json.put("defaultImage", defaultImage);
			JSONArray tracks = new JSONArray();
			for(AudioItem item : items) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				// Only items with stream info record a type, and for the rest the key is left out.
				track.put("type", item.hasStreamInfo() ? item.streamInfo.type : null);
				tracks.put(track);
			}
			json.put("items", tracks);
			if(shuffledItems != null) {
				json.put("shuffledItems", new JSONArray(shuffledItems));
			}
			return json;
		} catch(JSONException e) {
			// put throws JSONException only for a null key or a non-finite number, and neither
			// occurs here.
			throw new IllegalStateException(e);
		}
	}

	/** The same playlist: same id and source. */
	public boolean matches(Playlist other) {
		// Ids are compared null-safely, so two playlists with null ids and the same source match.
		return other != null && ObjectUtils.equal(id, other.id) && source == other.source;
	}

	public int getSize() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isItemPlayable(int index) {
		String url = getItemUrl(index);
		return url != null && url.length() > 0;
	}

	public void shuffleItems() {
		shuffledItems = new ArrayList<>();
		for(int i = 0; i < items.size(); i++) {
			shuffledItems.add(i);
		}
		// The result is a permutation of 0 to size-1, for three items say [2, 0, 1].
		Collections.shuffle(shuffledItems);
	}

	private List<Integer> playOrder() {
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing permutation, or one built for a different item count, is replaced, so
			// every index in it is valid. In shuffle mode the stored list itself is returned.
			if(shuffledItems == null || shuffledItems.size() != items.size()) {
				shuffleItems();
			}
			return shuffledItems;
		}
		List<Integer> order = new ArrayList<>();
		for(int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. At the end of the order only ALL_TRACKS wraps to the
	 * start; a completed track under ONE_TRACK stays current. False when there is no next track.
	 */
	public boolean advance(PlaylistAdvanceReason reason) {
		if(items.isEmpty()) return false;
		// A finished track under ONE_TRACK stays current only when there is a current track, and a
		// MANUAL advance still moves on.
		if(reason == PlaylistAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1, so the first entry of the order is chosen. For
		// example, order [2, 0, 1] with current 0 gives position 1, so track 1 is next.
		int position = order.indexOf(currentIndex);
		if(position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
		} else if(repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
		} else {
			// At the end without ALL_TRACKS, the current index is left unchanged.
			return false;
		}
		return true;
	}

	/** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
	public boolean previousTrack() {
		if(items.isEmpty()) return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if(position > 0) {
			currentIndex = order.get(position - 1);
		} else if(position < 0) {
			currentIndex = order.get(0);
		} else if(repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(order.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/** Playlists are compared field by field with nothing cached, so there is nothing to prepare. */
	public static void prepareComparison() {
	}

	public static boolean hasSavedPlaylist(Context context) {
		// The name is the context class's simple name plus _playlist.json, in the app's files
		// folder, and only whether the file exists is checked.
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/** Builds a playlist from the track arrays: files, titles, descriptions and track types. */
	public static class PlaylistBuilder {

		public enum PlaylistBuilderSource { RESOURCE_ARRAYS, PENDING, RUNNING, FINISHED, CANCELLED }

		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		public PlaylistBuilderSource builderSource;
		/**
		 * volatile so that a cancel() from another thread is seen by the build loop without
		 * locking.
		 */
		public volatile PlaylistBuilderSource state = PlaylistBuilderSource.PENDING;
		public String defaultArtist;
		public String defaultYear;
		public String defaultAlbum;
		public String defaultImage;
		/**
		 * Titles and descriptions keep the arrays of the last track set added, and build copies
		 * them onto the playlist.
		 */
		private String[] titles;
		private String[] descriptions;
		private final List<String[][]> trackSets = new ArrayList<>();

		public PlaylistBuilder(Context context) {
			this(null, context.getClass().getSimpleName());
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces every earlier track set with this one.
			trackSets.clear();
			addTracks(files, titles, descriptions, types);
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are stored by reference and read only when build runs. Each set holds
			// files, titles, descriptions and types, indexed in parallel.
			trackSets.add(new String[][] { files, titles, descriptions, types });
			this.titles = titles;
			this.descriptions = descriptions;
			return this;
		}

		private static String at(String[] values, int index) {
			// A missing or short array yields an empty string, so titles may be shorter than
			// files.
			return values != null && index < values.length ? values[index] : "";
		}

		public Playlist build() {
			state = PlaylistBuilderSource.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.defaultArtist = defaultArtist;
			playlist.defaultYear = defaultYear;
			playlist.defaultAlbum = defaultAlbum;
			playlist.defaultImage = defaultImage;
			for(String[][] set : trackSets) {
				// The file array sets the count, so a set without one adds nothing. Once
				// cancelled, the loop stops before the next track.
				for(int i = 0; set[0] != null && i < set[0].length && !isCancelled(); i++) {
					String type = at(set[3], i);
					if(type.length() == 0) {
						// An empty type is inferred: a path containing :// counts as remote, and a
						// bare name such as a.mp3 counts as asset.
						type = set[0][i].contains("://") ? "remote" : "asset";
					}
					AudioItem item = new AudioItem(set[0][i], at(set[1], i), at(set[2], i), type);
					// Every built track gets the builder's default artist, album and year.
					item.artist = defaultArtist;
					item.album = defaultAlbum;
					item.year = defaultYear;
					playlist.items.add(item);
				}
			}
			// A cancelled build still returns the tracks built so far, with state left CANCELLED.
			if(!isCancelled()) {
				state = PlaylistBuilderSource.FINISHED;
			}
			return playlist;
		}

		public void cancel() {
			state = PlaylistBuilderSource.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistBuilderSource.CANCELLED;
		}
	}

	/** A playlist saved as JSON in the app's files folder, with the time it was saved. */
	public static class PlaylistFile {

		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that another thread can stop a running load by setting CANCELLED.
		 */
		public volatile State state = State.PENDING;
		/** Milliseconds when the playlist was saved. */
		public long timestamp;
		/**
		 * Null until load succeeds or the playlist constructor fills it, and save needs it set.
		 */
		JSONObject data;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			data = playlist.toJson();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void load(Context context, String name) throws IOException {
			state = State.RUNNING;
			File file = new File(context.getFilesDir(), name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(InputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} catch(FileNotFoundException e) {
				state = State.FAILED;
				throw e;
			}
			// A cancelled load returns quietly, with data untouched and state still CANCELLED.
			if(isCancelled()) return;
			try {
				data = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when timestamp is missing, so a file without one counts as
				// malformed.
				timestamp = data.getLong("timestamp");
			} catch(JSONException e) {
				state = State.FAILED;
				throw new IOException("Malformed playlist file " + name, e);
			}
			state = State.DONE;
		}

		public void save(Context context, String name) throws IOException {
			state = State.RUNNING;
			timestamp = System.currentTimeMillis();
			File file = new File(context.getFilesDir(), name);
			// The JSON is written to a .tmp sibling first and then renamed over the real file, so
			// a failed write leaves the earlier saved file in place.
			File temp = new File(file.getPath() + ".tmp");
			try(OutputStream out = new FileOutputStream(temp)) {
				// This also stores the timestamp inside data, so a later load reads the same
				// value.
				data.put("timestamp", timestamp);
				out.write(data.toString().getBytes("UTF-8"));
			} catch(JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			if(!temp.renameTo(file)) {
				state = State.FAILED;
				throw new IOException("Unable to write " + file);
			}
			state = State.DONE;
		}
	}
}
