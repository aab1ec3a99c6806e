/*
 * Maps a Context to the app's storage locations. Movies, per-project video files, temp dirs and
 * extra trailers go under the internal files dir, while thumbnails, the extra movie and the
 * recorded movie go under app-specific external storage. Most getters ending in Dir create their
 * directory before returning it, but getMovieDir does not, and the file getters only build paths.
 * Getters based on external storage return null when that root is unavailable, so callers must
 * check for null.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FilePaths {

    public static final String EXTRA_MOVIE_FILE_NAME = "extraMovie.mp4";

    /**
     * getExternalFilesDir can return null when shared storage is unavailable, and any Throwable it
     * raises is also turned into null.
     */
    public static File getExternalFilesRoot(Context context) {
        try {
            return context.getExternalFilesDir(null);
        } catch (Throwable e) {
            return null;
        }
    }

    public static File getMovieDir(Context context) {
        return new File(getFilesRoot(context), "movie");
    }

    public static File getExtraMoviePath(Context context) {
        return getExternalFilesRoot(context) != null ? new File(getExternalFilesRoot(context), EXTRA_MOVIE_FILE_NAME)
                : null;
    }

    public static File getExtraTrailersDir(Context context) {
        File extraTrailersDir = new File(context.getFilesDir(), "extraTrailers");
        extraTrailersDir.mkdirs();
        return extraTrailersDir;
    }

    public static File getExternalStorageFolder(Context context) {
        // Casts the application context to VideoLibraryApp and names the folder after getAppName;
        // the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), ((VideoLibraryApp) context.getApplicationContext()).getAppName());
    }

    public static File getCopyTempDir(Context context) {
        File dir = new File(context.getFilesDir(), "CopyTemp");
        // mkdir is enough because getFilesDir already exists, and its result is ignored, so an
        // existing directory is fine.
        dir.mkdir();
        return dir;
    }

    public static File getFilesRoot(Context context) {
        return context.getFilesDir();
    }

    public static File getVideoFile(Context context, String projectName) {
        // The project name is appended with no separator, so project "A1" gives the file videoA1
        // in the files dir.
        return new File(context.getFilesDir(), "video" + projectName);
    }

    public static File getProcessingTempDir(Context context) {
        File dir = new File(context.getFilesDir(), "ProcessingTemp");
        dir.mkdir();
        return dir;
    }

    public static File getPublicMoviesDir() {
        File publicMoviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        publicMoviesDir.mkdirs();
        return publicMoviesDir;
    }

    public static File getRecordedMoviePath(Context context) {
        File filesRoot = getExternalFilesRoot(context);
        return filesRoot != null ? new File(filesRoot, "recordedMovie.mp4") : null;
    }

    public static File getCustomMoviesDir(Context context) {
        // The relative path comes from getDefaultOutputPath and is resolved against the external
        // storage root; mkdirs creates any missing parents.
        File customMoviesDir = new File(Environment.getExternalStorageDirectory(), ((VideoLibraryApp) context.getApplicationContext()).getDefaultOutputPath());
        customMoviesDir.mkdirs();
        return customMoviesDir;
    }

    public static File getThumbFile(Context context, String projectName) {
        File dir = getThumbsDir(context);
        // Returns null whenever the thumbs dir is unavailable; otherwise the file is named exactly
        // projectName inside Thumbs.
        return dir != null ? new File(dir, projectName) : null;
    }

    public static File getThumbsDir(Context context) {
        File filesRoot = FilePaths.getExternalFilesRoot(context);
        if (filesRoot == null) {
            return null;
        }
        File thumbsDir = new File(filesRoot, "Thumbs");
        thumbsDir.mkdirs();
        return thumbsDir;
    }

}
