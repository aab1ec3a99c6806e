package com.mobile.bizo.key;

public interface TaskCallback {

	/**
	 * Called in UI thread.
	 */
	public void onResult(CopyResult result);

	public void onCancel();

	/**
	 * Called in UI thread.
	 */
	public void onProgress(String status, Integer value);
}
