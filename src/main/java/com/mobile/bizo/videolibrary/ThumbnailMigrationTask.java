/*
 * Background task that moves this app's saved videos to their current storage location and then
 * creates thumbnails for any video lacking one. On Android Q and later the MediaStore entries are
 * moved; earlier versions rename files from the external folder and public movies directory into
 * the custom movies directory. The static migrating flag makes a run that starts while another is
 * in progress return at once. onPostExecute tells the activity through onProReset and drops the
 * reference to it.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.mobile.bizo.common.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThumbnailMigrationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Static, so every instance of the task sees the same flag.
     */
    protected static boolean migrating = false;
    protected PromoBaseActivity listener;

    public ThumbnailMigrationTask(PromoBaseActivity listener) {
        this.listener = listener;
    }

    private void generateMissingThumbnails() {
        List<File> moviesToScan = listAllVideos(this.listener);
        File thumbsDir = FilePaths.getThumbsDir(this.listener);
        String[] thumbnailsList;
        // A missing directory or an unreadable listing becomes an empty list, so every video then
        // gets a new thumbnail.
        if (thumbsDir != null) {
            thumbnailsList = thumbsDir.list();
        } else {
            thumbnailsList = null;
        }
        List<String> thumbnails = Arrays.asList(thumbnailsList == null ? new String[0] : thumbnailsList);
        for (File movie : moviesToScan) {
            // Names of four characters or fewer are skipped. Example: video 'clip.mp4' looks for
            // 'clip.jpg' in the thumbs directory.
            if (movie.getName().length() > 4) {
                // Thumbnail name is the video name with its 4-character extension replaced by ".jpg"
                String thumbName = movie.getName().substring(0, movie.getName().length() - 4) + ".jpg";
                if (!thumbnails.contains(thumbName)) {
                    createThumbnail(movie, FilePaths.getThumbFile(this.listener, thumbName));
                }
            }
        }
    }

    private void createThumbnail(File file, File targetFile) {
        // Throwable is caught so one unreadable video, even one that raises an Error, does not
        // stop the loop over the rest.
        try {
            EditorTask.saveThumbFromFile(this.listener, file, targetFile);
        } catch (Throwable th) {
            Log.d("InitTask", "cannot create thumb for video: " + th);
        }
    }

    public static List<File> listAllVideos(Context context) {
        return listVideoFiles(context, true, true);
    }

    /**
     * Results come in order: custom directory, external folder, public movies directory; the first
     * two are matched on EditorTask.FILE_PREFIX, the last on the app name followed by '_'. The
     * application context must be a VideoLibraryApp to supply that name.
     */
    public static List<File> listVideoFiles(Context context, boolean includeCustomDir, boolean includeOtherDirs) {
        List<File> result = new ArrayList<>();
        if (includeCustomDir) {
            File[] files = FilePaths.getCustomMoviesDir(context).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(EditorTask.FILE_PREFIX)) {
                        result.add(f);
                    }
                }
            }
        }
        if (includeOtherDirs) {
            File[] externalFiles = FilePaths.getExternalStorageFolder(context).listFiles();
            if (externalFiles != null) {
                for (File f : externalFiles) {
                    if (f.getName().startsWith(EditorTask.FILE_PREFIX)) {
                        result.add(f);
                    }
                }
            }
            File[] publicFiles = FilePaths.getPublicMoviesDir().listFiles();
            String appExtStorageName = ((VideoLibraryApp) context.getApplicationContext()).getAppName() + "_";
            if (publicFiles != null) {
                for (File f : publicFiles) {
                    if (f.getName().startsWith(appExtStorageName)) {
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }

    public static List<File> listMigratableVideos(Context context) {
        // The custom directory is left out because it is the migration target.
        return listVideoFiles(context, false, true);
    }

    protected boolean hasStoredVideos() {
        return FileUtils.containsFiles(FilePaths.getExternalStorageFolder(this.listener));
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (migrating) {
            return null;
        }
        migrating = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            migrateMediaStoreVideos();
        } else {
            migrateVideosToAppDir();
        }
        hasStoredVideos();
        generateMissingThumbnails();
        migrating = false;
        return null;
    }

    protected void migrateVideosToAppDir() {
        File targetDir = FilePaths.getCustomMoviesDir(this.listener);
        for (File video : listMigratableVideos(this.listener)) {
            File targetFile = new File(targetDir, video.getName());
            try {
                // renameTo cannot be relied on to move files between file systems; when it fails
                // the file stays where it is and is logged.
                if (!video.renameTo(targetFile)) {
                    Log.e("InitTask", "Migrating failed for file " + video.toString());
                    continue;
                }
                // Both the old and the new path are passed to the media scan.
                FileUtils.scanMediaFile(this.listener, video);
                FileUtils.scanMediaFile(this.listener, targetFile);
            } catch (Exception e) {
                Log.e("InitTask", "Migrating failed for file " + video.toString(), e);
            }
        }
    }

    protected void migrateMediaStoreVideos() {
        Uri customMediaStoreUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The trailing '%' shapes the prefix as a SQL LIKE pattern for names starting with the app
        // name.
        String prefix = this.listener.getVideoApp().getAppName() + "%";
        String imagesAlbumName = ((VideoLibraryApp) this.listener.getApplication()).getDefaultOutputPath();
        FileUtils.moveMediaStoreEntries(this.listener, customMediaStoreUri, prefix, imagesAlbumName);
    }

    /**
     * AsyncTask runs this on the main thread; clearing listener afterwards lets the activity be
     * released.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        PromoBaseActivity promoBaseActivity = this.listener;
        if (promoBaseActivity != null) {
            promoBaseActivity.onProReset();
        }
        this.listener = null;
    }
}
