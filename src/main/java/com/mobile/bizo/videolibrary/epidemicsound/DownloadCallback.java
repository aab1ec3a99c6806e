/*
 * Finishes a track download that was written to a temporary file. Success moves the file onto the
 * task's target file and failure deletes it. Either way the manager's downloading track is cleared
 * and, if a listener is set, it is notified through the main handler.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.io.File;

class DownloadCallback implements EpidemicServerManager.Callback<Void> {
    final DownloadTask downloadTask;
    final File tempFile;

    DownloadCallback(DownloadTask downloadTask, File tempFile) {
        this.downloadTask = downloadTask;
        this.tempFile = tempFile;
    }

    @Override
    public void onSuccess(Void result) {
        tempFile.renameTo(downloadTask.targetFile);

        downloadTask.manager.currentTrack = downloadTask.track;
        downloadTask.manager.downloadingTrack = null;
        if(downloadTask.manager.downloadListener != null) downloadTask.manager.mainHandler.post(new NotifyDownloadedRunnable(this));

        // Reports usage of the track with no result callback, which wrapCallback allows by
        // skipping the post.
        downloadTask.manager.requestTrackLicenses(new String[] { downloadTask.track.id }, null);

        downloadTask.manager.trackEvent("track_downloaded");
    }

    @Override
    public void onFailure(Exception exception) {
        tempFile.delete();

        downloadTask.manager.currentTrack = downloadTask.track;
        downloadTask.manager.downloadingTrack = null;
        if(downloadTask.manager.downloadListener != null) downloadTask.manager.mainHandler.post(new DownloadFailedRunnable(this, exception));
    }
}
