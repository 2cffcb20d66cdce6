package com.melnolia.babycry.sound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleteFinished(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteFinished(result);
	}
}
