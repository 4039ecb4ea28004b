package com.lanvetix.anyar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether they
 * are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		/** result is true once every file is gone. */
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {

		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean gone = true;
		for (String path : paths) {
			File file = new File(path);
			gone &= file.delete() || !file.exists();
		}
		return gone;
	}

	@Override
	protected void onPostExecute(Boolean gone) {

		callback.onComplete(gone);
	}
}
