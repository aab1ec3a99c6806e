/*
 * Hands a download error for the task's track to the manager's download listener when run. The
 * listener is read at run time, not when the runnable is built.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class DownloadErrorRunnable implements Runnable {
    final DownloadTask downloadTask;
    final Exception exception;

    DownloadErrorRunnable(DownloadTask downloadTask, Exception exception) {
        this.downloadTask = downloadTask;
        this.exception = exception;
    }

    @Override
    public void run() {
        downloadTask.manager.downloadListener.onDownloadError(downloadTask.track, exception);
    }
}
