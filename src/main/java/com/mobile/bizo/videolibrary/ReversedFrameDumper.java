/*
 * Produces a video's frames in reverse order. It cuts the source from the end toward the start
 * into short segments of JPEG frames with VideoUtils.cutVideo. Each segment is decoded from its
 * highest frame number down to 1. nextFrame drives the process: once a segment is used up, it
 * empties the output directory, picks a segment length from free storage, cuts the next earlier
 * segment and counts its files. remainingDuration and remainingFrames are the cursor shared by
 * extraction, decoding and getProgress. release removes the per-video directory when the caller is
 * done.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Dumps frames of a given source file as JPEG files in batches
 * and returns them in reversed order.
 */
public class ReversedFrameDumper {
  /**
   * Batch durations are in seconds of source video.
   */
  private static final float MIN_BATCH_DURATION = 3f;
  private static final float MAX_BATCH_DURATION = 12f;
  /**
   * computeBatchDuration treats this as the space one extracted frame needs.
   */
  private static final long MIN_FREE_BYTES = 100 * 1024; // 100KiB

  private static final String FRAME_PATTERN = "frame%d.jpg";
  private static final String TAG = "ReversedFrameDumper";

  /**
   * Frames taken per second of source, used both for cutting and for sizing batches.
   */
  private float playbackSpeed = 25f;

  private float batchDuration = MIN_BATCH_DURATION;

  /**
   * Seconds of source not yet cut, measured from the start; the next batch ends at this point.
   */
  private float remainingDuration;
  /**
   * Frames of the current batch not yet returned; they are read as frame files remainingFrames
   * down to 1.
   */
  private int remainingFrames = 0;

  private final Context context;
  private final File sourceFile;
  private final float totalDuration;
  private final File outputDir;

  /**
   * Passed back to the decoder as inBitmap so the next frame can reuse its memory.
   */
  private Bitmap previousBitmap;
  private BitmapFactory.Options decodeOptions;

  private boolean enabled;

  public ReversedFrameDumper(final Context ctx, final File sourceFile) {
    this.context = ctx;
    this.sourceFile = sourceFile;
    // The duration is read before anything else, because remainingDuration and getProgress depend
    // on it.
    this.totalDuration = readSourceDuration();
    this.outputDir = createOutputDir();
    this.remainingDuration = totalDuration;
    this.decodeOptions = new BitmapFactory.Options();
    this.enabled = VideoUtils.supportsNoAutorotate(context);

    clearOutputDir();
  }

  private File createOutputDir() {
    String sourceFilename = sourceFile.getName();
    // For "clip.mp4" the directory becomes "clip"; the check ind > 0 keeps names such as ".mp4"
    // whole.
    final int ind = sourceFilename.lastIndexOf(".");
    if (ind > 0)
      sourceFilename = sourceFilename.substring(0, ind);

    final File outputDir = new File(context.getFilesDir(), sourceFilename);
    outputDir.mkdirs();
    return outputDir;
  }

  private void clearOutputDir() {
    for (File file : outputDir.listFiles())
      file.delete();
  }

  /**
   * @param recomputeBatchDuration if true, then it will be recomputed depending on available space,
   *                               otherwise the current batch duration is kept.
   * @return false only if we reached the beginning of the video thus batch was not extracted
   */
  private boolean extractNextBatch(boolean recomputeBatchDuration) throws NotEnoughSpaceException, FFmpegException {
    // A new batch is cut only after every frame of the current one has been returned; otherwise
    // the call just reports true.
    if (remainingFrames < 1) {
      // Old frames are deleted first, so that countFrames and the frame numbering cover only the
      // new batch.
      clearOutputDir();

      if (recomputeBatchDuration)
        batchDuration = computeBatchDuration();

      Log.i(TAG, "batchDuration=" + batchDuration);

      // With 20 s remaining and 12 s batches, this cuts 8–20 s; the next call cuts 0–8 s, and
      // after that the duration is 0 and false ends playback.
      final float start = Math.max(0, remainingDuration - batchDuration);
      final float duration = Math.max(0, remainingDuration - start);

      if (duration <= 0)
        return false;

      final StringBuffer log = new StringBuffer();

      final VideoUtils.ResultStatus result =
              VideoUtils.cutVideo(context,
                      sourceFile.getAbsolutePath(),
                      start,
                      duration,
                      playbackSpeed,
                      -1,
                      -1,
                      outputDir,
                      FRAME_PATTERN,
                      enabled,
                      new VideoUtils.LogListener() {
                        @Override
                        public void onLine(String line) {
                          log.append(line).append("\n");
                          Log.i(TAG, "" + line);
                        }
                      }).getResult();

      if (result != VideoUtils.ResultStatus.SUCCESS) {
        // An INSTALL_ERROR result is treated as running out of storage.
        if (result == VideoUtils.ResultStatus.INSTALL_ERROR) {
          // this means not enough space
          throw new NotEnoughSpaceException();
        } else {
          throw new FFmpegException(log.toString());
        }
      }

      // An undecodable last frame means the cut ran out of space partway through.
      if (!isFirstFrameValid()) {

        // the batch duration was too large
        // we check if it's possible to decrease it
        if (batchDuration > MIN_BATCH_DURATION) {

          // retry with the minimum batch duration
          batchDuration = MIN_BATCH_DURATION;
          // Passing false stops computeBatchDuration from raising the length again;
          // remainingFrames is still 0, so the retry clears the directory and cuts again.
          return extractNextBatch(false);
        } else {
          // not enough space
          throw new NotEnoughSpaceException();
        }
      }

      remainingFrames = countFrames();
      // remainingDuration moves back by a full batch before any of its frames are read, and
      // getProgress accounts for that.
      consumeBatch();
    }

    return true;
  }

  private float computeBatchDuration() {
    final long freeSpace = getFreeSpace();
    // With 100 MiB free: 104,857,600 / 102,400 = 1024 frames, / 25 = 40 s, clamped to 12 s. With 5
    // MiB free: 51 frames gives 2 s, raised to 3 s. The result is then capped at the remaining
    // duration.
    final long approxFrames = freeSpace / MIN_FREE_BYTES;
    return Math.min(
            remainingDuration,
            Math.max(
                    MIN_BATCH_DURATION,
                    Math.min(
                            MAX_BATCH_DURATION,
                            (long) (approxFrames / playbackSpeed)
                    )
            )
    );
  }

  private File frameFile(int num) {
    return new File(outputDir, String.format(Locale.US, FRAME_PATTERN, num));
  }

  private int countFrames() {
    // Counts every entry in the output directory, so anything else placed there would be counted
    // as a frame.
    return outputDir.list().length;
  }

  private float readSourceDuration() {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    final float duration;
    try {
      retriever.setDataSource(sourceFile.getAbsolutePath());
      // The metadata duration is in milliseconds and is converted to seconds; if the key is
      // absent, parseInt throws and construction fails.
      duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // ignore
      }
    }

    return duration;
  }

  @SuppressLint("NewApi")
  private long getFreeSpace() {
    final StatFs stat = new StatFs(outputDir.getPath());
    final long bytesAvailable = stat.getAvailableBytes();
    Log.i(TAG, "bytesAvailable=" + bytesAvailable);
    return bytesAvailable;
  }

  private void consumeBatch() {
    // Clamped at zero, because the last batch can be shorter than batchDuration.
    remainingDuration = Math.max(0, remainingDuration - batchDuration);
  }

  private boolean isFirstFrameValid() {

    // Checks the highest-numbered frame, the one nextFrame returns first, and recycles it at once
    // because the decode is only a test.
    final Bitmap bmp = BitmapFactory.decodeFile(frameFile(countFrames()).getAbsolutePath());
    if (bmp != null) {
      bmp.recycle();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Remove directory with frames
   */
  public void release() {
    if (outputDir != null) {
      clearOutputDir();
      // File.delete removes only an empty directory, hence the clearing first.
      outputDir.delete();
    }
  }

  public float getPlaybackSpeed() {
    return playbackSpeed;
  }

  /**
   * Set playback speed (how many frames are taken from a second of source video).
   *
   * @param playbackSpeed default value is 25f
   */
  public void setPlaybackSpeed(float playbackSpeed) {
    this.playbackSpeed = playbackSpeed;
  }

  public float getProgress() {
    // Adds back the unread share of the current batch. For example, with a 20 s total, 8 s
    // remaining, a 12 s batch and 150 of 300 frames left, the result is 1 − (8 + 6) / 20 = 0.3.
    final float currentBatchProgress = remainingFrames / Math.max(1f, countFrames());
    return 1f - ((remainingDuration + batchDuration * currentBatchProgress) / totalDuration);
  }


  @SuppressLint("NewApi")
  public Bitmap nextFrame() throws NotEnoughSpaceException, FFmpegException {

    if (!extractNextBatch(true))
      return null;

    decodeOptions.inSampleSize = 1;
    decodeOptions.inMutable = true;
    // inBitmap requires inMutable, and a recycled bitmap cannot be reused, so that case falls back
    // to a fresh allocation.
    decodeOptions.inBitmap = (previousBitmap != null && !previousBitmap.isRecycled()) ? previousBitmap : null;

    final Bitmap result = BitmapFactory.decodeFile(
            frameFile(remainingFrames).getAbsolutePath(),
            decodeOptions
    );
    previousBitmap = result;
    // A failed decode returns null without decrementing, so the same frame number is tried again
    // on the next call.
    if (result == null)
      return null;

    remainingFrames--;

    return result;
  }

  public class NotEnoughSpaceException extends Exception {
    private static final long serialVersionUID = 1L;
  }

  public class FFmpegException extends Exception {
    private static final long serialVersionUID = 1L;

    public FFmpegException(String detailMessage) {
      super(detailMessage);
    }
  }
}
