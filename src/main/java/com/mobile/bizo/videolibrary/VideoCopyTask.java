/*
 * Copies a video file into the device gallery on a background thread and hands the outcome to a
 * TaskCallback. From Android Q it inserts the file through the MediaStore helper; earlier versions
 * copy into the app's custom movies folder and use a file URI. A frame thumbnail is then saved for
 * the entry. The result is stored in a field and delivered when the task finishes or is cancelled,
 * or later through attachListener if no listener was attached yet.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.key.CopyTaskController;
import com.mobile.bizo.key.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class VideoCopyTask extends AsyncTask<Void, Void, Void> implements CopyTaskController {
    protected Activity activity;
    protected String name;
    protected String sourcePath;
    protected TaskCallback listener;
    protected com.mobile.bizo.key.CopyResult result;

    public static class CopyResult implements Serializable {
        public final Uri uri;
        public final String path;

        public CopyResult(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
        }
    }

    public VideoCopyTask(Activity activity, String name, String sourcePath) {
        this.activity = activity;
        this.name = name;
        this.sourcePath = sourcePath;
    }

    /**
     * Writes into the default output path of VideoLibraryApp, so the application context must be
     * that class or the cast fails.
     */
    public static Uri saveToGallery(Context context, File input, String tempName, String mime)
            throws IOException, SecurityException {

        VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();

        return FileUtils.saveToMediaStore(context,
                input,
                app.getDefaultOutputPath(),
                tempName,
                mime);
    }


    @Override
    public void cancelTask(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
    }

    @Override
    public void attachListener(TaskCallback listener) {
        // Reports zero progress at once and, if a finished result is already stored, replays it so
        // a listener attached after completion still receives it.
        this.listener = listener;
        if (listener != null) {
            listener.onProgress(name, 0);

            if (result != null && result.isFinished()) {
                listener.onResult(result);
            }
        }
    }

    protected boolean saveThumbnail(Uri uri, String path) {
        // Swaps the extension for .jpg before asking for the thumb file: video_X.mp4 becomes
        // video_X.jpg, while a name without a dot gives no thumbnail.
        final int pos = path.lastIndexOf('.');
        if (pos < 0) return false;
        path = path.substring(0, pos) + ".jpg";
        File thumb = FilePaths.getThumbFile(activity, path);
        if (thumb == null) return false;

        try {
            EditorTask.saveFrameThumb(activity, uri, thumb);
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final File src = new File(sourcePath);
        final String tempName = "video_" + EditorTask.timestampNow() + ".mp4";
        final File out = new File(FilePaths.getCustomMoviesDir(activity), tempName);
        Uri uri = null;

        // On either branch a failure stores a failed result with the exception message and returns
        // before any thumbnail is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                uri = saveToGallery(activity, src, tempName, "video/mp4");

                final String path = FileUtils.getPathFromUri(activity, uri);
                if (!TextUtils.isEmpty(path)) {
                    final File outCopy = new File(path);
                }
            } catch (Exception e) {
                result = new com.mobile.bizo.key.CopyResult(true, false, e.getMessage());
                return null;
            }
        } else {
            try {
                FileUtils.copyFile(src, out);
                uri = Uri.fromFile(out);
            } catch (IOException e) {
                result = new com.mobile.bizo.key.CopyResult(true, false, e.getMessage());
                return null;
            }
        }

        // A thumbnail failure is ignored and the copy still counts as successful; the thumbnail is
        // named from tempName, not the source path.
        saveThumbnail(uri, tempName);

        result = new com.mobile.bizo.key.CopyResult(true, true, null);
        // The payload pairs the new gallery URI with the original source path.
        result.setResult(new CopyResult(uri, sourcePath));

        return null;
    }

    /**
     * With no listener, the result is kept for attachListener(). After delivery, all references are
     * cleared, so a second call does nothing.
     */
    protected void notifyResult() {
        if (listener != null) {
            listener.onResult(result);
            result = null;
            listener = null;
            activity = null;
        }
    }

    @Override
    protected void onPostExecute(Void r) {
        notifyResult();

        super.onPostExecute(r);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task still delivers the stored result, which is null if cancellation came
        // before doInBackground set it.
        notifyResult();

        super.onCancelled();
    }

    @Override
    public void start() {
        execute(new Void[]{null});
    }
}
