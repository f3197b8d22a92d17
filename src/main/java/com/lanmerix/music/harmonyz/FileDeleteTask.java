/*
 * Deletes only the first path passed to execute, on a background thread. The listener gets false
 * when the file was missing or could not be deleted, and it is called on the main thread.
 */
package com.lanmerix.music.harmonyz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells its listener on the
 * main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteListener
	{
		void onComplete(boolean success);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onComplete(success);
	}
}
