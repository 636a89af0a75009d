package com.briverel.khashiah;

/** Whether tracks may be downloaded to the cache. */
public final class AutoDownloadPrefs {
	private static boolean enabled = true;

	private AutoDownloadPrefs() {
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
