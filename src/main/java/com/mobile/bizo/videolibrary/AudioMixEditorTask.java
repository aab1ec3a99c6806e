/*
 * Renders a video in parts and joins them with a separate audio track by overriding EditorTask
 * stages. processPart renders each part in a single attempt, records its timing and result in
 * stats, and throws on failure instead of retrying. concatVideo hands the part list and the audio
 * file to VideoUtils.muxVideo. computeStageWeights splits the progress left after progressOffset
 * among encoding, the optional extra movie and muxing, and estimateSpaceNeeded sizes the output
 * from the video bitrate.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;

import java.io.File;

public class AudioMixEditorTask extends EditorTask {
    protected static final float TIME_PADDING = 0.08f;

    public AudioMixEditorTask(Activity activity, File inputFile, int startMs, int endMs, int durationMs, Point inputSize, int rotation) {
        super(activity, inputFile, startMs, endMs, durationMs, inputSize, rotation);
    }

    @Override
    protected void computeStageWeights(float timeSum, boolean needConvertExtraMovie) {
        // Example: timeSum 10, progressOffset 0.2 and an extra movie needed give weights 2, 12.75
        // and 2.25, which sum to 17, so encode gets 0.75 × 0.8 = 0.6, extra movie about 0.094 and
        // audio about 0.106, together 0.8; decoding gets no share.
        float extraMovieWeight;
        if (needConvertExtraMovie) {
            extraMovieWeight = 2.0f;
        } else {
            extraMovieWeight = 0.0f;
        }
        float encodeWeight = 1.2750001f * timeSum;
        float muxWeight = timeSum * 0.22500001f;
        float weightSum = extraMovieWeight + encodeWeight + muxWeight;
        this.decodeProgress = 0.0f;
        float processingTimeCoef = 1.0f - this.progressOffset;
        this.encodeProgress = (encodeWeight / weightSum) * processingTimeCoef;
        this.extraMovieProgress = (extraMovieWeight / weightSum) * processingTimeCoef;
        this.audioProgress = processingTimeCoef * (muxWeight / weightSum);
    }

    @Override
    protected VideoUtils.CommandResult concatVideo(File list, File audio, File outputFile, int rotation) {
        // Rotation is not passed on; only the list of parts and the audio file go to muxVideo.
        return VideoUtils.muxVideo(this.activity, list, audio, outputFile.getAbsolutePath(), null);
    }

    @Override
    protected void processPart(int part, float partStart, float partDuration, float startPerc, float endPerc, Point size, float movieDuration) {
        // 0.08 of padding plus the part's duration in seconds. It is recorded per part under
        // "allTimeToJoin<part>".
        float timeToJoin = TIME_PADDING + (partDuration * movieDuration);
        String statKey = "allTimeToJoin" + part;
        this.stats.putValue(statKey, timeToJoin);
        // There is a single attempt, so the result key is always "makeVideo<part>_0".
        int retryCount = 0;
        // partStart and partDuration are fractions of the movie, scaled by movieDuration into a
        // start time and a length.
        VideoUtils.CommandResult mvResult = makeVideoBase(part, partStart * movieDuration, timeToJoin, partPath(part, 0), size);
        Log.e("time", "makeVideoTime=" + (mvResult.runningTime * 1000.0f));
        Log.i("makeVideo", "makeVideoResult=" + mvResult.getResult());
        String resultKey = "makeVideo" + part + "_" + retryCount;
        this.stats.putValue(resultKey, mvResult);
        // On success the part counts as one batch; on failure the error status is set before the
        // log and exit code are examined, and the exception stops processing.
        if (mvResult.getResult() == VideoUtils.ResultStatus.SUCCESS) {
            this.batchCounts.put(part, 1);
            return;
        }
        Log.e("makeVideo", "makeVideo error, log=" + mvResult.log);
        this.status = EditorTask.ProcessingStatus.FFMPEG_ERROR;
        checkNoSpace(mvResult.log);
        handleExitCode(mvResult);
        throw new EditorTask.MakeVideoException(mvResult.exitCode);
    }

    @Override
    protected File audioWavFile() {
        // Only the file name changes; the directory comes from the base class.
        return new File(super.audioWavFile().getParentFile(), "audio.mp4");
    }

    @Override
    protected long estimateSpaceNeeded(float timeSum, boolean needConvertExtraMovie) {
        // Example: videoBitrate 2000 gives 2200 × 1024 = 2,252,800. Times 10 and divided by 8
        // gives 2,816,000 bytes. The extra movie adds 2 MiB, for 4,913,152 bytes, and the 15%
        // margin raises it to about 5,650,124.
        float videoMaxBitrate = (videoBitrate() + 200) * 1024.0f;
        long extraMovieBytes = 0;
        if (needConvertExtraMovie) {
            extraMovieBytes = 2097152;
        }
        // The bitrate part is truncated to a long before the extra bytes are added, and the total
        // is truncated again after the margin.
        return (long) ((extraMovieBytes + ((long) ((videoMaxBitrate * timeSum) / 8.0f))) * 1.15f);
    }
}
