package com.mobile.bizo.key;

/**
 * Outcome of a background task handed to TaskCallback.onResult: a status (e.g. KeyTask.KeyStatus)
 * and the task's result object.
 */
public class CopyResult {
	private final boolean finished;
	private final boolean success;
	private Object status;
	private Object result;

	public CopyResult(boolean finished, boolean success, String message) {
		this.finished = finished;
		this.success = success;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getStatus() {
		return status;
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
