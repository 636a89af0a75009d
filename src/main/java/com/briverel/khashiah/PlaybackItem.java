package com.briverel.khashiah;

/**
 * What a track info task found: a stream server's SHOUTcast figures and song title, or a file's
 * tags as the description. empty() means nothing was found.
 */
public class PlaybackItem {
	private static final PlaybackItem EMPTY = new PlaybackItem("");

	public int onlineStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String description;

	public PlaybackItem(String description) {
		this.description = description;
	}

	public static PlaybackItem empty() {
		return EMPTY;
	}

	public String getDescription() {
		return description;
	}
}
