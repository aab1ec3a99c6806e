/*
 * Copies a video chosen by URI into a cache file, reads its duration, frame rate, size and
 * rotation, and passes a CopyResult to an attached TaskCallback. doInBackground runs three steps
 * in order: an optional install of an on-demand module, then prepareVideo, then an optional wait
 * set by setWaitMillis. prepareVideo stores its result in a field. A callback attached before the
 * task ends receives it from onPostExecute or onCancelled, and a callback attached later receives
 * it through attachListener. Metadata is taken first from a VideoUtils probe of an audio-free
 * copy. MediaMetadataRetriever then fills in a missing duration or size.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.key.CopyResult;
import com.mobile.bizo.key.CopyTaskController;
import com.mobile.bizo.key.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.acra.ACRA;

public class CopyVideoTask extends AsyncTask<Void, Void, Void> implements CopyTaskController {
    protected TaskCallback callback;

    protected CopyResult result;

    protected Activity activity;

    protected File cacheFile;

    protected Uri uri;

    protected String name;

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, computed with long literals. A source whose path is
     * unknown has length 0, so it always passes this limit and a copy is attempted.
     */
    public static final long MAX_FILE_SIZE = 100l * 1024l * 1024l;

    /**
     * cacheFile is where the copy is written. A null uri gives a result with no file and zero
     * duration, which prepareVideo marks as failed.
     */
    public CopyVideoTask(Activity activity, String name, Uri uri, File cacheFile) {
        this.activity = activity;
        this.name = name;
        this.uri = uri;
        this.cacheFile = cacheFile;
    }

    @Override
    public void cancelTask(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }
    @Override
    public void attachListener(TaskCallback callback) {
        this.callback = callback;
        if(callback != null) {
            callback.onProgress(name, 0);
            if(result != null && result.isFinished()) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Reads through the content resolver first. Any exception while opening falls back to reading
     * file directly, or becomes an IOException with the cause when file is null. Data is copied in
     * 10,240-byte chunks.
     */
    protected void copyVideo(Uri contentUri, File file, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] data = new byte[10240];
            try {
               inputStream = activity.getContentResolver().openInputStream(contentUri);
            } catch(Exception e) {
                if(file != null) {
                    inputStream = new FileInputStream(file);
                } else {
                    throw new IOException("Opening failed when copying video", e);
                }
            }
            outputStream = new FileOutputStream(destinationFile);
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, length);
            }
        } finally {
            // Close failures are swallowed, so they never replace an exception thrown by the copy
            // itself.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Kept as a separate method so a subclass can return its own VideoInfo type.
     */
    protected VideoInfo createVideoInfo(File file, String name, int duration, Float fps, Point resolution, int rotation) {
        return new VideoInfo(file, name, duration, fps, resolution, rotation);
    }

    /**
     * waitForProgress reads this on every step, so a value set during the wait still applies. For
     * example, 250 ms gives steps at 0, 100 and 200, which means three sleeps totalling 300 ms.
     */
    protected AtomicLong waitMillis = new AtomicLong(0L);
    /**
     * Holds the latest state for each install session id. The SplitInstall listener writes it and
     * the polling loop in installFfmpegModule reads it. Updates that arrive before the session id
     * is known are kept here until the loop looks them up.
     */
    protected Map<Integer, SplitInstallSessionState> sessionStates =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Both stay null until the startInstall task reports success or failure. The polling loop
     * checks installError first on each pass.
     */
    protected Integer moduleSessionId;
    protected Exception installError;

    protected void waitForProgress() {
        // Sleeps in 100 ms steps until the requested wait time has passed
        for (long i = 0; i < waitMillis.get(); i += 100L) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Install runs first, so it has finished or timed out before prepareVideo calls VideoUtils.
     */
    @Override
    protected Void doInBackground(Void... params) {
        installFfmpegModule();
        prepareVideo();
        waitForProgress();
        return null;
    }

    /**
     * The path resolved from the uri lets resolveVideoFile check the file size and gives it a
     * fallback file. The same path becomes the title of the VideoInfo.
     */
    protected void prepareVideo() {
        String videoPath = null;
        if (uri != null) {
            videoPath = FileUtils.getPathFromUri(activity, uri);
        }

        File preparedVideo = null;

        if (uri != null) {
            preparedVideo = resolveVideoFile(uri, videoPath, cacheFile);
        }

        VideoInfo info = readVideoInfo(preparedVideo, videoPath);
        int duration = info.durationMs;
        int height = info.height;
        int width = info.width;

        // The video counts as usable only if a file exists and duration, width and height are all
        // positive.
        boolean videoOk = true;
        if (preparedVideo == null) {
            videoOk = false;
        } else if (duration <= 0 || width <= 0 || height <= 0) {
            videoOk = false;
        }

        // The first flag is always true. On failure the result still carries the VideoInfo,
        // holding zeros.
        result = new CopyResult(true, videoOk, videoOk ? null : "error");

        result.setResult(info);
    }

    /**
     * Each failed VideoUtils step, whether the audio-free copy, the probe or missing probe data,
     * leaves duration 0, fps null, size null and rotation 0. The retriever can then fill in
     * duration and size, but not fps or rotation.
     */
    protected VideoInfo readVideoInfo(File preparedVideo, String fileName) {
        int duration;
        Float fps;
        Point size;
        int rotation;
        if (preparedVideo != null) {
            // The temporary output goes to a fixed name under the files root, so each run
            // overwrites the previous one.
            File tempTarget = new File(FilePaths.getFilesRoot(activity), "tempVideo.mp4");

            VideoUtils.ResultStatus conversionStatus = VideoUtils.copyVideoNoAudio(
                    activity, preparedVideo.getAbsolutePath(), tempTarget.getAbsolutePath(), null).getResult();
            if (conversionStatus == VideoUtils.ResultStatus.SUCCESS) {
                VideoUtils.CommandResult probeResult = VideoUtils.probeVideoInfo(activity, tempTarget.getAbsolutePath());

                if (probeResult.getResult() == VideoUtils.ResultStatus.SUCCESS) {
                    VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) probeResult.getData();
                    if (info != null && info.resolution != null) {
                        size = info.resolution;
                        rotation = info.rotation;
                        // Converts seconds to milliseconds: 12.5 s becomes 12,500. A missing
                        // duration becomes 0, so the retriever fills it in below.
                        duration = info.duration != null ? (int) (info.duration * 1000.0F) : 0;
                        fps = info.frameRate;
                    } else {
                        duration = 0;
                        fps = null;
                        size = null;
                        rotation = 0;
                    }
                } else {
                    duration = 0;
                    fps = null;
                    size = null;
                    rotation = 0;
                }
            } else {
                duration = 0;
                fps = null;
                size = null;
                rotation = 0;
            }
            // Runs on every branch of the probe, so the temporary copy never outlives this call.
            tempTarget.delete();

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            Bitmap bmFrame;
            try {
                metaRetriever.setDataSource(preparedVideo.getAbsolutePath());
                if (duration <= 0)
                    duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                // The frame is decoded only for its dimensions and is recycled straight away.
                if (size == null && (bmFrame = metaRetriever.getFrameAtTime()) != null) {
                    size = new Point(bmFrame.getWidth(), bmFrame.getHeight());
                    bmFrame.recycle();
                }
            } catch (Exception e) {
                Logger.debug("CopyVideoTask", "Exception while getting video info", e);
            } finally {
                try {
                    // Caught here because release is declared to throw IOException.
                    metaRetriever.release();
                } catch(IOException e) {}
            }
        } else {
            duration = 0;
            fps = null;
            size = null;
            rotation = 0;
        }

        return createVideoInfo(preparedVideo, fileName, duration, fps, size, rotation);
    }

    /**
     * Resets VideoUtils.disabled and re-checks the install before deciding. The module is
     * requested only when VideoUtils is not working, the CPU is x86 and a brand name exists. The
     * brand name is used as the module name.
     */
    protected void installFfmpegModule() {
        VideoUtils.disabled = false;
        VideoUtils.checkInstalled(activity);

        VideoUtils.CpuArch cpuArch = VideoUtils.detectCpuArch();

        VideoLibraryApp app = (VideoLibraryApp) activity.getApplication();
        String brandName = app.getBrandName();
        if(VideoUtils.isWorking(activity) || cpuArch != VideoUtils.CpuArch.X86 || TextUtils.isEmpty(brandName)) {
            // Skip installation if working or not x86 mode or brand empty
            return;
        }

        // Creates an instance of SplitInstallManager.
        SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(activity);

        // Creates a request to install a module.
        SplitInstallRequest request =
                SplitInstallRequest
                        .newBuilder()
                        .addModule(brandName)
                        .build();

        // Registers the listener.
        splitInstallManager.registerListener(new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state) {
                // Every update is stored, not only the one for this request. The loop picks out
                // its own session once moduleSessionId is set.
                sessionStates.put(state.sessionId(), state);
            }
        });

        splitInstallManager
                // Submits the request to install the module through the
                // asynchronous startInstall() task.
                .startInstall(request)
                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer sessionId) {
                        moduleSessionId = sessionId;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        installError = exception;
                    }
                });

        // Load synchronously for 60s limited by trials 60 times with each trial being 1s long
        for(int i = 60; i > 0; --i) {
            if(installError != null) {
                ACRA.getErrorReporter().handleSilentException(installError);
                return;
            }

            if(moduleSessionId != null) {
                SplitInstallSessionState state = sessionStates.get(moduleSessionId);
                if(state != null) {
                    int status = state.status();
                    // Other statuses, such as downloading or pending, keep the loop polling. If
                    // none of the stop conditions is met within 60 passes, the method returns
                    // without reporting anything.
                    if(status == SplitInstallSessionStatus.INSTALLED) {
                        return;
                    } else if(status == SplitInstallSessionStatus.CANCELED ||
                            status == SplitInstallSessionStatus.FAILED ||
                            status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
                        ACRA.getErrorReporter().handleSilentException
                        (new RuntimeException("Installing ffmpegx86 module has failed with status " + status));
                        return;
                    }
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Returns cacheFile after a successful copy. If the copy fails, returns the original file from
     * the path, or null when there is no path. Files over the limit are not copied and are
     * returned as they are: 150 MB is 157,286,400 bytes, which is above 104,857,600.
     */
    protected File resolveVideoFile(Uri contentUri, String videoPath, File cacheFile) {
        File file = null;
        if(videoPath != null) {
            file = new File(videoPath);
        }

        long movieSize = 0;
        if(file != null) {
            movieSize = file.length();
        }

        if(movieSize <= MAX_FILE_SIZE) {
            try {
                copyVideo(contentUri, file, cacheFile);
                file = cacheFile;
            } catch (IOException e) {
                // Removes a partial or empty copy, so a failed copy leaves nothing in the cache.
                cacheFile.delete();
            }
        }
        return file;
    }

    /**
     * Delivers the result once, then drops result, callback and activity. With no callback nothing
     * is cleared, so attachListener can deliver it later.
     */
    protected void releaseCallback() {
        if(callback != null) {
            callback.onResult(result);
            result = null;
            callback = null;
            activity = null;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        releaseCallback();
        super.onPostExecute(aVoid);
    }

    public void setWaitMillis(Long millis) {
        // A null argument throws NullPointerException when it is unboxed.
        waitMillis.set(millis);
    }

    @Override
    protected void onCancelled() {
        // After a cancel, onPostExecute does not run, so delivery happens here. The result is null
        // if the cancel came before prepareVideo set it.
        releaseCallback();
        super.onCancelled();
    }

    @Override
    public void start() {
        // AsyncTask allows execute only once per instance, so a second call to start throws
        // IllegalStateException.
        execute(new Void[]{null});
    }

    /**
     * A null frame rate is stored as 0 and a null resolution as 0x0. prepareVideo treats zero
     * width or height as a failed video.
     */
    public static class VideoInfo implements Serializable {
        public final File file;
        public final String title;
        public final int durationMs;
        public final float frameRate;
        public final int width;
        public final int height;
        public final int rotation;

        public VideoInfo(File file, String title, int durationMs, Float frameRate, Point resolution, int rotation) {
            this.file = file;
            this.title = title;
            this.durationMs = durationMs;
            this.frameRate = frameRate != null ? frameRate : 0;
            this.width = resolution != null ? resolution.x : 0;
            this.height = resolution != null ? resolution.y : 0;
            this.rotation = rotation;
        }
    }
}
