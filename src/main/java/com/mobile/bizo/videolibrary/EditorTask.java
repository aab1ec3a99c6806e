/*
 * Edits the selected time range of a video into a new video file and a thumbnail, running FFmpeg
 * work on an AsyncTask background thread. doInBackground checks that FFmpeg is installed, fits the
 * output resolution and weights the progress stages. encodeAndConcat then splits the range among
 * worker threads, and each worker dumps frame batches and encodes every batch to a part file.
 * Meanwhile the calling thread extracts and mixes audio and can render an extra movie. After the
 * joins, a failed multithreaded run is retried once in a single thread, and the part files are
 * concatenated with the audio into the output. Workers share status, failure (the first error
 * wins), and progress maps that feed overallProgress, which a watchdog thread polls. onPostExecute
 * then calls the listener, sends analytics and sets VideoUtils.disabled back to false.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.CustomDataLogger;
import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.StatsLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task that processes the selected part of a video with FFmpeg (frames extraction, encoding of video parts in
 * several threads, audio extraction and mixing, concatenation). As a result of successful processing, a file with
 * the edited video and a thumb image for it are created. After processing has been finished, the listener
 * (onSuccess or onFailure method) is called.
 */
public class EditorTask extends AsyncTask<Void, Integer, Void> {
    protected static final int MIN_THREADS = 1;
    protected static final String PREFERENCES_NAME = "processingPreferences";
    /**
     * Preferences key for a counter that persists across runs and counts the runs that hit FFmpeg
     * exit code 9. chooseThreadCount caps threads at 2 once it is positive, and onPostExecute
     * skips reporting the very first occurrence.
     */
    protected static final String EXIT_CODE_9_KEY = "ffmpegExitCode9Occurrences";
    protected static final int EXIT_CODE_9 = 9;
    protected static final int FFMPEG_RETRY_CODE = 234;

    /**
     * Both limits are handed to stats.setLimits in the constructor.
     */
    protected static final int STAT_TIMEOUT_MS = 3500;
    protected static final int STAT_SAMPLE_MS = 500;

    /**
     * FRAME_RATE is the encode rate returned by frameRate() and feeds the space estimate;
     * FRAME_RATE_MAX is the rate frames are dumped at in createDumper.
     */
    public static final float FRAME_RATE = 25.0f;
    public static final float FRAME_RATE_MAX = 25.0f;
    /**
     * Part index first, batch index second, e.g. part 1 batch 3 gives video_1_3.mp4. partPath and
     * writeListEntries both use it, so the list order follows part then batch.
     */
    protected static final String VIDEO_NAME_FORMAT = "video_%d_%d.mp4";
    /**
     * Prefix shared by the output video name and its thumbnail name, so both carry the same
     * timestamp.
     */
    public static final String FILE_PREFIX = "video_";

    /**
     * Times in milliseconds; doInBackground divides start and end by durationMs to get clamped
     * fractions of the movie.
     */
    protected final int startMs;
    protected final int endMs;
    protected final int durationMs;
    protected final Activity activity;
    protected File inputFile;
    protected final Point inputSize;
    protected final int rotation;
    /**
     * Length in seconds of the selected range, set in doInBackground before audio work starts; the
     * music track is extracted and looped to this length.
     */
    protected float selectedDuration;
    protected boolean hdMode;
    protected VideoUtils.VideoFilter filterType;
    protected boolean hasAudio;
    /**
     * User-chosen music file; mixAudio turns it into musicFile once and reuses it on the second,
     * forced mix call.
     */
    protected File externalMusic;
    /**
     * Non-null also tells concatVideo that the audio passed to the concat contains music.
     */
    protected File musicFile;
    protected boolean watermarkEnabled;

    protected final StatsLogger stats;

    /**
     * Planned output location; the concat fallbacks can replace it with a public-movies file, a
     * MediaStore path or the private file.
     */
    protected File outputFile;
    protected Uri outputUri;
    /**
     * True when the result stays in app-private storage; finishOutput then skips the thumbnail and
     * the media scan.
     */
    protected boolean savedToPrivate;
    protected File partsDir;
    protected ProgressBar progressBar;
    protected ProcessingListener listener;

    // Fields for processing stages
    protected final int progressMax = 1000;
    /**
     * Share of the bar weighted by videoStage; computeStageWeights spreads the remaining 95% over
     * the measured stages.
     */
    protected float progressOffset = 0.05f;


    /**
     * Bar fractions set by computeStageWeights; publishStageProgress multiplies each by its stage
     * completion in the range 0 to 1.
     */
    protected float decodeProgress;
    protected float encodeProgress;
    protected float extraMovieProgress;
    protected float audioProgress;


    /**
     * Set only when the forced mixAudio call throws; reported in onPostExecute only if processing
     * otherwise succeeded.
     */
    protected Exception audioException;
    /**
     * errorLock serializes writes to failure; flagLock keeps the exit code 9 check and preference
     * increment together so concurrent workers count one hit per run.
     */
    protected final Object errorLock = new Object();
    protected final Object flagLock = new Object();
    protected Throwable failure;
    protected VideoUtils.Overlay watermarkInfo;
    /**
     * Starts as SUCCESS and any failing stage overwrites it; encodeAndConcat checks it after
     * joining workers to decide on the fallback, the second mix and the concat.
     */
    protected ProcessingStatus status = ProcessingStatus.SUCCESS;
    protected boolean cancelled;

    /**
     * Ends the watchdog loop; set on the early return when FFmpeg is missing and at the normal end
     * of doInBackground.
     */
    protected boolean finished = false;

    /**
     * Set from FFmpeg logs or a dumper space exception; onPostExecute then suppresses the
     * exception report and logs a nospaceleft event.
     */
    protected boolean noSpace = false;


    // Flag indicating that FFmpeg exit code 9 was encountered during processing
    protected boolean exitCode9Hit = false;

    /**
     * Started with this process's pid at the start of doInBackground and cancelled in its finally
     * block.
     */
    protected EditorCleanAlarmHandler monitor;

    /**
     * Set by the watchdog only; processing keeps running, and callers can read it through
     * isHanged.
     */
    protected boolean hanged;
    /**
     * Fraction 0 to 1 written by publishStageProgress from worker and main threads and read by the
     * watchdog to detect stalls.
     */
    protected float overallProgress = 0f;

    protected int threadCount = 1;
    /**
     * After the single-thread fallback, prefixKey adds a prefix so the retry's stats do not
     * overwrite the first attempt's.
     */
    protected boolean singleThread = false;
    protected Thread[] workers;

    /**
     * Keeps the first attempt's thread count after the fallback sets threadCount to 1.
     */
    protected int lastThreadCount;

    /**
     * Cleared when any dumper finished without hardware decoding; onPostExecute reads it to log
     * whether hardware frame dumping succeeded.
     */
    protected AtomicBoolean hwDumpEnabled = new AtomicBoolean(true);

    /**
     * Cleared after the first hardware encode failure, so later batches and other workers go
     * straight to software encoding.
     */
    protected AtomicBoolean hwMakeEnabled = new AtomicBoolean(true);
    /**
     * Completion fractions 0 to 1 for audio, extra movie and video, weighted in
     * publishStageProgress by audioProgress, extraMovieProgress and progressOffset.
     */
    protected float audioStage;

    protected float extraMovieStage;

    protected float videoStage;

    protected File thumbFile;

    /**
     * Number of batch files each part wrote, stored only when the part's batch loop ends normally;
     * writeListEntries reads it to list every part file.
     */
    protected final Map<Integer, Integer> batchCounts = Collections.synchronizedMap(new HashMap<Integer, Integer>());

    /**
     * Per-part encode progress accumulated across that part's batches; synchronized because
     * workers write it while averageOf iterates it.
     */
    protected final Map<Integer, Float> makeVideoProgress = Collections
            .synchronizedMap(new HashMap<Integer, Float>());

    /**
     * Per-part frame dumping progress as time over duration, written from each dumper's progress
     * listener.
     */
    protected final Map<Integer, Float> frameProgress = Collections
            .synchronizedMap(new HashMap<Integer, Float>());

    /**
     * Last time reported while extracting music; prepareMusic treats it as the length of the
     * extracted track.
     */
    protected float musicProgressSec;

    protected Point resolution;

    /**
     * Only SUCCESS leads to onSuccess; every other value leads to onFailure and possibly an error
     * report.
     */
    protected enum ProcessingStatus {
        SUCCESS,
        NOT_ENOUGH_MEMORY,
        FFMPEG_ERROR,
        SOX_ERROR,
        UNKNOWN_ERROR,
        CODER_ERROR
    }

    /**
     * Called from onPostExecute, so on the UI thread; the payload comes from getSuccessPayload or
     * getFailurePayload, both null here.
     */
    public interface ProcessingListener {
        void onSuccess(Uri uri, boolean savedToPrivate, File thumbFile, Object payload);

        void onFailure(Object payload);
    }

    /**
     * Defaults to SD size, no filter, audio kept and no extra music.
     */
    public EditorTask(Activity activity, File inputFile, int startMs, int endMs, int durationMs, Point inputSize, int rotation) {
        this(activity, inputFile, startMs, endMs, durationMs, inputSize, rotation, false, VideoUtils.VideoFilter.NONE, true, null);
    }

    /**
     * The activity's application must be a VideoLibraryApp because createStats casts it.
     */
    public EditorTask(Activity activity, File inputFile, int startMs, int endMs, int durationMs, Point inputSize, int rotation, boolean hdMode, VideoUtils.VideoFilter filterType, boolean hasAudio, File externalMusic) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.durationMs = durationMs;
        this.activity = activity;
        this.inputFile = inputFile;
        this.inputSize = inputSize;
        this.rotation = rotation;
        this.hdMode = hdMode;
        this.filterType = filterType;
        this.hasAudio = hasAudio;
        this.externalMusic = externalMusic;
        stats = createStats();
        stats.setLimits(STAT_TIMEOUT_MS, STAT_SAMPLE_MS);
        logState("constructor called");
    }

    /**
     * Chooses the logger type by an app-level flag; both use the same key prefix.
     */
    protected StatsLogger createStats() {
        if (((VideoLibraryApp) activity.getApplication()).isCustomDataLoggingEnabled()) {
            return new CustomDataLogger("\nCUSTOMDATA_");
        } else {
            return new StatsLogger("\nCUSTOMDATA_");
        }
    }

    /**
     * Depth-first, so each directory is emptied before its own delete; delete results are not
     * checked.
     */
    protected static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    /**
     * Removes the whole processing temp directory, including frames, parts, WAV files and the
     * watermark; run at the start and end of doInBackground.
     */
    public static void clearTempFiles(Context context) {
        deleteRecursively(FilePaths.getProcessingTempDir(context));
    }

    /**
     * Recorded when a binary is present but VideoUtils.checkInstalled does not return SUCCESS.
     */
    protected static class FFmpegInstallException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public FFmpegInstallException() {
            super("FFmpeg installation failed");
        }
    }

    /**
     * Recorded when the install check fails and no binary is present at all.
     */
    protected static class FFmpegNotAvailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public FFmpegNotAvailableException() {
            super("FFmpeg not found");
        }
    }

    protected static class SoxException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SoxException(String msg) {
            super(msg);
        }

        public SoxException(Throwable wrapped) {
            super(wrapped);
        }
    }

    protected static class AudioException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AudioException(String msg) {
            super(msg);
        }

        public AudioException(Throwable wrapped) {
            super(wrapped);
        }
    }

    /**
     * Thrown by processPart when a batch encode fails, carrying FFmpeg's exit code.
     */
    protected static class MakeVideoException extends RuntimeException {
        private static final long serialVersionUID = 2L;
        public final int exitCode;

        public MakeVideoException(int exitCode) {
            super("ExitCode=" + exitCode);
            this.exitCode = exitCode;
        }
    }

    /**
     * Recorded by runConcat for a failed concat that is meant to count as a processing failure.
     */
    protected static class ConcatException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ConcatException(int exitCode) {
            super("ExitCode=" + exitCode);
        }
    }

    /**
     * Subclass of IOException, so the IOException catches around copyFile also handle it.
     */
    protected static class NoSpaceLeftException extends IOException {
        private static final long serialVersionUID = 1L;

        public NoSpaceLeftException(String msg) {
            super(msg);
        }

        public NoSpaceLeftException(Throwable wrapped) {
            super(wrapped);
        }
    }

    /**
     * Never thrown; the watchdog passes it to stats.reportException to record the stall.
     */
    protected static class ProcessingHangedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ProcessingHangedException(long time) {
            super("Processing has been hanging for " + String.valueOf(time) + " seconds");
        }
    }

    /**
     * Matches processes whose name equals the package name ignoring case, so secondary processes
     * named package:suffix are skipped; returns -1 when none matches or the list is null.
     */
    public static int findOwnPid(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        int ownPid = -1;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : processes) {
                if (procInfo.processName.equalsIgnoreCase(context.getPackageName())) {
                    ownPid = procInfo.pid;
                }
            }
        }

        return ownPid;
    }

    /**
     * Polls once a second and reports once when overallProgress has not changed for longer than
     * the configured hangSeconds (default 30). For example, progress stuck from second 10 is
     * reported at about second 41. The loop stops when processing finishes, the user cancels, it
     * reports, or the thread is interrupted.
     */
    protected void startHangWatchdog() {
        final double hangSeconds = ConfigUtil.getDouble(activity, "processing_hang_seconds", 30.0);

        Thread watchdogThread = new Thread(new Runnable() {
            private float lastProgress = -1f;
            private long lastChange = System.currentTimeMillis();
            private boolean reported = false;

            @Override
            public void run() {
                while (!finished && !isCancelledByUser() && !reported) {
                    float overall = overallProgress;

                    if (overall != lastProgress) {
                        lastProgress = overall;
                        lastChange = System.currentTimeMillis();
                    }

                    // Elapsed milliseconds divided as a float, so the comparison uses fractional
                    // seconds.
                    double secondsSinceLastChange = (System.currentTimeMillis() - lastChange) / 1000.f;

                    if (secondsSinceLastChange > hangSeconds && !reported) {
                        reported = true;
                        hanged = true;
                        logEvent("processing", "hanged");
                        stats.putString("hanged", "true");
                        stats.reportException(new ProcessingHangedException(Math.round(hangSeconds)));
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        });

        watchdogThread.start();
    }

    /**
     * Takes the width and height from a decoded frame, not from stored metadata.
     */
    private static Point readVideoSize(Context c, String fileName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fileName);

        Bitmap bitmap = retriever.getFrameAtTime();
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        bitmap.recycle();

        try {
            retriever.release();
        } catch (IOException ignore) {
        }

        return new Point(w, h);
    }

    protected SharedPreferences getPreferences() {
        return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected int getExitCode9Count() {
        SharedPreferences prefs = getPreferences();
        return prefs.getInt(EXIT_CODE_9_KEY, 0);
    }

    /**
     * Read-then-write increment; commit is synchronous and its boolean result is returned.
     */
    protected boolean incrementExitCode9Count() {
        int current = getExitCode9Count();

        return getPreferences().edit().putInt(EXIT_CODE_9_KEY, current + 1)
                .commit();
    }

    /**
     * Gates the failure report in onPostExecute; always true in this class.
     */
    protected boolean isErrorReportable() {
        return true;
    }

    public boolean isExitCode9Hit() {
        return exitCode9Hit;
    }

    /**
     * Both configured values must be positive; if either is missing or not positive, the 960x540
     * default is used.
     */
    protected Point sdSize() {
        Long w = ConfigUtil.getLong(activity, "processing_sd_width", null);
        Long h = ConfigUtil.getLong(activity, "processing_sd_height", null);

        if (w != null && w > 0 && h != null && h > 0) {
            return new Point(w.intValue(), h.intValue());
        } else {
            return new Point(960, 540);
        }
    }

    /**
     * Same rule as sdSize, with a 1280x720 default.
     */
    protected Point hdSize() {
        Long w = ConfigUtil.getLong(activity, "processing_hd_width", null);
        Long h = ConfigUtil.getLong(activity, "processing_hd_height", null);

        if (w != null && w > 0 && h != null && h > 0) {
            return new Point(w.intValue(), h.intValue());
        } else {
            return new Point(1280, 720);
        }
    }

    /**
     * Sample rate in Hz for extracted audio and music, configurable separately for HD and SD.
     */
    protected int audioSampleRate() {
        if (hdMode) {
            Long freq = ConfigUtil.getLong(activity, "processing_hd_audio_frequency", null);

            return (freq != null && freq > 0) ? freq.intValue() : 22050;
        } else {
            Long freq = ConfigUtil.getLong(activity, "processing_sd_audio_frequency", null);

            return (freq != null && freq > 0) ? freq.intValue() : 16000;
        }
    }

    /**
     * Bitrate in kbps for encoding parts and the extra movie, also used by estimateSpaceNeeded.
     */
    protected int videoBitrate() {
        if (hdMode) {
            Long bitrate = ConfigUtil.getLong(activity, "processing_hd_bitrate_kbps", null);

            return (bitrate != null && bitrate > 0) ? bitrate.intValue() : 4000;
        } else {
            Long bitrate = ConfigUtil.getLong(activity, "processing_sd_bitrate_kbps", null);

            return (bitrate != null && bitrate > 0) ? bitrate.intValue() : 2500;
        }
    }

    /**
     * The scale is the smaller of the long-side and short-side ratios, so portrait and landscape
     * inputs fit the same limit, and the input is only ever shrunk. For example, 1080x1920 against
     * 960x540 gives 0.5 for both ratios and becomes 540x960; with hardware encoding, 540 rounds
     * down to 528. A 640x360 input gives 1.5 and stays unchanged.
     */
    protected Point fitResolution(Point inputSize, Point limit) {
        Point maxSize = new Point(limit);

        Point size = new Point(inputSize);

        float longSideFraction = Math.max(maxSize.x, maxSize.y) / (float) Math.max(size.x, size.y);
        float shortSideFraction = Math.min(maxSize.x, maxSize.y) / (float) Math.min(size.x, size.y);

        float fraction = Math.min(longSideFraction, shortSideFraction);

        if (fraction < 1) {
            size.set((int) (size.x * fraction), (int) (size.y * fraction));
        }

        if (isHwEncodeEnabled()) {
            // Hardware encoders get dimensions as multiples of 16, floored, and never below 16.
            size.x = 16 * Math.max(1, size.x / 16);
            size.y = 16 * Math.max(1, size.y / 16);
        }

        return size;
    }

    /**
     * Local time with dots instead of colons, so it can be used in file names.
     */
    public static String timestampNow() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);

        String dateTime = sdf.format(now);

        return dateTime.replace(':', '.');
    }

    /**
     * Called again on the single-thread fallback, which gives the output and thumbnail fresh
     * timestamped names; the thumbnail is null when no thumbs directory is available.
     */
    protected void prepareOutputFiles() {
        // outputVideo
        String timestamp = timestampNow();
        outputFile = new File(FilePaths.getCustomMoviesDir(activity), FILE_PREFIX + timestamp + fileExtension());

        // thumbFile (video thumbnail)
        File thumbsDir = FilePaths.getThumbsDir(activity);
        thumbFile = (thumbsDir != null) ? new File(thumbsDir, FILE_PREFIX + timestamp + ".jpg") : null;
    }

    /**
     * Fixed name in the temp directory, so each run overwrites the previous extraction.
     */
    protected File audioWavFile() {
        return new File(FilePaths.getProcessingTempDir(activity), "audio.wav");
    }

    /**
     * Creates the shared Movies directory if needed and records whether it exists and is writable,
     * to help diagnose concat failures.
     */
    private void ensurePublicMoviesDir() {
        File publicMoviesDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        if (publicMoviesDir != null) {
            publicMoviesDir.mkdirs();
            stats.putValue(prefixKey("publicMoviesDirectoryExists"), publicMoviesDir.exists());
            stats.putValue(prefixKey("publicMoviesDirectoryCanWrite"), publicMoviesDir.canWrite());
        }
    }

    /**
     * Returns whether the message was written; only PromoBaseActivity hosts have the debug log.
     */
    protected boolean logState(String when) {
        if (activity instanceof PromoBaseActivity) {
            PromoBaseActivity act = (PromoBaseActivity) activity;
            act.getDebugLog().log(getTag() + ": " + when);
            return true;
        } else {
            return false;
        }
    }

    protected String getTag() {
        return "EditorTask";
    }

    /**
     * For example, threadsNum becomes singleThread_threadsNum during the single-thread retry.
     */
    protected String prefixKey(String key) {
        return (singleThread ? "singleThread_" : "") + key;
    }

    protected String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    protected void logEvent(String category, String event) {
        ((AppLibraryApp) activity.getApplication()).logAnalyticsEvent(category + "_" + event);
    }

    /**
     * Logs only values in now that are missing from before. Whitespace runs become underscores and
     * other non-alphanumeric characters are dropped, e.g. h264 (High) becomes h264_High.
     */
    protected void logNewValues(String category, Set<String> before, Set<String> now) {
        Set<String> newElements = new HashSet<String>(now);
        newElements.removeAll(before);

        for (String element : newElements) {
            String logEntry = element.replaceAll("\\s+", "_");
            logEntry = logEntry.replaceAll("[^A-Za-z0-9_]", "");
            logEvent(category, logEntry);
        }
    }

    @SuppressLint("ResourceType")
    protected boolean writeDefaultThumb(File thumbOut) {
        byte[] buffer = new byte[10240];
        InputStream in = null;
        OutputStream out = null;

        try {
            in = activity.getResources().openRawResource(R.drawable.default_thumb);
            out = new FileOutputStream(thumbOut);

            int read = -1;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return true;
        } catch (Exception e) {
            Log.e("EditorTask", "Exception while creating default thumb", e);
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Copies with one transferTo call; a short copy counts as a full disk. Any IOException whose
     * message contains no space left on device, in any case, is rethrown as NoSpaceLeftException;
     * the destination's parent directories are created first.
     */
    protected void copyFile(File srcFile, File dstFile) throws NoSpaceLeftException, IOException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(srcFile);
            dstFile.getParentFile().mkdirs();
            out = new FileOutputStream(dstFile);

            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            long sourceLength = inChannel.size();
            long copiedBytes = inChannel.transferTo(0, sourceLength, outChannel);

            if (sourceLength != copiedBytes) {
                throw new NoSpaceLeftException("File not copied properly: input size is " + sourceLength + " bytes, while output size is " + copiedBytes + " bytes.");
            }
        } catch (IOException ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : "";
            message = message.toLowerCase(Locale.US);
            if (message.contains("no space left on device")) {
                throw new NoSpaceLeftException(ex);
            }

            throw ex;
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns an already converted extra movie for this size and rotation, or null; null makes
     * encodeAndConcat render it and adds 2 s of weight to the progress.
     */
    protected File convertExtraMovie(Point size, int rotation) {
        return ExtraMovieMaker.getConvertedMovie(activity, size, rotation);
    }

    /**
     * Always false in this class, so the extra-movie branches stay inactive.
     */
    protected boolean hasExtraMovie() {
        return false;
    }

    public static Boolean saveThumbFromFile(Context c, File f, File thumbOut) throws Throwable {
        return saveFrameThumb(c, Uri.fromFile(f), thumbOut);
    }

    /**
     * Grabs a frame at the retriever's default time and writes it as a JPEG at quality 90; returns
     * the compress result, and the retriever and stream are closed even if a step throws.
     */
    public static Boolean saveFrameThumb(Context c, Uri uri, File thumbOut) throws Throwable {
        Boolean ret = null;

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(thumbOut);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(c, uri);

                Bitmap bitmap = retriever.getFrameAtTime();

                if (!thumbOut.exists()) {
                    thumbOut.createNewFile();
                }

                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                bitmap.recycle();
            } finally {
                retriever.release();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }

        return ret;
    }

    public void setListener(ProcessingListener l) {
        this.listener = l;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public boolean isCancelledByUser() {
        return cancelled;
    }

    /**
     * Marks the task cancelled and kills the running FFmpeg processes on a new thread so the
     * caller does not block; holding the runningPids lock keeps the set unchanged while it is
     * killed.
     */
    public void cancelProcessing() {
        // VideoUtils is disabled before the kill, so processes started during the kill are
        // covered by the flag.
        cancelled = true;
        VideoUtils.disabled = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Integer> pids = VideoUtils.runningPids;
                synchronized (pids) {
                    EditorCleanService.killProcesses(activity, pids);
                    VideoUtils.killRunningProcesses(activity);
                }
            }
        }).start();
    }

    /**
     * Records the output directory's state for diagnostics, then picks the scoped-storage path on
     * Android Q and later and the direct-file path before that.
     */
    protected boolean concatOutput(File listFile, File audioFile, int rotation) {
        stats.putValue(prefixKey("concatOutputParentExists"), outputFile.getParentFile().exists());
        stats.putValue(prefixKey("concatOutputParentCanWrite"), outputFile.getParentFile().canWrite());
        stats.putString(
                prefixKey("concatExternalStorageState"),
                Environment.getExternalStorageState());

        ensurePublicMoviesDir();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return concatScoped(listFile, audioFile, rotation);
        } else {
            return concatLegacy(listFile, audioFile, rotation);
        }
    }

    /**
     * Tries, in order, a direct concat to outputFile; then a concat into a private file copied to
     * outputFile; then a copy under an app-name prefix in the public Movies directory; and finally
     * leaving the private file readable. Only the private concat records a failure, so a failed
     * first attempt leaves status untouched.
     */
    protected boolean concatLegacy(File listFile, File audioFile, int rotation) {
        VideoUtils.CommandResult result = runConcat(
                listFile, audioFile, outputFile, rotation, "concatInfo", false);

        if (result.getResult() == VideoUtils.ResultStatus.SUCCESS) {
            outputUri = Uri.fromFile(outputFile);
            return true;
        }

        // Removes a leftover private file from an earlier run before FFmpeg writes to it.
        File internalOut = FilePaths.getVideoFile(activity, fileExtension());
        internalOut.delete();

        result = runConcat(listFile, audioFile, internalOut, rotation,
                "internalConcatInfo", true);

        if (result.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            internalOut.delete();
            return false;
        }

        boolean success;

        try {
            copyFile(internalOut, outputFile);
            internalOut.delete();
            success = true;
        } catch (IOException e) {
            Log.e("internalConcat", "Copying to gallery has failed", e);
            outputFile.delete();

            // Fresh names for both the video and its thumbnail, so they stay paired in the new
            // location.
            String timestamp = timestampNow();
            String prefix = ((VideoLibraryApp) activity.getApplication()).getAppName() + "_";

            outputFile = new File(FilePaths.getPublicMoviesDir(), prefix + timestamp + fileExtension());

            File thumbsDir = FilePaths.getThumbsDir(activity);
            thumbFile = (thumbsDir != null) ? new File(thumbsDir, prefix + timestamp + ".jpg") : null;

            try {
                copyFile(internalOut, outputFile);
                internalOut.delete();
                success = true;
            } catch (IOException e2) {
                Log.e("internalConcat", "Copying to public movies directory has failed", e2);
                outputFile.delete();

                // Returns false but leaves status at SUCCESS, so onPostExecute still reports
                // success, with savedToPrivate set.
                outputFile = internalOut;
                internalOut.setReadable(true, false);
                savedToPrivate = true;
                success = false;
            }
        }

        outputUri = Uri.fromFile(outputFile);
        return success;
    }

    /**
     * Always concatenates into private storage and then inserts the file into MediaStore under
     * outputFile's name. The file path is resolved from the returned Uri when possible; if saving
     * fails, the readable private file becomes the output.
     */
    protected boolean concatScoped(File listFile, File audioFile, int rotation) {
        File internalOut = FilePaths.getVideoFile(activity, fileExtension());
        internalOut.delete();

        VideoUtils.CommandResult result = runConcat(listFile, audioFile, internalOut, rotation, "internalConcatInfo", true);

        if (result.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            internalOut.delete();
            return false;
        }

        boolean success;

        Uri savedUri;
        try {
            savedUri = VideoCopyTask.saveToGallery(activity, internalOut, outputFile.getName(), videoMimeType()
            );
        } catch (Exception e) {
            Log.e("concatScoped", "save exception", e);
            savedUri = null;
        }

        if (savedUri != null) {
            internalOut.delete();

            String savedPath = FileUtils.getPathFromUri(activity, savedUri);
            if (!TextUtils.isEmpty(savedPath)) {
                outputFile = new File(savedPath);
            }

            outputUri = savedUri;
            success = true;
        } else {
            // Removes any file at the planned location before pointing outputFile at the private
            // copy.
            outputFile.delete();

            outputFile = internalOut;
            internalOut.setReadable(true, false);
            outputUri = Uri.fromFile(outputFile);
            savedToPrivate = true;
            success = false;
        }

        return success;
    }

    /**
     * The music flag tells the concat whether the audio file includes external music.
     */
    protected VideoUtils.CommandResult concatVideo(File list, File audio, File outputFile, int rotation) {
        return VideoUtils.concatInternal(activity, list, audio, rotation,
                musicFile != null, outputFile.getAbsolutePath(), null);
    }

    /**
     * Drops a leading dot, e.g. .mp4 becomes video/mp4.
     */
    protected String videoMimeType() {
        String ext = fileExtension();
        if (ext.startsWith(".")) ext = ext.substring(1);
        return "video/" + ext;
    }

    /**
     * Always false here, so every part failure is final.
     */
    protected boolean tryRecoverPart(Exception ex, int partNumber, float partStart, float partDuration, float startPerc, float endPerc, Point size, float movieDuration) {
        return false;
    }

    /**
     * Creates and starts the process monitor and the hang watchdog before any temp work; the
     * monitor is cancelled in the finally block on every path, including the early return.
     */
    @Override
    protected Void doInBackground(Void... dummy) {
        logState("doInBackground started");

        long processingStartTime = System.nanoTime();

        monitor = new EditorCleanAlarmHandler(activity.getApplicationContext(), findOwnPid(activity));
        monitor.start();

        startHangWatchdog();

        // Clears temp files before creating the parts directory, so frames or parts from an
        // earlier run cannot reach the concat list.
        clearTempFiles(activity);
        partsDir = createPartsDir();
        prepareOutputFiles();

        try {
            checkStorage();
            // Prepare input stats

            float startPerc = Math.min(1f, startMs / (float) durationMs);
            startPerc = Math.max(0f, startPerc);

            float endPerc = Math.min(1f, endMs / (float) durationMs);
            endPerc = Math.max(startPerc, endPerc);

            stats.putValue(prefixKey("startPerc"), startPerc);
            stats.putValue(prefixKey("endPerc"), endPerc);

            float movieDuration = durationMs / 1000.f;
            stats.putValue(prefixKey("movieDuration"), movieDuration);


            float movieSelectedPartDuration = (endPerc - startPerc) * movieDuration;
            selectedDuration = movieSelectedPartDuration;
            stats.putValue(prefixKey("selectedPartDuration"), selectedDuration);

            // Waits up to 30 s for a running FFmpeg download before checking the install.
            waitWhileFfmpegDownloading(30);
            VideoUtils.ResultStatus status = VideoUtils.checkInstalled(activity);
            stats.putValue(prefixKey("installInfo"), status);

            // Stops early with FFMPEG_ERROR; finished is set so the watchdog exits, and the
            // finally block still cancels the monitor.
            if (status != VideoUtils.ResultStatus.SUCCESS) {
                Log.e("install", "" + status);
                this.status = ProcessingStatus.FFMPEG_ERROR;
                if (VideoUtils.hasBinary(activity)) {
                    recordError(new FFmpegInstallException());
                } else {
                    recordError(new FFmpegNotAvailableException());
                }
                clearTempFiles(activity);
                finished = true;
                return null;
            }

            Point initRes = inputSize;


            // Limit chosen by mode, then fitted to the input without upscaling.
            Point maxResolution = hdMode ? hdSize() : sdSize();

            Point actualResolution = resolution = fitResolution(initRes, maxResolution);

            stats.putString(prefixKey("sourceResolution"), "width="
                    + initRes.x + ", height=" + initRes.y + ", rotation="
                    + rotation);
            stats.putString(prefixKey("outputResolution"), "width=" + actualResolution.x
                    + ", height=" + actualResolution.y);

            boolean extraMovieEnabled = hasExtraMovie();
            File extraMovie = null;
            if (extraMovieEnabled) {
                extraMovie = convertExtraMovie(resolution, rotation);
            }
            stats.putValue(prefixKey("getConvertedExtraMovie"), extraMovie);

            // True only when an extra movie is wanted and none was converted before, which adds
            // its weight to the progress.
            boolean needConvertExtraMovie = extraMovieEnabled && extraMovie == null;
            computeStageWeights(movieSelectedPartDuration, needConvertExtraMovie);

            encodeAndConcat(movieDuration, startPerc, endPerc,
                    movieSelectedPartDuration, actualResolution, rotation, extraMovie);

            // this.status is needed because the local status above holds the FFmpeg install
            // result.
            finishOutput(this.status);

            // Forces the bar to full once output handling is done.
            publishProgress(progressMax, progressMax);

        } catch (Throwable t) {
            stats.putString(prefixKey("doInBackgroundThrowable"),
                    stackTraceOf(t));
            // Refers to the field, because the local install status is out of scope in the catch
            // block.
            status = ProcessingStatus.UNKNOWN_ERROR;
            Log.e("EditorTask", "Exception caught in method doInBackground", t);
            recordError(t);
        } finally {
            monitor.cancel();
        }

        long processingEndTime = System.nanoTime();
        // Nanoseconds to milliseconds.
        long processingTime = (processingEndTime - processingStartTime) / 1000000;

        Log.i("EditorTask", "processing time=" + processingTime + " ms");

        // Output files live outside the temp directory, so clearing it removes only intermediates.
        clearTempFiles(activity);

        logState("doInBackground ended");
        finished = true;
        return null;
    }

    /**
     * Workers start first and run in parallel with audio extraction, mixing and extra-movie
     * rendering on this thread; the joins follow, then an optional single-thread retry, a forced
     * mix if needed, and finally the concat.
     */
    protected void encodeAndConcat(float movieDuration, float startPerc, float endPerc, float movieSelectedPartDuration, Point size, int rotation, File extraMovie) {
        stats.putString(prefixKey("filter"), filterType == null ? "null" : filterType.name());

        // Some devices report a zero duration, try to recover it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && movieSelectedPartDuration < 0.001f) {
            // For example, with the whole movie selected (0 to 1) but a zero selection length, the
            // selection becomes the full movie duration.
            if (startPerc == 0f && endPerc == 1f) {
                stats.putString(prefixKey("applyTransformation_durationBug0"),
                        "Setting movieSelectedPartDuration from " + movieSelectedPartDuration + " to movieDuration=" + movieDuration);
                movieSelectedPartDuration = movieDuration;
            }
            if (movieSelectedPartDuration < 0.001f) {
                stats.putString(prefixKey("applyTransformation_durationBug1"),
                        "movieDuration=" + movieDuration + ", startPerc=" + startPerc + ", endPerc=" + endPerc + ", movieSelectedPartDuration="
                        + movieSelectedPartDuration + ", durationMs=" + durationMs + ", startTimeMs=" + startMs + ", endTimeMs=" + endMs);
                // Next fallback uses the raw times, e.g. start 2000 and end 8000 ms give 6 s.
                movieSelectedPartDuration = (endMs - startMs) / 1000f;
            }
            if (movieDuration < 0.001f) {
                // Derives the full duration from the end time and its fraction, e.g. 8000 ms at
                // endPerc 0.8 gives 10 s.
                movieDuration = endMs / 1000f / endPerc;
            }
            if (movieSelectedPartDuration < 0.001f || movieDuration < 0.001f) {
                stats.putString(prefixKey("applyTransformation_durationBug2"), "movieSelectedPartDuration" + movieSelectedPartDuration + ", movieDuration=" + movieDuration);
                // Last resort: probes the file itself and takes its duration if the probe returns
                // a resolution and a duration.
                VideoUtils.CommandResult probeResult = VideoUtils.probeVideoInfo(activity, inputFile.getAbsolutePath());
                stats.putValue(prefixKey("applyTransformation_durationBug3"), probeResult);
                if (probeResult.getResult() == VideoUtils.ResultStatus.SUCCESS) {
                    VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) probeResult.getData();
                    if (info != null && info.resolution != null) {
                        Float duration = info.duration;
                        if (duration != null) {
                            movieDuration = duration;
                            movieSelectedPartDuration = (endPerc - startPerc) * info.duration;
                        }
                    }
                }
            }
        }

        boolean extraMovieEnabled = hasExtraMovie();
        // lastThreadCount keeps this count after the fallback sets threadCount to 1.
        lastThreadCount = threadCount = chooseThreadCount(movieSelectedPartDuration, extraMovieEnabled && extraMovie == null);
        stats.putValue(prefixKey("threadsNum"), threadCount);
        // Built before the workers start, because every batch encode reads watermarkInfo.
        workers = new Thread[threadCount];
        watermarkInfo = createWatermark(size, this.rotation);
        startPartThreads(startPerc, endPerc, size, movieDuration);

        long audioStartTime = System.nanoTime();
        // Audio starts at startPerc × movieDuration seconds and lasts the selection length; the
        // result is null when the video has no audio or extraction fails.
        File audio = extractAudio(inputFile.getAbsolutePath(), startPerc * movieDuration, movieSelectedPartDuration);
        // The unforced mix returns null when filtered audio is missing, so mixing is retried after
        // the video succeeds.
        File mixedAudio = mixAudio(audio, false);
        Log.e("time", "audioTime=" + (System.nanoTime() - audioStartTime) / 1000000L);

        File extraMovieFile;
        if (extraMovieEnabled) {
            long extraMovieStartTime = System.nanoTime();
            if (extraMovie == null) {
                extraMovieFile = renderExtraMovie(size, rotation);
                stats.putValue(prefixKey("convertExtraMovie"), extraMovieFile);
                extraMovieStage = 1f;
                publishStageProgress();
            } else {
                extraMovieFile = extraMovie;
            }
            Log.e("time", "extraMovieTime=" + (System.nanoTime() - extraMovieStartTime) / 1000000L);
        } else {
            extraMovieFile = extraMovie;
        }

        // Waits for all parts, and for the threads' own status and error updates, before checking
        // status.
        joinThreads();

        // Retry in a single thread when the multithreaded processing has failed
        if (status != ProcessingStatus.SUCCESS && threadCount > 1) {
            // Resets everything the failed attempt left behind, but not the audio or extra movie,
            // which are reused.
            singleThread = true;
            threadCount = 1;
            workers = new Thread[1];
            batchCounts.clear();
            makeVideoProgress.clear();
            frameProgress.clear();
            savedToPrivate = false;
            prepareOutputFiles();
            noSpace = false;
            exitCode9Hit = false;
            failure = null;
            status = ProcessingStatus.SUCCESS;
            stats.putString(prefixKey("singleThreadFallback"), "true");
            Log.i("EditorTask", "singleThreadFallback");
            watermarkInfo = createWatermark(size, this.rotation);
            startPartThreads(startPerc, endPerc, size, movieDuration);
            joinThreads();
        }

        // Forced mix, only after video success; an exception here is kept in audioException and
        // the video goes out without mixed audio.
        if (status == ProcessingStatus.SUCCESS && mixedAudio == null) {
            long secondMixStartTime = System.nanoTime();
            mixedAudio = mixAudio(audio, true);
            Log.e("time", "secondReverseTime=" + (System.nanoTime() - secondMixStartTime) / 1000000L);
        }

        if (status == ProcessingStatus.SUCCESS) {
            // The extra movie, when enabled, is listed after all parts, so it plays at the end.
            File listFile = writeConcatList(!extraMovieEnabled ? null : extraMovieFile);
            if (listFile != null) {
                long concatStartTime = System.nanoTime();
                concatOutput(listFile, mixedAudio, rotation);
                Log.e("time", "concatTime=" + (System.nanoTime() - concatStartTime) / 1000000L);
                // Part files and the list are deleted after the concat whatever its result.
                deleteRecursively(partsDir);
                listFile.delete();
            }
        }
    }

    /**
     * Weights are estimated seconds per stage, normalized to 95% of the bar. For example, a 10 s
     * selection with no extra movie gives decode 5.1, encode 8.4 and audio 1.5 (sum 15), so the
     * fractions are 0.323, 0.532 and 0.095.
     */
    protected void computeStageWeights(float movieSelectedPartDuration, boolean needConvertExtraMovie) {
        float extraMovieWeightSeconds = needConvertExtraMovie ? 2f : 0f;
        float videoDecodeWeightSeconds = 0.51f * movieSelectedPartDuration;
        float videoEncodeWeightSeconds = 0.84000003f * movieSelectedPartDuration;
        float audioWeightSeconds = movieSelectedPartDuration * 0.15f;

        float weightSum = extraMovieWeightSeconds + videoDecodeWeightSeconds + videoEncodeWeightSeconds + audioWeightSeconds;
        decodeProgress = videoDecodeWeightSeconds / weightSum * (1f - progressOffset);
        encodeProgress = videoEncodeWeightSeconds / weightSum * (1f - progressOffset);
        extraMovieProgress = extraMovieWeightSeconds / weightSum * (1f - progressOffset);
        audioProgress = audioWeightSeconds / weightSum * (1f - progressOffset);
    }

    /**
     * Interruptions are ignored, so the countdown continues; it returns early once the download
     * ends.
     */
    protected void waitWhileFfmpegDownloading(int seconds) {

        while (FfmpegDownloader.getInstance().isDownloading(activity) && seconds > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            seconds--;
        }
    }

    /**
     * Only logs free space; processing is not blocked here.
     */
    protected void checkStorage() {
        logFreeSpace();
    }

    /**
     * Case-sensitive match on FFmpeg's log text.
     */
    protected void checkNoSpace(String log) {
        if (log != null && log.contains("No space left on device")) {
            noSpace = true;
        }
    }

    /**
     * Any error, including a null outputFile parent, leaves the placeholder message in the stats.
     */
    protected void logFreeSpace() {
        String freeSpaceMsg = "info not available";

        try {
            freeSpaceMsg = String.valueOf(DeviceInfo.getAvailableStorage(outputFile.getParentFile()));
        } catch (Throwable t) {
        }

        stats.putString(prefixKey("spaceAvailableForOutput"),
                freeSpaceMsg);
    }

    /**
     * Deletes any leftover parts directory before recreating it empty.
     */
    protected File createPartsDir() {
        File pd = new File(FilePaths.getProcessingTempDir(activity),
                "videos");
        deleteRecursively(pd);
        pd.mkdirs();
        return pd;
    }

    protected void publishStageProgress() {
        // Averages divide by threadCount, not by the number of entries, so parts that have not
        // reported yet count as 0. For example, 3 threads with {0: 0.5, 1: 0.2} give 0.7 / 3 ≈
        // 0.233 for decoding.
        overallProgress = extraMovieProgress * extraMovieStage
                + decodeProgress * averageOf(frameProgress, threadCount)
                + encodeProgress * averageOf(makeVideoProgress, threadCount) + audioProgress
                * audioStage + progressOffset * videoStage;

        publishProgress((int) (overallProgress * progressMax), progressMax);
    }

    /**
     * An interrupted join is logged and the loop moves on to the next worker.
     */
    protected void joinThreads() {
        for (Thread t : workers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Log.e("EditorTask", "Thread interrupted", e);
            }
        }
    }

    /**
     * Only the first exit code 9 in a run sets the flag and bumps the persistent counter.
     */
    protected void handleExitCode(VideoUtils.CommandResult result) {
        if (result.exitCode == EXIT_CODE_9) {
            synchronized (flagLock) {
                if (!exitCode9Hit) {
                    exitCode9Hit = true;
                    incrementExitCode9Count();
                }
            }
        }
    }

    /**
     * The first error wins; later ones are dropped. The single-thread fallback resets failure to
     * null so the retry's first error is the one kept.
     */
    protected void recordError(Throwable t) {
        synchronized (errorLock) {
            if (failure == null) {
                failure = t;
            }
        }
    }

    /**
     * Written into partsDir; on an IO error, status becomes UNKNOWN_ERROR and null is returned, so
     * encodeAndConcat skips the concat.
     */
    protected File writeConcatList(File extraMovie) {
        File list = new File(partsDir, "list.txt");
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(list));
            writeListEntries(writer, extraMovie);
            writer.flush();
        } catch (IOException e) {
            Log.e("EditorTask", "making list file has failed", e);
            stats.putString(prefixKey("createVideosPartsListFile"),
                    stackTraceOf(e));
            status = ProcessingStatus.UNKNOWN_ERROR;
            return null;
        } finally {
            try {
                writer.close();
            } catch (Exception ignore) {
            }
        }
        return list;
    }

    /**
     * Part-major order with batches in sequence, which restores the original frame order across
     * threads.
     */
    protected void writeListEntries(BufferedWriter writer, File extraMovie) throws IOException {
        for (int part = 0; part < threadCount; part++) {
            for (int frame = 0; frame < batchCounts.get(part); frame++) {
                writer.write(concatLine(partPath(part, frame)));
            }
        }

        if (extraMovie != null) {
            writer.write(concatLine(extraMovie.getAbsolutePath()));
        }
    }

    /**
     * One entry per line in FFmpeg's concat list format.
     */
    protected String concatLine(String filePath) {
        return "file '" + filePath + "'\n";
    }

    /**
     * Logs and stores the result under statKey; failures change status and failure only when
     * reportFailure is true.
     */
    protected VideoUtils.CommandResult runConcat(File list, File audio, File target, int rotation, String statKey, boolean reportFailure) {
        VideoUtils.CommandResult result = concatVideo(list, audio, target, rotation);
        Log.i(statKey, "concatResult=" + result.getResult());
        stats.putValue(prefixKey(statKey), result);

        if (result.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            Log.e(statKey, "concat error, log=" + result.log);
            if (reportFailure) {
                status = ProcessingStatus.FFMPEG_ERROR;
                checkNoSpace(result.log);
                recordError(new ConcatException(result.exitCode));
            }
        }

        return result;
    }

    /**
     * Returns null when the video has no audio or extraction fails; a failure here is logged but
     * not recorded as a processing error.
     */
    protected File extractAudio(String inputPath, float startSec, float durationSec) {

        if (!hasAudio)
            return null;

        File wavFile = audioWavFile();
        VideoUtils.CommandResult extractAudioResult = extractAudioTo(inputPath, startSec, durationSec, wavFile);
        Log.i("extractAudio", "extractAudioResult=" + extractAudioResult.getResult());
        stats.putValue(prefixKey("extractAudio"), extractAudioResult);

        if (extractAudioResult.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            Log.e("extractAudio", "extractAudioError, log=" + extractAudioResult.log);
            return null;
        } else {
            completeAudioProgress();
            return wavFile;
        }
    }

    protected VideoUtils.CommandResult extractAudioTo(String inputPath, float startSec, float durationSec, File outputFile) {
        return VideoUtils.extractAudio(activity, inputPath, startSec, durationSec,
                outputFile.getAbsolutePath(), audioSampleRate(), audioProgressCallback(durationSec));
    }

    /**
     * The running total from the callbacks, divided by the selection length, becomes audioStage.
     */
    protected VideoUtils.LogListener audioProgressCallback(final float durationSec) {
        return VideoUtils.progressLogListener(new VideoUtils.ProgressListener() {

            private float current = 0;

            @Override
            public void onProgress(float time, float duration) {
                current = current + time - duration;
                audioStage = current / durationSec;
                publishStageProgress();
            }
        });
    }

    /**
     * Sets the audio stage to complete after a successful extraction.
     */
    protected void completeAudioProgress() {
        audioStage = 1f;
        publishStageProgress();
    }

    /**
     * Returns the input unchanged in this class; mixAudio treats a null or missing result as no
     * processed audio.
     */
    protected File filterAudio(File audio) throws SoxException, AudioException {
        return audio;
    }

    protected VideoUtils.CommandResult makeVideoBase(final int part, float inputPart, float partEnd, String framePath, Point size) {
        throw new NotImplementedException();
    }

    /**
     * At most two attempts. The first uses hardware when enabled and not yet disabled; a hardware
     * failure disables hardware for all threads and retries in software. A software failure
     * returns at once.
     */
    protected VideoUtils.CommandResult makeVideoPart(final int part, float duration, String framePath, String videoPath) {

        VideoUtils.CommandResult result = null;

        for (int tries = 0; tries < 2; tries++) {
            boolean useHwAccel = isHwEncodeEnabled() && hwMakeEnabled.get();

            result = VideoUtils.encodeVideoInternal(activity, framePath, 1, null,
                    videoPath, VideoUtils.Transpose.NONE,
                    VideoUtils.Transpose.NONE, frameRate(),
                    videoBitrate(), filterType, watermarkInfo, useHwAccel,
                    makeVideoProgressCallback(part, duration));

            if (result.getResult() == VideoUtils.ResultStatus.SUCCESS) {
                break;
            }

            if (useHwAccel) {
                Log.w("EditorTask", "makeVideo with hwaccel failed, retrying without hwaccel");
                hwMakeEnabled.set(false);
            } else {
                break;
            }

        }

        return result;
    }

    protected float frameRate() {
        return FRAME_RATE;
    }

    /**
     * Adds each callback's elapsed time divided by the part duration to the part's entry. For
     * example, 1 s in a 4 s part adds 0.25, so the entry approaches 1 over all of the part's
     * batches.
     */
    protected VideoUtils.LogListener makeVideoProgressCallback(final int part, final float partDuration) {
        return VideoUtils.progressLogListener(new VideoUtils.ProgressListener() {

            @Override
            public void onProgress(float time, float duration) {
                float relTime = time - duration;
                Float previous = makeVideoProgress.get(part);
                float previousValue = previous != null ? previous : 0f;
                makeVideoProgress.put(part, previousValue + relTime / partDuration);
                publishStageProgress();
            }
        });
    }

    /**
     * Covers one slice of the selection. The end is clamped to 1, and each batch from the dumper
     * is encoded to partPath(part, batchNum) until the dumper returns null.
     */
    protected void processPart(int part, float partStart, float partDuration, float startPerc, float endPerc, Point size, float movieDuration) {
        float partEnd = partStart + partDuration;
        if (partEnd > 1f) {
            partEnd = 1f;
        }

        BatchFrameDumper dumper = createDumper(part, partStart, partEnd, movieDuration, size);
        float splitDuration = dumper.getSpanDuration();
        stats.putValue(prefixKey("allTimeToJoin" + part), splitDuration);
        long splitTimeToForm = System.nanoTime();

        int batchNum = 0;

        try {
            BatchFrameDumper.FramesBatch batch;

            while ((batch = dumper.dumpFirstFrames()) != null) {
                stats.putValue(prefixKey("batch" + part + "_" + batchNum),
                        batch.result);

                onBatchStart(batch, part, batchNum, splitDuration);

                onFrameBatch(batch);

                VideoUtils.CommandResult result = makeVideoPart(part, splitDuration, getFramePath(batch), partPath(part, batchNum));
                Log.e("time", "makeVideoTime=" + result.runningTime * 1000);
                Log.i("makeVideo", "makeVideoResult=" + result.getResult());
                stats.putValue(prefixKey("makeVideoFromFrames" + part + "_" + batchNum), result);

                if (result.getResult() != VideoUtils.ResultStatus.SUCCESS) {
                    Log.e("makeVideo", "makeVideo error, log=" + result.log);

                    // Marks a full disk before throwing, so the failure report is suppressed
                    // later.
                    checkNoSpace(result.log);

                    // Caught by the RuntimeException branch below and rethrown to the worker's run
                    // method, which then sets UNKNOWN_ERROR and records the error.
                    throw new MakeVideoException(result.exitCode);
                }

                ++batchNum;
            }

            // Stored only on normal completion, and writeListEntries depends on it.
            batchCounts.put(part, batchNum);
        } catch (BatchFrameDumper.FFmpegException ex) {
            if (!tryRecoverPart(ex, part, partStart, partDuration, startPerc, endPerc, size, movieDuration)) {
                String exName = ex.getClass().getName();
                Log.e("EditorTask", exName + ", log=" + ex.result.log);
                stats.putString(prefixKey("extractionThread" + part),
                        exName + ", batchInfo: " + ex.result);
                handleFFmpegError(ex);
                if (ex instanceof BatchFrameDumper.NotEnoughSpaceException) {
                    status = ProcessingStatus.NOT_ENOUGH_MEMORY;
                    noSpace = true;
                } else {
                    status = ProcessingStatus.FFMPEG_ERROR;
                }
            }
        } catch (RuntimeException ex) {
            if (!tryRecoverPart(ex, part, partStart, partDuration, startPerc, endPerc, size, movieDuration)) {
                status = ProcessingStatus.FFMPEG_ERROR;
                throw ex;
            }
        } finally {
            // Runs on every path, so hardware-dump status is recorded and the frames are cleaned
            // up even after a failure.
            if (!dumper.isUsingHwAccel()) {
                hwDumpEnabled.set(false);
            }
            dumper.cleanUp();
        }

        long splitsTimeWithJoin = (System.nanoTime() - splitTimeToForm) / 1000000;

        Log.e("time", "partVideos" + part + "Time=" + splitsTimeWithJoin);
    }

    /**
     * Counts exit code 9 and keeps the exception as the candidate failure report.
     */
    protected void handleFFmpegError(BatchFrameDumper.FFmpegException ex) {
        handleExitCode(ex.result);
        recordError(ex);
    }

    /**
     * Empty hook called before each batch is encoded.
     */
    protected void onBatchStart(BatchFrameDumper.FramesBatch batch, int part, int batchNum, float splitDuration) {
    }

    protected void onFrameBatch(BatchFrameDumper.FramesBatch batch) {
    }

    /**
     * Directory or pattern of the dumped frames that the encoder reads.
     */
    protected String getFramePath(BatchFrameDumper.FramesBatch batch) {
        return batch.framesPath;
    }

    /**
     * Unlike publishStageProgress, divides by the number of parts that have reported.
     */
    protected float averageProgress(Map<Integer, Float> progressMap) {
        return averageOf(progressMap, progressMap.size());
    }

    protected float averageOf(Map<Integer, Float> progressMap, int count) {
        // Iterating a synchronizedMap's values needs the map's own lock; otherwise a concurrent
        // put from a worker could break the iteration.
        synchronized (progressMap) {
            float sum = 0;

            for (float f : progressMap.values()) {
                sum += f;
            }

            return sum / count;
        }
    }

    protected String fileExtension() {
        return ".mp4";
    }

    /**
     * On success with a public save, makes a thumbnail from the output's frame (or the default
     * image) and registers the file with the media scanner; on failure, deletes the output.
     */
    protected void finishOutput(ProcessingStatus status) {
        if (status == ProcessingStatus.SUCCESS) {
            if (!savedToPrivate) {
                Boolean thumbCreated = saveThumb(outputUri, thumbFile);
                if (thumbCreated == null || thumbCreated == false)
                    writeDefaultThumb(thumbFile);

                FileUtils.scanMediaFile(activity, outputFile);
            }
        } else {
            outputFile.delete();
        }
    }

    /**
     * Returns null when thumbnail creation threw; the stack trace goes to the stats.
     */
    protected Boolean saveThumb(Uri videoUri, File thumbFile) {
        Boolean thumbCreated = null;

        try {
            thumbCreated = saveFrameThumb(activity, videoUri, thumbFile);
        } catch (Throwable t) {
            Log.d("EditorTask",
                    "cannot create thumb for video: " + t);
            stats.putString(prefixKey("createThumb"),
                    stackTraceOf(t));
        }
        return thumbCreated;
    }

    /**
     * Splits the selection into equal fractions. For example, 0.2 to 0.8 with 3 threads gives a
     * range of 0.2 each, starting at 0.2, 0.4 and 0.6.
     */
    protected void startPartThreads(final float startPerc, final float endPerc, final Point size, final float movieDuration) {
        final float effectiveRange = (endPerc - startPerc) / threadCount;

        for (int i = 0; i < threadCount; i++) {
            final int index = i;
            final float partStart = startPerc + index * effectiveRange;
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        processPart(index, partStart, effectiveRange, startPerc, endPerc, size, movieDuration);
                    } catch (Throwable t) {
                        Log.e("EditorTask", "Thread exception", t);
                        stats.putString(prefixKey("extractionThread" + index), "Exception: " + stackTraceOf(t));
                        // Worker failures that escape processPart become UNKNOWN_ERROR, which
                        // triggers the single-thread fallback when more than one thread ran.
                        status = ProcessingStatus.UNKNOWN_ERROR;
                        recordError(t);
                    }
                }
            });

            workers[i].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("EditorTask", "Thread exception", e);
                    stats.putString(prefixKey("extractionThread" + index), "Exception: " + stackTraceOf(e));
                    status = ProcessingStatus.UNKNOWN_ERROR;
                    recordError(e);
                }
            });

            workers[i].start();
        }
    }

    /**
     * Frames take 25 fps × 200 KiB, the movie takes kbps × seconds × 1024 / 8, WAV takes 100000
     * B/s and the extra movie 2 MiB, with 15% added. For example, 10 s at 2500 kbps gives
     * 51,200,000 + 3,200,000 + 1,000,000, about 63.7 million bytes after the margin.
     */
    protected long estimateSpaceNeeded(float movieDuration, boolean needConvertExtraMovie) {
        long framesSpace = (long) (FRAME_RATE * movieDuration * 200f * 1024f);
        long movieSpace = (long) ((videoBitrate() * movieDuration) * 1024f / 8f);

        long wavSpace = (long) (100000 * movieDuration);

        long additionalSpace = needConvertExtraMovie ? (2 * 1024 * 1024) : 0;

        long totalNeededSpace = framesSpace + movieSpace + wavSpace + additionalSpace;

        totalNeededSpace *= 1.15f;

        return totalNeededSpace;
    }

    /**
     * Uses one thread when the estimate exceeds free space or the selection is under 1 s.
     * Otherwise it uses the core count (2 if unknown), capped at 2 after past exit code 9 hits or
     * for inputs above 1080p on devices with under 1.5 GiB, and never above 3; for example, 8
     * cores with no cap gives 3.
     */
    protected int chooseThreadCount(float movieSelectedPartDuration, boolean needConvertExtraMovie) {

        long neededSpace = estimateSpaceNeeded(movieSelectedPartDuration, needConvertExtraMovie);

        stats.putValue(prefixKey("neededSpace"), neededSpace);

        long availableSpace = DeviceInfo.getAvailableStorage(FilePaths
                .getFilesRoot(activity));

        stats.putValue(prefixKey("spaceAvailable"), availableSpace);

        int cpus = DeviceInfo.getCpuCoreCount();

        stats.putValue(prefixKey("cores"), cpus);

        long maxMemory = DeviceInfo.getMaxMemory();
        stats.putValue(prefixKey("maxMemory"), maxMemory);

        long totalMemory = DeviceInfo.getTotalMemory(activity);
        stats.putValue(prefixKey("deviceMemory"), totalMemory);

        if (neededSpace > availableSpace || movieSelectedPartDuration < 1.f) {
            return 1;
        } else {
            if (cpus <= 0) {
                cpus = 2;
            }

            if (getExitCode9Count() > 0) {
                cpus = Math.min(cpus, 2);
            }

            if (inputSize.x * inputSize.y > 1920 * 1080 && totalMemory < 1536L * 1024 * 1024) {
                cpus = Math.min(cpus, 2);
            }

            return Math.min(cpus, 3);
        }
    }

    /**
     * Passed to onSuccess; null here.
     */
    protected Object getSuccessPayload() {
        return null;
    }

    /**
     * Passed to onFailure; null here.
     */
    protected Object getFailurePayload() {
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) {
            // Scales the task's 0 to 1000 progress to the bar's own maximum, e.g. 500 of 1000 on a
            // bar with max 100 gives 50.
            progressBar.setProgress((int) ((progress[0] / (float) progress[1]) * progressBar.getMax()));
        }
    }

    /**
     * Empty hook, run on success just before the listener.
     */
    protected void onFinishing() {
    }

    @Override
    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);

        Log.d("EditorTask", "OnPostExecute");
        logState("onPostExecute");

        if (this.status == ProcessingStatus.SUCCESS) {
            // Concat paths that leave outputUri unset are covered by building it from outputFile.
            if (outputUri == null) {
                Log.w("EditorTask", "Output Uri is null, it will be created from File");
                outputUri = Uri.fromFile(outputFile);
            }

            onFinishing();
            if (listener != null) {
                listener.onSuccess(outputUri, savedToPrivate, thumbFile, getSuccessPayload());
            }
            // Audio mix errors do not fail the task; they are reported only after a successful,
            // non-cancelled run.
            if (!isCancelledByUser() && audioException != null) {
                stats.reportException(audioException);
                logEvent("processing", "audioexception");
            }
        } else {
            if (listener != null) {
                listener.onFailure(getFailurePayload());
            }

            if (!isCancelledByUser()) {
                boolean exitCode9Report = false;
                if (exitCode9Hit) {
                    // The report is skipped only when this run's hit raised the persistent count
                    // to 1, i.e. the first occurrence on the device; later hits are reported.
                    exitCode9Report = getExitCode9Count() == 1;
                }

                if (isErrorReportable() && !noSpace && !exitCode9Report) {
                    stats.reportException(failure);
                }

                if (noSpace) {
                    logEvent("processing", "nospaceleft");
                }
            }
        }

        // Analytics outcome events; the hardware success events fire only when the matching flag
        // survived the whole run.
        if (!isCancelledByUser()) {
            logEvent("processing", (this.status == ProcessingStatus.SUCCESS) ? "success" : "failed");
            if (isHwDecodeEnabled()) {
                logEvent("hwaccelFrameDump", "used");
                if (hwDumpEnabled.get()) {
                    logEvent("hwaccelFrameDump", "success");
                }
            }
            if (isHwEncodeEnabled()) {
                logEvent("hwaccelMakeVideo", "used");
                if (hwMakeEnabled.get()) {
                    logEvent("hwaccelMakeVideo", "success");
                }
            }
        } else {
            logEvent("processing", "cancelled");
        }

        // Log used decoders/encoders.
        logNewValues("decoder", UsageManager.getFfmpegUsedDecoders(activity), VideoUtils.decoders);
        // Stores the current sets so the next run logs only codecs not seen before.
        UsageManager.setFfmpegUsedDecoders(activity, VideoUtils.decoders);

        logNewValues("encoder", UsageManager.getFfmpegUsedEncoders(activity), VideoUtils.encoders);
        UsageManager.setFfmpegUsedEncoders(activity, VideoUtils.encoders);

        // Re-enables VideoUtils, which cancelProcessing disables. It runs on both the success
        // and failure paths.
        VideoUtils.disabled = false;
    }

    public boolean isNoSpace() {
        return noSpace;
    }

    public boolean isHanged() {
        return hanged;
    }

    /**
     * Uses processed audio alone, music alone, or an FFmpeg mix of both in mixedAudio.wav, and
     * returns null when neither is available. A failed mix also returns null, so the video is
     * concatenated without audio. Exceptions are swallowed, and only a forced call keeps them in
     * audioException.
     */
    protected File mixAudio(File originalAudio, boolean force) {
        try {
            File ret = null;

            if (!hasAudio && externalMusic == null) {
                return null;
            }
            // Music is prepared only once, so the forced second call reuses the first call's
            // result.
            if (externalMusic != null && musicFile == null) {
                musicFile = prepareMusicTrack(externalMusic, getSelectedDuration());
            }

            File processedAudio = null;
            if (hasAudio) {
                processedAudio = filterAudio(originalAudio);

                if (processedAudio != null && !processedAudio.exists()) {
                    processedAudio = null;
                }

                // Unforced call gives up so encodeAndConcat can retry after the video stage;
                // forced calls go on with music alone if there is any.
                if (!force && processedAudio == null) {
                    return null;
                }
            }

            if (processedAudio == null && musicFile == null) {
                return null;
            }

            if (processedAudio != null && musicFile == null) {
                ret = processedAudio;
            } else if (processedAudio == null && musicFile != null) {
                ret = musicFile;
            } else {
                File outFile = new File(FilePaths.getProcessingTempDir(activity), "mixedAudio.wav");

                VideoUtils.CommandResult result = VideoUtils.mixAudio(activity, processedAudio, musicFile, outFile.getAbsolutePath(), null);

                Log.i("mixAudio", "mixAudio=" + result.getResult() + ", time=" + (result.runningTime * 1000));
                stats.putValue(prefixKey("mixAudio"), result);

                if (result.getResult() == VideoUtils.ResultStatus.SUCCESS) {
                    ret = outFile;
                }
            }

            return ret;
        } catch (Exception e) {
            if (force) {
                audioException = e;
            }
            return null;
        }
    }

    /**
     * Config flag, false when unset; it selects hardware decoding for the frame dumper.
     */
    public boolean isHwDecodeEnabled() {
        return ConfigUtil.getBoolean(activity, "ffmpeg_hwaccel_decoding_enabled", Boolean.FALSE);
    }

    /**
     * Config flag, false when unset; it enables hardware encoding and the multiple-of-16 sizing in
     * fitResolution.
     */
    public boolean isHwEncodeEnabled() {
        return ConfigUtil.getBoolean(activity, "ffmpeg_hwaccel_encoding_enabled", Boolean.FALSE);
    }

    public void setWatermarkEnabled(boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    protected float getSelectedDuration() {
        return selectedDuration;
    }

    /**
     * Watermark area is 3% of the frame, with a margin of 3% of the smaller frame side.
     */
    protected VideoUtils.Overlay createWatermark(Point size, int rotation) {
        return buildWatermarkInfo(size, rotation, 0.03f, new PointF(0.03f, 0.03f));
    }

    /**
     * Returns null when disabled or when decoding, scaling, rotating or writing the bitmap fails.
     * The frame is rotated to its displayed orientation, the watermark is placed at the
     * bottom-right there, and its position is mapped back into stored frame coordinates.
     */
    protected VideoUtils.Overlay buildWatermarkInfo(Point size, int rotation, float sizeRatio, PointF aspectRatio) {
        if (!watermarkEnabled) {
            return null;
        }

        Bitmap watermark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);

        if (watermark == null) {
            return null;
        }

        // Normalizes any rotation into the range 0 to 359, e.g. -90 becomes 270.
        int adjustedRotation = ((rotation % 360) + 360) % 360;
        RectF rect = new RectF(0, 0, size.x, size.y);

        Matrix matrix = null;
        if (adjustedRotation != 0) {
            matrix = new Matrix();
            matrix.postRotate(adjustedRotation, rect.width() / 2, rect.height() / 2);
            matrix.mapRect(rect);
        }

        // For example, 960x540 at rotation 0 gives min(28.8, 16.2) = 16, so the corner is at (944,
        // 524).
        int borderWidth = (int) Math.min(aspectRatio.x * rect.width(), aspectRatio.y * rect.height());

        int x = (int) rect.right - borderWidth;
        int y = (int) rect.bottom - borderWidth;

        // Scale so the watermark's area is sizeRatio of the frame area. For example, 960 × 540 ×
        // 0.03 = 15552, so a 200x100 bitmap scales by sqrt(0.7776) ≈ 0.882 to 176x88 and sits at
        // (768, 436).
        double areaScale = Math.sqrt(rect.width() * sizeRatio * rect.height() / (watermark.getWidth() * watermark.getHeight()));
        watermark = Bitmap.createScaledBitmap(watermark, (int) (watermark.getWidth() * areaScale), (int) (areaScale * watermark.getHeight()), true);

        if (watermark == null) {
            return null;
        }

        RectF watermarkRect = new RectF(x - watermark.getWidth(), y - watermark.getHeight(), x, y);
        if (matrix != null) {
            Matrix inverseMatrix = new Matrix();
            matrix.invert(inverseMatrix);
            inverseMatrix.mapRect(watermarkRect);
        }

        // Counter-rotates the bitmap so it looks upright once the player applies the video's
        // rotation.
        if (adjustedRotation != 0) {
            Matrix counterRotation = new Matrix();
            counterRotation.postRotate(360 - adjustedRotation, watermark.getWidth() / 2, watermark.getHeight() / 2);
            watermark = Bitmap.createBitmap(watermark, 0, 0, watermark.getWidth(), watermark.getHeight(), counterRotation, true);

            if (watermark == null) {
                return null;
            }
        }

        File watermarkFile = new File(FilePaths.getProcessingTempDir(activity), "watermark.png");

        FileOutputStream watermarkFileOS = null;
        try {
            watermarkFileOS = new FileOutputStream(watermarkFile);
            watermark.compress(Bitmap.CompressFormat.PNG, 100, watermarkFileOS);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                watermarkFileOS.close();
            } catch (Exception e) {
            }
        }

        // The overlay is positioned by its top-left corner in stored frame coordinates.
        x = (int) watermarkRect.left;
        y = (int) watermarkRect.top;

        return new VideoUtils.Overlay(watermarkFile.getAbsolutePath(), x, y);
    }

    /**
     * Probed duration in seconds, or null when the probe fails or reports no duration.
     */
    protected Float probeValue(File file) {
        final VideoUtils.CommandResult result = VideoUtils.probeVideoInfo(activity, file.getAbsolutePath());

        if (result.getResult() == VideoUtils.ResultStatus.SUCCESS) {
            final VideoUtils.VideoInfo data = (VideoUtils.VideoInfo) result.getData();

            if (data != null && data.duration != null) {
                return data.duration;
            }
        }

        return null;
    }

    /**
     * Renders the extra movie at the output size, frame rate and bitrate, feeding extraMovieStage
     * as it goes.
     */
    protected File renderExtraMovie(final Point size, final int rotation) {
        return ExtraMovieMaker.convertMovie(activity, size, rotation, frameRate(), videoBitrate(), new ExtraMovieMaker.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        extraMovieStage = progress;
                        publishStageProgress();
                    }
                }
        );
    }

    /**
     * Extracts up to selectedDuration seconds from the start of the music into extractedMusic.wav.
     * The last progress time is left in musicProgressSec, and a failed extraction throws
     * AudioException.
     */
    protected File extractMusic(File inputMusic, final float selectedDuration, String logPrefix) {
        File wavFile = new File(FilePaths.getProcessingTempDir(activity), "extractedMusic.wav");
        VideoUtils.LogListener listener = VideoUtils.progressLogListener(new VideoUtils.ProgressListener() {
            @Override
            public void onProgress(float time, float duration) {
                musicProgressSec = time;
            }
        });

        VideoUtils.CommandResult extractMusicResult = VideoUtils.extractAudio(activity, inputMusic.getAbsolutePath(), 0f, selectedDuration, wavFile.getAbsolutePath(), audioSampleRate(), listener);

        Log.i(logPrefix, "extractMusicResult=" + extractMusicResult.getResult() + ", time=" + (extractMusicResult.runningTime * 1000));
        stats.putValue(prefixKey(logPrefix), extractMusicResult);

        if (extractMusicResult.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            Log.e(logPrefix, "extractMusicError, log=" + extractMusicResult.log);
            throw new AudioException("Music extraction failed with exitCode=" + extractMusicResult.exitCode);
        }

        return wavFile;
    }

    /**
     * Returns null for under 0.1 s of music and the extracted file if it covers the selection
     * within 0.1 s. Otherwise it concatenates ceil(selection / length) copies; for example, 10 s
     * over 3 s of music gives 4 copies, 12 s in all.
     */
    protected File prepareMusic(File extractedMusic, final float selectedDuration) {
        if (musicProgressSec < 0.1f) {
            return null;
        }

        if (selectedDuration - musicProgressSec < 0.1f) {
            return extractedMusic;
        }

        int repCount = (int) Math.ceil(selectedDuration / musicProgressSec);
        File listFile = writeMusicList(FilePaths.getProcessingTempDir(activity), extractedMusic, repCount);
        if (listFile == null) {
            throw new AudioException("Create music list file failed");
        }

        File outFile = new File(FilePaths.getProcessingTempDir(activity), "preparedMusic.wav");

        VideoUtils.CommandResult concatMusicResult = VideoUtils.concatFiles(activity, listFile, outFile.getAbsolutePath(), null);
        Log.i("test", "prepareExtractedMusic log=" + concatMusicResult.log);

        Log.i("prepareExtractedMusic", "result=" + concatMusicResult.getResult() + ", time=" + (concatMusicResult.runningTime * 1000) + " ms");

        stats.putValue(prefixKey("prepareExtractedMusic"), concatMusicResult);

        listFile.delete();

        if (concatMusicResult.getResult() != VideoUtils.ResultStatus.SUCCESS) {
            throw new AudioException("Music concat failed with exitCode=" + concatMusicResult.exitCode);
        }

        return outFile;
    }

    /**
     * If extraction fails on a file of at most 20 MiB, it copies the file into temp and retries
     * once. A failure in the copy or the retry rethrows the original exception, and the temp copy
     * is always deleted.
     */
    protected File prepareMusicTrack(File sourceMusic, float selectedDuration) {
        if (sourceMusic == null) {
            return null;
        }

        File extractedMusic;
        try {
            extractedMusic = extractMusic(sourceMusic, selectedDuration, "extractMusic");
        } catch (AudioException e) {
            if (sourceMusic.length() > 20 * 1024 * 1024) {
                throw e;
            }

            File tempCopy = new File(FilePaths.getProcessingTempDir(activity), "copiedMusicFile.mp4");
            try {
                copyFile(sourceMusic, tempCopy);
                extractedMusic = extractMusic(tempCopy, selectedDuration, "extractMusicCopied");
            } catch (Exception ce) {
                throw e;
            } finally {
                tempCopy.delete();
            }
        }

        if (extractedMusic == null) {
            return null;
        }

        File preparedMusic = prepareMusic(extractedMusic, selectedDuration);

        // Deletes the intermediate WAV only when looping produced a separate file.
        if (preparedMusic != extractedMusic) {
            extractedMusic.delete();
        }

        return preparedMusic;
    }

    /**
     * Lists the same file repCount times for FFmpeg's concat; returns null if writing fails.
     */
    protected File writeMusicList(File workDir, File extractedMusic, int repCount) {
        BufferedWriter writer = null;

        File musicList = new File(workDir, "musicList.txt");

        try {
            writer = new BufferedWriter(new FileWriter(musicList));

            for (int i = 0; i < repCount; i++) {
                writer.write(concatLine(extractedMusic.getAbsolutePath()));
            }

            writer.flush();
        } catch (IOException e) {
            Log.e("EditorTask", "making music list file has failed", e);
            stats.putString(prefixKey("createPrepareMusicListFile"),
                    stackTraceOf(e));
            return null;
        } finally {
            try {
                writer.close();
            } catch (Exception ignore) {
            }
        }

        return musicList;
    }

    /**
     * Each part dumps into its own frames_N directory, so parallel dumpers never share frame
     * files; progress is stored as time over duration for that part.
     */
    protected BatchFrameDumper createDumper(final int partNum, float startPerc, float endPerc, float movieDuration, Point size) {
        File framesDir = new File(FilePaths.getProcessingTempDir(activity), "frames_" + partNum);
        framesDir.mkdirs();

        final BatchFrameDumper dumper = new BatchFrameDumper(activity, inputFile, framesDir, movieDuration, isHwDecodeEnabled());
        dumper.setFrameRate(FRAME_RATE_MAX);
        dumper.setRange(startPerc, endPerc);

        dumper.setProgressListener(new BatchFrameDumper.ProgressListener() {
            @Override
            public void onProgress(float time, float duration) {
                frameProgress.put(partNum, time / duration);
                publishStageProgress();
            }
        });

        dumper.setSize(size.x, size.y);
        return dumper;
    }

    /**
     * Absolute path of one batch's encoded part, e.g. part 1 batch 3 gives partsDir/video_1_3.mp4.
     */
    protected String partPath(int part, int frame) {
        return new File(partsDir, String.format(Locale.US, VIDEO_NAME_FORMAT, part, frame)).getAbsolutePath();
    }
}
