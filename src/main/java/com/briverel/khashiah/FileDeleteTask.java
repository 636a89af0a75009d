/*
 * Deletes the given paths on a background thread and passes a single success flag to the callback
 * on the main thread.
 */
package com.briverel.khashiah;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the result is true when every file went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			// &= keeps the loop going after a failure, so every path is still tried, and one false
			// makes the whole result false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
