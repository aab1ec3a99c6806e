/*
 * DownloadCallback.onSuccess posts this to the main handler. It tells the manager's listener that
 * the task's track now sits in its target file.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class NotifyDownloadedRunnable implements Runnable {
    final DownloadCallback callback;

    NotifyDownloadedRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.downloadTask.manager.downloadListener.onDownloaded(callback.downloadTask.track, callback.downloadTask.targetFile);
    }
}
