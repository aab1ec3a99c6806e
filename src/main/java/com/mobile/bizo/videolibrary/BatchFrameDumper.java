package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Helper object managing video frames dumping from video file in batches, using VideoUtils call.<br>
 * <br>
 * Once created using {@link #BatchFrameDumper(Context, File)} or similar constructors,
 * configured with the setters and started with {@link #dumpFirstFrames()}.
 * <p>
 * The batch duration is estimated from the available disk space, an assumed size per frame
 * and the frame rate, unless a custom {@link BatchDurationCalculator} is set. When the last frame
 * of a batch can not be decoded, the batch is retried with a smaller duration.
 * <p>
 * Cleaning up resources may be done with {@link #cleanUp()} call.
 */
public class BatchFrameDumper {
  /**
   * In seconds. This is the lower bound for the estimated batch and the size used for the retry.
   */
  private static final float MIN_BATCH_DURATION = 3f;
  
  /**
   * Assumed size of one dumped frame: 204800 bytes.
   */
  public static final long BYTES_PER_FRAME = 200l * 1024l;
  public static final String FRAME_FILE_PATTERN = "frame%d.jpg";
  
  private final Context context;
  private final File videoFile;
  private final File framesDir;
  private final float videoDuration;
  
  private float startPosition;
  private float endPosition;
  private float batchDuration;
  private float dumpedDuration;
  private float frameRate;
  private int width;
  private int height;
  private boolean useHwAccel;
  private boolean hwAccelAvailable;
  private float spanDuration;
  private BatchDurationCalculator durationCalculator;
  private ProgressListener progressListener;
  
  private boolean framesDumped = false;
  
  /**
   * The directory sits under the app files dir and is named after the video without its last
   * extension, for example "clip.mp4" gives "clip". A name like ".hidden" stays whole because the
   * dot is at index 0.
   */
  private File createDefaultFramesDir() {
    String videoFileName = videoFile.getName();
    int dotIndex = videoFileName.lastIndexOf('.');
    if (dotIndex > 0) {
      videoFileName = videoFileName.substring(0, dotIndex);
    }
    
    File framesDir = new File(context.getFilesDir(), videoFileName);
    framesDir.mkdirs();
    return framesDir;
  }
  
  private void deleteFrames() {
    File[] files = framesDir != null ? framesDir.listFiles() : null;
    if (files != null) {
      for (File f : files) {
        f.delete();
      }
    }
  }
  
  /** Dumps the next batch of frames or throws an exception if there's not enough space. */
  private FramesBatch dumpNextBatch(boolean initialCall) throws NotEnoughSpaceException, FFmpegException {
    // Earlier frames are removed first, so counting and numbering cover only this batch.
    deleteFrames();
    
    if (initialCall) {
      // Only the first call estimates the duration; the retry keeps MIN_BATCH_DURATION.
      batchDuration = computeMaxBatchDuration();
    }
    // endPosition stays 0 until setRange is called, so without it this method returns null.
    float maxDuration = endPosition - startPosition;
    batchDuration = Math.min(batchDuration, maxDuration);
    if (batchDuration <= 0f) {
      return null;
    }
    Log.i("BatchFrameDumper", "batchDuration=" + batchDuration);

    VideoUtils.ResultStatus commandResultStatus = null;
    VideoUtils.CommandResult commandResult = null;
    // At most two attempts. The second runs without hardware acceleration and only when the first
    // used it and failed.
    for (int i = 0; i < 2; i++) {
      float ffmpegStartDuration = dumpedDuration;
      commandResult = VideoUtils.cutVideoInternal(
          context, videoFile.getAbsolutePath(),
          startPosition, batchDuration, frameRate, width, height,
          framesDir, FRAME_FILE_PATTERN,
          hwAccelAvailable, useHwAccel, VideoUtils.progressLogListener(new VideoUtils.ProgressListener() {
            @Override
            public void onProgress(float duration, float done) {
              dumpedDuration = dumpedDuration + duration - done;
              if (progressListener != null) {
                progressListener.onProgress(dumpedDuration, getSpanDuration());
              }
            }
          }));
      commandResultStatus = commandResult.getResult();
      if (commandResultStatus == VideoUtils.ResultStatus.SUCCESS || ! useHwAccel) {
        break;
      } 
      
      Log.w("BatchFrameDumper", "retrying dumpNextBatch without hwaccel");
      useHwAccel = false;
      // Progress reported by the failed attempt is rolled back.
      dumpedDuration = ffmpegStartDuration;
    }
    if (commandResultStatus == VideoUtils.ResultStatus.SUCCESS) {
      int newFrames = countFrames();
      if (newFrames == 0) {
        return null;
      }
      
      // Frames are numbered from 1, so countFrames() is the number of the last frame. If it does
      // not decode, it is treated as cut short by a full disk.
      if (! hasNextFrame()) {
        if (batchDuration > MIN_BATCH_DURATION) {
          // Not enough space? Try with smaller batch
          batchDuration = MIN_BATCH_DURATION;
          // The smaller batch is tried only once; failing again at MIN_BATCH_DURATION throws.
          return dumpNextBatch(false);
        } else {
          throw new NotEnoughSpaceException(commandResult);          
        }
      }
      
      // Moves on only after a complete batch.
      startPosition += batchDuration;
      return new FramesBatch(new File(framesDir, FRAME_FILE_PATTERN).getAbsolutePath(), 1, newFrames, commandResult);
    } else if (commandResultStatus == VideoUtils.ResultStatus.INSTALL_ERROR) {
      // That case is likely disk space exceeding
      throw new NotEnoughSpaceException(commandResult);
    } else {
      throw new FFmpegException(commandResult);
    }
  }
  
  private float computeMaxBatchDuration() {
    // 50 MiB is used when the storage query throws.
    long availableStorage = 52428800L;
    try {
      availableStorage = DeviceInfo.getAvailableStorage(framesDir);
    } catch (RuntimeException e) {}
    
    if (durationCalculator == null) {
      // Example: 1 GiB / 200 KiB gives 5242 frames, which at 25 fps is 209 s. That is raised to at
      // least 3 s and capped at the video duration, so a video shorter than 3 s uses its own
      // length.
      long framesPerStorage = availableStorage / BYTES_PER_FRAME;
      long durationPerStorage = (long) (framesPerStorage / frameRate);
      return Math.min(videoDuration, Math.max(MIN_BATCH_DURATION, durationPerStorage));
    } else {
      return durationCalculator.computeBatchDuration(availableStorage, BYTES_PER_FRAME, frameRate, videoDuration);
    }
  }
  
  private File getFrameFile(int number) {
    return new File(framesDir, String.format(Locale.US, FRAME_FILE_PATTERN, number));
  }
  
  private int countFrames() {
    String[] frameNames = framesDir.list();
    return (frameNames != null ? frameNames.length : 0);
  }
  
  private float readVideoDuration() {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    int duration;
    try {
      retriever.setDataSource(videoFile.getAbsolutePath());
      // Metadata is in milliseconds; a missing value makes parseInt throw NumberFormatException.
      duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
      }
    }
    // Example: 12500 ms gives 12.5 s.
    return duration / 1000f;
  }

  private void checkNotStarted() {
    if (framesDumped) {
      throw new IllegalStateException("This method is unavailable once first frames have been dumped");
    }
  }
  
  private boolean hasNextFrame() {
    Bitmap testBitmap = BitmapFactory.decodeFile(getFrameFile(countFrames()).getAbsolutePath());
    if (testBitmap != null) {
      testBitmap.recycle();
      return true;
    } else {
      return false;
    }
  }
  
  public class FramesBatch {
    public final String framesPath;
    public final int firstFrameNumber;
    public final int frameCount;
    public final VideoUtils.CommandResult result;
    
    public FramesBatch(String framesPath, int firstFrameNumber, int frameCount, VideoUtils.CommandResult result) {
      this.framesPath = framesPath;
      this.firstFrameNumber = firstFrameNumber;
      this.frameCount = frameCount;
      this.result = result;
    }
  }
  
  public class FFmpegException extends Exception {
    private static final long serialVersionUID = 1L;
    public final VideoUtils.CommandResult result;
    
    public FFmpegException(VideoUtils.CommandResult result) {
      this.result = result;
    }
  }
  
  public class NotEnoughSpaceException extends FFmpegException {
    private static final long serialVersionUID = 2L;
    
    public NotEnoughSpaceException(VideoUtils.CommandResult result) {
      super(result);
    }
  }
  
  public interface ProgressListener {
    /**
     * progress is the dumped duration in seconds; base is the span set by setRange.
     */
    void onProgress(float progress, float base);
  }
  
  public interface BatchDurationCalculator {
    float computeBatchDuration(long availableStorage, long frameSizeEstimate, float frameRate, float videoDuration);
  }
  
  /**
   * Constructor to dump frames to dir constructed directly from video file name.
   */
  public BatchFrameDumper(Context context, File videoFile) {
    this(context, videoFile, null);
  }
  
  /**
   * Constructor to dump frames to given frames dir.
   */
  public BatchFrameDumper(Context context, File videoFile, File framesDir) {
    this(context, videoFile, framesDir, -1f);
  }
  
  /**
   * Constructor to dump frames to given frames dir, with given video duration.
   */
  public BatchFrameDumper(Context context, File videoFile, File framesDir, float videoDuration) {
    this(context, videoFile, framesDir, videoDuration, false);
  }
  
  public BatchFrameDumper(Context context, File videoFile, File framesDir, float videoDuration, boolean useHwAccel) {
    this.frameRate = 25f;
    this.batchDuration = MIN_BATCH_DURATION;
    this.startPosition = 0f;
    this.dumpedDuration = 0f;
    this.width = -1;
    this.height = -1;
    this.useHwAccel = true;
    this.context = context;
    this.videoFile = videoFile;
    
    // Written as !(x > 0) so that NaN also triggers reading the duration from the file.
    if (! (videoDuration > 0)) {
      videoDuration = readVideoDuration();
    }
    this.videoDuration = videoDuration;
    
    hwAccelAvailable = VideoUtils.supportsNoAutorotate(context);
    this.useHwAccel = useHwAccel;
    
    if (framesDir != null) {
      // A given directory must already exist; only the default one is created.
      if (! framesDir.exists() || ! framesDir.isDirectory()) {
        throw new IllegalArgumentException("FramesDir does not exist or is not a directory");
      }
      this.framesDir = framesDir;
    } else {
      this.framesDir = createDefaultFramesDir();        
    }
    
    // Frames left over from earlier runs are removed before any dump.
    deleteFrames();
  }
  
  /**
   * Sets progress listener, triggered after each progress change.
   */
  public void setProgressListener(ProgressListener listener) {
    progressListener = listener;
  }
  
  /**
   * Sets custom batch duration calculator algorithm, used instead of the default one.
   */
  public void setDurationCalculator(BatchDurationCalculator durationCalculator) {
    checkNotStarted();
    this.durationCalculator = durationCalculator;
  }
  
  /**
   * Sets frame rate to dump frames with.
   */
  public void setFrameRate(float frameRate) {
    checkNotStarted();
    this.frameRate = frameRate;
  }
  
  /**
   * Sets size to dump frames with.
   */
  public void setSize(int width, int height) {
    checkNotStarted();
    this.width = width;
    this.height = height;
  }
  
  /**
   * Sets range to dump frames from.
   * @param startPerc Percentage of video duration to start from.
   * @param endPerc Percentage of video duration to end at.
   */
  public void setRange(float startPerc, float endPerc) {
    checkNotStarted();
    if (startPerc < 0 || endPerc > 1 || startPerc > endPerc) {
      throw new IllegalArgumentException("Wrong startPerc or endPerc. It should be 0 <= startPerc <= endPerc <= 1f");
    }
    startPosition = startPerc * videoDuration;
    endPosition = endPerc * videoDuration;
    spanDuration = endPosition - startPosition;
  }
  
  /**
   * Gets duration of the span to be dumped set with {@link #setRange(float, float)}.
   */
  public float getSpanDuration() {
    return spanDuration;
  }
  
  /**
   * Gets duration of the video to dump frames from.
   */
  public float getVideoDuration() {
    return videoDuration;
  }
  
  public boolean isUsingHwAccel() {
    return useHwAccel;
  }
  
  /**
   * Triggers first batch dump.
   * 
   * @return Number of frames dumped and path to the newly created frames files, or null if nothing was dumped.
   * @throws NotEnoughSpaceException When there was not enough space.
   * @throws FFmpegException When something went wrong with ffmpeg.
   */
  public FramesBatch dumpFirstFrames() throws NotEnoughSpaceException, FFmpegException {
    // Set before dumping, so the setters throw even when this dump fails.
    framesDumped = true;
    return dumpNextBatch(true);
  }
  
  /**
   * Deletes the dumped frames and the frames dir.
   */
  public void cleanUp() {
    if (framesDir != null) {
      deleteFrames();
      // Only files directly inside the directory are removed; the directory delete fails if
      // anything else remains.
      framesDir.delete();
    }
  }
}
