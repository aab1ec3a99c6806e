/*
 * Shows a ProgressDialog for one CopyTaskController at a time and relays the task's callbacks to
 * the activity's own TaskCallback. start or attach registers this manager as the task's listener.
 * Progress updates show or update the dialog. A result dismisses the dialog, forwards the result
 * and clears the handle, which is what isRunning reports. detach and release let the owning
 * activity let go of the task and the dialog across configuration changes.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mobile.bizo.common.Logger;

@SuppressWarnings("deprecation")
public class TaskManager implements TaskCallback {
	private ProgressDialog progressDialog;
	private Activity activity;
	private TaskCallback callback;
	private CopyTaskController handle;
	/**
	 * Set by the cancel button and reset by start. While set, progress updates no longer touch or
	 * show the dialog.
	 */
	private boolean cancelled;
	
	/**
	 * spinner selects an indeterminate spinner rather than a horizontal bar out of max. The dialog
	 * can never be cancelled by back or an outside touch, so the optional button is the only way
	 * to cancel.
	 */
	private TaskManager(Activity activity, TaskCallback listener, 
			int max, boolean spinner,
			boolean showCancel) {
		this.callback = listener;
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(
				!spinner ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		progressDialog.setMax(max);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(spinner);
		progressDialog.setMessage("");
		if (showCancel) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
					activity.getString(android.R.string.cancel), 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelled = true;
							if (handle != null) {
								handle.cancelTask(true);
							}
							// Progress is reset so a later run starts from an empty bar.
							progressDialog.setProgress(0);
						}
					});
		}
	}

	public TaskManager(Activity activity, TaskCallback listener) {
		this(activity, listener, 100, true, false);
	}
	
	public TaskManager(Activity activity, TaskCallback listener, int max) {
		this(activity, listener, max, false, true);
	}
	
	public TaskManager(Activity activity, TaskCallback listener, int max,
			boolean showCancel) {
		this(activity, listener, max, false, showCancel);
	}

	@Override
	public void onResult(CopyResult result) {
		progressDialog.dismiss();
		progressDialog.setProgress(0);
		callback.onResult(result);
		// Clearing the handle makes isRunning false until the next start or attach.
		handle = null;
	}

	@Override
	public void onCancel() {
		callback.onCancel();
		handle = null;
	}

	@Override
	public void onProgress(String status, Integer value) {
		if (cancelled) {
			return;
		}
		
		// Null arguments leave the current message or progress as they are, which
		// KeyActivity.onStart relies on to re-show the dialog.
		if (status != null) {
			progressDialog.setMessage(status);
		}
		if (value != null) {
			progressDialog.setProgress(value);
		}
		
		if (!progressDialog.isShowing()) {
			try {
				// Showing is posted to the UI thread; a failure while posting is logged, not
				// thrown.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.setOwnerActivity(activity);
						progressDialog.show();
					}
				});
			} catch (Throwable e) {
				Logger.error("TaskManager", "Cannot show ProgressDialog: " + e.getMessage());
			}
		}
	}
	
	public void dismissDialog() {
		progressDialog.dismiss();
	}

	public void attach(CopyTaskController handle) {
		this.handle = handle;
		if (handle != null) {
			handle.attachListener(this);
		}
	}

	public boolean isRunning() {
		return handle != null;
	}

	public void release() {
		try {
			dismissDialog();
		} catch (Throwable e) {}
		
		activity = null;
	}

	/**
	 * Unhooks this manager from the task without clearing the handle, and returns the task.
	 */
	public Object detach() {
		if (handle != null) {
			handle.attachListener(null);
		}
		return handle;
	}

	public void start(CopyTaskController handle) {
		this.handle = handle;
		cancelled = false;
		// The listener is attached before the task starts, so its first progress message and its
		// result have somewhere to go.
		this.handle.attachListener(this);
		this.handle.start();
	}
}
