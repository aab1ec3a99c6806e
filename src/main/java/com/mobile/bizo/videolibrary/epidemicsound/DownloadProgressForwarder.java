/*
 * Relays FileDownloader progress for the task's track to the manager's download listener and drops
 * the uri and file. It calls the listener directly instead of posting to the main handler, and
 * does nothing when no listener is set.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;

import com.mobile.bizo.common.FileDownloader;

import java.io.File;

class DownloadProgressForwarder implements FileDownloader.ProgressListener {
    final DownloadTask downloadTask;

    DownloadProgressForwarder(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void onProgress(Uri uri, File downloadFile, long downloadedBytes, long totalBytes) {
        if(downloadTask.manager.downloadListener != null) downloadTask.manager.downloadListener.onProgress(downloadTask.track, downloadedBytes, totalBytes);
    }
}
