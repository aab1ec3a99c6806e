/*
 * Lets the manager's download listener decide whether a finished file download for the task's
 * track is kept. Only the track reaches the listener, not the uri, file or status, and with no
 * listener set every download is refused.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;

import com.mobile.bizo.common.FileDownloader;

import java.io.File;

class DownloadAcceptFilter implements FileDownloader.CompletionListener {
    final DownloadTask downloadTask;

    DownloadAcceptFilter(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public boolean accept(Uri uri, File downloadFile, int downloadStatus) {
        if(downloadTask.manager.downloadListener != null) return downloadTask.manager.downloadListener.shouldAcceptDownload(downloadTask.track);
        return false;
    }
}
