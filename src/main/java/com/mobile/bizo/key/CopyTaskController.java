package com.mobile.bizo.key;

/**
 * A background task driven by TaskManager.
 */
public interface CopyTaskController {

	public void start();

	public void cancelTask(boolean interrupt);

	/**
	 * Sets (or clears with null) the callback; a finished result is delivered to it at once.
	 */
	public void attachListener(TaskCallback listener);
}
