/*
 * Downloads an ffmpeg zip from the app's server host into the app files directory on a background
 * thread, and later installs a binary from it. The process-wide singleton holds at most one
 * DownloadTask. startDownload skips the request when the zip is already marked downloaded and
 * present, or when a task is still running. installFfmpeg only proceeds after a successful
 * download. It unzips to a temp folder, moves each entry to the target path and keeps the first
 * one the caller's verifier accepts.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AsyncTaskRunner;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FfmpegDownloader {
  private static class DownloadTask extends AsyncTask<Object, Object, Object> {
    private Context context;
    private String url;
    private File target;
    
    public DownloadTask(Context context, String url, File target) {
      this.context = context;
      this.url = url;
      this.target = target;
    }

    @Override
    protected Object doInBackground(Object... params) {
      // The downloaded flag is set only when downloadToFile returns without an IOException, so a
      // failed download leaves isInstalled false. The context reference is dropped afterwards
      // either way.
      try {
        FileDownloader.downloadToFile(context, Uri.parse(url), target);
        UsageManager.setFfmpegDownloaded(context, true);
        
      } catch (IOException e) {
        Logger.error("FFmpegDownloader", "downloading ffmpeg failed", e);
      }
      context = null;
      
      return null;
    }
    
  }
  
  private static final String baseUrl;
  private static final String ffmpegZipPath = "/videoLibrary/ffmpeg.zip";
  private static final String ffmpegX86ZipPath = "/videoLibrary/ffmpeg_x86.zip";
  
  static {
    baseUrl = "https://" + AppLibraryApp.serverHost;
  }
  
  private static FfmpegDownloader instance;
  
  private DownloadTask downloadTask;
  
  private FfmpegDownloader() {
  }
  
  private void startDownload(Context context, String url) {
    if(!isInstalled(context) && !isDownloading(context)) {
      downloadTask = new DownloadTask(context, url, getZipFile(context));
      AsyncTaskRunner.executeOnThreadPool(downloadTask);
    }
  }
  
  private File getZipFile(Context context) {
    return new File(context.getFilesDir(), "ffmpeg.zip");
  }
  
  public static synchronized FfmpegDownloader getInstance() {
    if(instance == null) {
      instance = new FfmpegDownloader();
    }
    return instance;
  }
  
  private void clearFinishedTask() {
    if(downloadTask != null) {
      if(downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
        downloadTask = null;
      }
    }
  }
  
  public void downloadFfmpeg(Context context) {
    startDownload(context, baseUrl + ffmpegZipPath);
  }
  
  public void downloadFfmpegX86(Context context) {
	    startDownload(context, baseUrl + ffmpegX86ZipPath);
  }
  
  public boolean installFfmpeg(Context context, File ffmpegFile, FileVerifier verifier) {
    // Requires both the downloaded flag and the zip file, as checked by isInstalled; otherwise
    // nothing is unzipped and false is returned.
    if(!isInstalled(context)) {
      return false;
    } else {
      File tempUnzipped = new File(context.getFilesDir(), "ffmpegUnzipped");
      try {
        FileUtils.unzip(getZipFile(context), tempUnzipped);
        
        File[] files = tempUnzipped.listFiles();
        if(files == null) {
          throw new FileNotFoundException("No files unzipped");
        } else {
          for(File f : files) {
            Logger.info("FFmpegDownloader", "Installing " + f.getName());
            // Each entry in turn replaces the target. An entry that fails to rename or verify is
            // logged, and the loop moves on to the next.
            ffmpegFile.delete();
            if(!f.renameTo(ffmpegFile)) {
              Logger.warn("FFmpegDownloader", "Warning: rename failed for " + f.getName());
            } else {
              ffmpegFile.setExecutable(true);
              if(verifier.verify(ffmpegFile)) {
                return true;
              } else {
                Logger.warn("FFmpegDownloader", "Warning: verify failed for " + f.getName());
              }
            }
          }
          return false;
        }
      } catch (IOException e) {
        Logger.error("FFmpegDownloader", "install failed", e);
        return false;
      } finally {
        // The temp folder is removed on every path, including a successful return and an
        // IOException.
        FileUtils.deleteRecursively(tempUnzipped);
      }
    }
  }
  
  public boolean isInstalled(Context context) {
    return UsageManager.isFfmpegDownloaded(context) && getZipFile(context).exists();
  }
  
  public boolean isDownloading(Context context) {
    // Finished tasks are dropped here, so a completed or failed download no longer blocks a new
    // startDownload.
    clearFinishedTask();
    return downloadTask != null;
  }
  
  public interface FileVerifier {
    boolean verify(File f);
  }
}
