/*
 * Runs an AsyncTask on the shared thread-pool executor, so tasks run in parallel rather than one
 * after another.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;

public class AsyncTaskRunner {

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeOnThreadPool(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
