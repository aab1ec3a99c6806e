/*
 * DownloadCallback.onFailure posts this to the main handler. It passes the exception and the
 * task's track to the manager's listener, which is read when the runnable runs.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class DownloadFailedRunnable implements Runnable {
    final DownloadCallback callback;
    final Exception exception;

    DownloadFailedRunnable(DownloadCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.downloadTask.manager.downloadListener.onDownloadError(callback.downloadTask.track, exception);
    }
}
