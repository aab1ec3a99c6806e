package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.util.Locale;

/**
 * Converts the extra movie (FilePaths.getExtraMoviePath) to the frame size and rotation of an edited
 * video, so EditorTask can append it to the concat list. Converted copies are kept beside the source.
 */
public class ExtraMovieMaker {

    public interface ProgressListener {
        void onProgress(float progress);
    }

    protected static File getTargetFile(Context context, Point size, int rotation) {
        File source = FilePaths.getExtraMoviePath(context);
        if (source == null) {
            return null;
        }
        return new File(source.getParentFile(), String.format(Locale.US, "extraMovie_%dx%d_%d.mp4", size.x, size.y, rotation));
    }

    /**
     * Returns the movie already converted for this size and rotation, or null.
     */
    public static File getConvertedMovie(Context context, Point size, int rotation) {
        File target = getTargetFile(context, size, rotation);
        return target != null && target.length() > 0 ? target : null;
    }

    /**
     * Returns the converted movie, or null when there is no source or ffmpeg fails.
     */
    public static File convertMovie(Context context, Point size, int rotation, float frameRate, int videoBitrate, final ProgressListener listener) {
        File source = FilePaths.getExtraMoviePath(context);
        File target = getTargetFile(context, size, rotation);
        if (target == null || !source.exists()) {
            return null;
        }

        VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) VideoUtils.probeVideoInfo(context, source.getAbsolutePath()).getData();
        final float duration = info != null && info.duration != null ? info.duration : 0f;

        // The parts are stored unrotated and the output gets the rotate tag, so the movie is turned back by the rotation.
        int r = ((rotation % 360) + 360) % 360;
        VideoUtils.Transpose transpose = r == 90 ? VideoUtils.Transpose.CCLOCK : (r == 180 || r == 270 ? VideoUtils.Transpose.CLOCK : VideoUtils.Transpose.NONE);
        VideoUtils.Transpose second = r == 180 ? VideoUtils.Transpose.CLOCK : VideoUtils.Transpose.NONE;

        File temp = new File(target.getParentFile(), "extraMovie_temp.mp4");
        VideoUtils.CommandResult result = VideoUtils.transcodeVideo(context, source.getAbsolutePath(), temp.getAbsolutePath(), size, transpose, second, frameRate, videoBitrate,
                VideoUtils.progressLogListener(new VideoUtils.ProgressListener() {
                    @Override
                    public void onProgress(float progress, float command) {
                        if (listener != null && duration > 0) {
                            listener.onProgress(Math.min(1f, progress / duration));
                        }
                    }
                }));

        if (result.getResult() != VideoUtils.ResultStatus.SUCCESS || !temp.renameTo(target)) {
            temp.delete();
            return null;
        }
        return target;
    }
}
