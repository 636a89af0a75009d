/*
 * Holds one playlist track and can be passed in a Parcel. equals compares the URL, title and
 * description, and hashCode uses only the URL, which keeps the two consistent. isSameTrack is
 * looser, matching normalized URLs without regard to case.
 */
package com.briverel.khashiah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its stream info says what the track is, as the playlist's track types
 * array gives it: a file under assets/ ("asset"), a remote file ("remote") or a live stream
 * ("stream").
 */
public class AudioItem implements Parcelable {

	/**
	 * isLiveStream is true only for the type "stream".
	 */
	public static final class StreamInfo {
		public final String type;

		public StreamInfo(String type) {
			this.type = type;
		}

		public boolean isLiveStream() {
			return "stream".equals(type);
		}
	}

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public StreamInfo streamInfo;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		// A null type leaves no stream info, and then both isLocalAsset and isRemote are false.
		this.streamInfo = type != null ? new StreamInfo(type) : null;
	}

	public static AudioItem createEmpty() {
		return new AudioItem("", "", "", null);
	}

	public boolean hasStreamInfo() {
		return streamInfo != null;
	}

	public boolean isLocalAsset() {
		return hasStreamInfo() && "asset".equals(streamInfo.type);
	}

	public boolean isRemote() {
		// Any type other than "asset" counts as remote, including "stream" and unknown strings.
		return hasStreamInfo() && !isLocalAsset();
	}

	/** Trimmed, without a trailing slash; null gives "". */
	public static String normalize(String url) {
		String result = url == null ? "" : url.trim();
		while(result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two nulls are never the same track. The case-blind match covers the whole URL, path
		// included.
		return a != null && b != null && normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description);
	}

	@Override
	public int hashCode() {
		// A null URL hashes to 0.
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// A null type is written as a null string and read back as no stream info.
		out.writeString(hasStreamInfo() ? streamInfo.type : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these three reads fill url, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.streamInfo = type != null ? new StreamInfo(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
