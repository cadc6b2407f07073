package com.evlevik.djremix.telolet;

import android.os.AsyncTask;

/**
 * Runs a FileDeleteTask off the main thread and hands its result back on the main thread.
 */
final class BackgroundTask extends AsyncTask<String, Void, Boolean> {
	final FileDeleteTask task;

	BackgroundTask(FileDeleteTask task) {
		this.task = task;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return task.run(paths[0]);
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		task.done(deleted);
	}
}
