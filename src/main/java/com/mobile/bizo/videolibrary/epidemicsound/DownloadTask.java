package com.mobile.bizo.videolibrary.epidemicsound;

import java.io.File;

/**
 * Takes the download details for a track and fetches the file into a temp file beside targetFile.
 * Failing to get the details ends the download the way DownloadCallback does.
 */
class DownloadTask implements EpidemicServerManager.Callback<TrackDownload> {
    final EpidemicMusicManager manager;
    final File targetFile;
    final EpidemicTrack track;

    DownloadTask(EpidemicMusicManager manager, File targetFile, EpidemicTrack track) {
        this.manager = manager;
        this.targetFile = targetFile;
        this.track = track;
    }

    @Override
    public void onSuccess(TrackDownload download) {
        File tempFile = new File(targetFile.getPath() + ".tmp");
        manager.getServer().downloadTrackFile(download, tempFile, new DownloadCallback(this, tempFile),
                new DownloadProgressForwarder(this), new DownloadAcceptFilter(this));
    }

    @Override
    public void onFailure(Exception exception) {
        manager.currentTrack = track;
        manager.downloadingTrack = null;
        if(manager.downloadListener != null) manager.mainHandler.post(new DownloadErrorRunnable(this, exception));
    }
}
