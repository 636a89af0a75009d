package com.briverel.khashiah;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type; streaming is the only one this app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
