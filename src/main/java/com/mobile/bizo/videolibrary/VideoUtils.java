/*
 * Builds ffmpeg command lines for encoding image sequences, cutting, rendering, concatenating,
 * muxing and extracting audio, and runs them with the libffmpeg.so binary in the app's native
 * library directory. Each builder fills a List of arguments and hands it to executeChecked, which
 * calls execute. execute starts the process and drains stderr on a second thread into a log and an
 * optional LogListener. While the child runs, its pid is recorded in memory and in shared
 * preferences, and execute returns a CommandResult with the exit code and running time.
 * parseVideoInfo turns logs back into VideoInfo, and progressLogListener turns progress lines into
 * seconds; static sets and cached option probes are shared by all calls.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoUtils {
    /**
     * Receives each stderr line of a running command. execute calls it from its reader thread, not
     * from the thread that started the command, and before the line is added to the log.
     */
    public interface LogListener {
        void onLine(String line);
    }

    /**
     * Gets the latest encoded position in seconds and the previous one reported by the same
     * listener, which starts from 0.
     */
    public interface ProgressListener {
        void onProgress(float progress, float previousProgress);
    }

    /**
     * Adapts a ProgressListener to a LogListener by pulling the time= field out of ffmpeg status
     * lines. Only lines starting with "frame" or "size" are examined, and the time must read
     * H:MM:SS.cc with exactly two fractional digits and whitespace on both sides. For "frame= 10
     * ... time=00:01:02.50 bitrate=..." the result is 0*3600 + 1*60 + 2 + 50/100 = 62.5 seconds.
     * Each returned listener keeps its own lastProgress, so one listener should serve one command.
     */
    public static LogListener progressLogListener(final ProgressListener progressListener) {
        return new LogListener() {
            // Previous reported value; it is 0 before the first match, so the first callback sees
            // previousProgress 0.
            private float lastProgress = 0f;

            @Override
            public void onLine(String line) {
                if (line.startsWith("frame") || line.startsWith("size")) {
                    Matcher m = Pattern.compile("\\stime\\s*\\=\\s*(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s").matcher(line);

                    if (m.find()) {
                        // Hours, minutes and whole seconds are integers; the centisecond group is
                        // divided by 100F so it becomes a fraction, e.g. "07" adds 0.07.
                        float progress = (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)) + (Integer.parseInt(m.group(4)) / 100F));
                        progressListener.onProgress(progress, lastProgress);
                        lastProgress = progress;
                    }
                }
            }
        };
    }

    /**
     * Groups os.arch values into coarse families. Each constant carries lists of CPU type numbers
     * and sub-target names built with Arrays.asList, so the lists are fixed-size views over the
     * constructor arrays.
     */
    protected enum CpuArch {
        ARM(new Integer[]{}, new Integer[]{}),
        X86(new Integer[]{}, new Integer[]{}),
        MIPS(new Integer[]{}, new Integer[]{}),
        UNKNOWN(new Integer[]{}, new Integer[]{});

        public final List<Integer> incompatibleCpuTypes;
        public final List<Integer> compatibleCpuTypes;
        public final List<String> subTargets;

        CpuArch(Integer[] incompatibleCpuTypes, Integer[] compatibleCpuTypes, String[] subTargets) {
            this.incompatibleCpuTypes = Arrays.asList(incompatibleCpuTypes);
            this.compatibleCpuTypes = Arrays.asList(compatibleCpuTypes);
            this.subTargets = Arrays.asList(subTargets);
        }

        /**
         * Shorthand constructor that supplies an empty sub-target array.
         */
        CpuArch(Integer[] incompatibleCpuTypes, Integer[] compatibleCpuTypes) {
            this(incompatibleCpuTypes, compatibleCpuTypes, new String[] {});
        }
    }

    /**
     * Rotation choices for the ffmpeg transpose filter; value is the number written into
     * "transpose=%d". NONE's -1 is never written, because each builder checks for NONE before
     * formatting.
     */
    public enum Transpose {
        NONE(-1),
        CCLOCK_FLIP(0),
        CLOCK(1),
        CCLOCK(2),
        CLOCK_FLIP(3);

        public final int value;

        Transpose(int value) {
            this.value = value;
        }
    }

    /**
     * Facts parsed from an ffmpeg input dump by parseVideoInfo. resolution, videoCodec and the
     * boxed Float fields are null when the matching line was not found; rotation falls back to 0
     * and hasAudio to false.
     */
    public static class VideoInfo {
        public final Point resolution;
        public final int rotation;
        /**
         * Duration and start time are in seconds, and the start time may be negative; frameRate is
         * frames per second.
         */
        public final Float duration;
        public final Float frameRate;
        public final Float startTime;
        public final boolean hasAudio;
        public final String videoCodec;

        public VideoInfo(Point resolution, int rotation, Float duration, Float frameRate, Float startTime, boolean hasAudio, String videoCodec) {
            this.resolution = resolution;
            this.rotation = rotation;
            this.duration = duration;
            this.frameRate = frameRate;
            this.startTime = startTime;
            this.hasAudio = hasAudio;
            this.videoCodec = videoCodec;
        }

        @Override
        public String toString() {
            return "{" +
                    "resolution=" + resolution +
                    " ; rotation=" + rotation +
                    " ; duration=" + duration +
                    " ; fps=" + frameRate +
                    " ; startTime=" + startTime +
                    " ; hasAudio=" + hasAudio +
                    " ; videoCodec=" + videoCodec +
                    " ; }";
        }
    }

    /**
     * Video codecs that detectVideoCodec can report. codecName is compared case-insensitively with
     * the codec parsed from the log, and metadataFilter holds a bitstream-filter argument that
     * sets the colour fields of that codec's stream. NONE is returned when the probe command
     * fails; UNKNOWN is returned when no codec was parsed or the parsed one matched no listed
     * name.
     */
    public enum VideoCodec {
        NONE(
                "",
                ""
        ),
        H264(
                "h264",
                "h264_metadata=colour_primaries=1:transfer_characteristics=1:matrix_coefficients=1"
        ),
        HEVC(
                "hevc",
                "hevc_metadata=colour_primaries=1:transfer_characteristics=1:matrix_coefficients=1"
        ),
        AV1(
                "av1",
                "av1_metadata=color_primaries=1:transfer_characteristics=1:matrix_coefficients=1"
        ),
        UNKNOWN(
                "",
                ""
        );

        public final String codecName;
        public final String metadataFilter;

        VideoCodec(String codecName, String metadataFilter) {
            this.codecName = codecName;
            this.metadataFilter = metadataFilter;
        }
    }

    /**
     * Second input for encodeVideoInternal: the file at overlayPath is added as another -i and
     * placed by an overlay filter at pixel offset x, y.
     */
    public static class Overlay {
        public final String overlayPath;
        public final int x;
        public final int y;

        public Overlay(String overlay, int x, int y) {
            overlayPath = overlay;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Outcome of one command run. command, log, runningTime and exitCode are fixed at
     * construction. result and data stay mutable so that executeChecked can set the status after
     * the run, and probeVideoInfo can attach a parsed VideoInfo and override that status.
     */
    public static class CommandResult {
        public final List<String> command;
        /**
         * Full stderr text, one line per "\n". It is a stack trace when the process could not
         * start, and a fixed message when the library is disabled.
         */
        public final String log;
        /**
         * Seconds from just before the process start until after the reader thread has finished.
         */
        public final float runningTime;
        public final int exitCode;
        private ResultStatus result;
        private Object data;

        public Object getData() {
            return data;
        }

        public ResultStatus getResult() {
            return result;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setResult(ResultStatus result) {
            this.result = result;
        }

        @Override
        public String toString() {
            return "{" +
                    "command=" + Arrays.toString(command.toArray()) +
                    " ; runningTime=" + runningTime +
                    " ; exitCode=" + exitCode +
                    " ; result=" + result +
                    " ; data=" + data +
                    " ; log=" + log +
                    "}";
        }

        /**
         * Leaves result null; callers going through executeChecked get it filled in afterwards.
         */
        public CommandResult(List<String> command, String log, float runningTime, int exitCode) {
            this(command, log, runningTime, exitCode, null);
        }

        public CommandResult(List<String> command, String log, float runningTime, int exitCode, ResultStatus result) {
            this.command = command;
            this.log = log;
            this.runningTime = runningTime;
            this.exitCode = exitCode;
            this.result = result;
        }
    }

    /**
     * Preset looks offered to the user: a string resource for the name, a drawable for the preview
     * thumbnail, and the ffmpeg filter text inserted by encodeVideoInternal. Several codes chain
     * steps through bracketed labels such as [gray] or [darken], so they are filter graphs rather
     * than single filters; encodeVideoInternal passes them with -filter_complex. NONE carries no
     * code and is skipped there.
     */
    public enum VideoFilter {
        NONE(R.string.filter_none, R.drawable.filter_no_filter, ""),
        GRAYSCALE(R.string.filter_grayscale, R.drawable.filter_grayscale, "hue=s=0"),
        SEPIA(R.string.filter_sepia, R.drawable.filter_sepia, "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131:0"),
        INVERT(R.string.filter_invert, R.drawable.filter_invert, "lutrgb=r=negval:g=negval:b=negval"),
        BLACK_AND_WHITE(R.string.filter_bw, R.drawable.filter_black_white, "lutyuv=y=0.8*val[darken];[darken]colorchannelmixer=1.3:1.3:1.3:0:1.3:1.3:1.3:0:1.3:1.3:1.3:0"),
        POLAROID(R.string.filter_polaroid, R.drawable.filter_polaroid, "lutyuv=u=(val-maxval/2)*2+maxval/2:v=(val-maxval/2)*2+maxval/2"),
        NEG_LUM(R.string.filter_neglum, R.drawable.filter_neglum, "lutyuv=y=negval"),
        XRAY(R.string.filter_xray, R.drawable.filter_xray, "lutrgb=r=negval:g=negval:b=negval[invert];[invert]colorchannelmixer=.3:.59:.11:0:.345:.68:.13:0:.36:.7:.13:0"),
        THERMAL(R.string.filter_thermal, R.drawable.filter_thermal, "hue=s=0[gray];[gray]lutrgb=r='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':g='st(0,gte(val,0.5*maxval));st(1,ld(0)*maxval);st(2,(1.0-ld(0))*maxval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)':b='st(0,gte(val,0.5*maxval));st(1,(1.0-ld(0))*maxval);st(2,minval);st(3,(val/maxval-ld(0)*0.5)/0.5);ld(1)*(1.0-ld(3))+ld(2)*ld(3)'"),
        INFRARED(R.string.filter_infrared, R.drawable.filter_infrared, "hue=s=0[gray];[gray]curves=r='0.4/0 0.6/1':g='.25/1 .75/.5 .9/0 1/1':b='0/1 .25/0 .75/0 1/1'"),
        INFRARED2(R.string.filter_infrared2, R.drawable.filter_infrared2, "hue=s=0,lutrgb=r='st(0, 1.25*val/maxval);st(1, clip((ld(0) - 0.5) / (0.8 - 0.5), 0.0, 1.0));clip(ld(1)*ld(1)*(3.0 - 2*ld(1)), 0.0, 1.0)*maxval':g='st(0, 1.25*val/maxval);st(1, gt(ld(0), 0.7));st(2, clip((ld(0) - ld(1)) / (0.7 - ld(1)), 0.0, 1.0));clip(ld(2)*ld(2)*(3.0 - 2*ld(2)), 0.0, 1.0)*maxval':b='st(0, 1.25*val/maxval);st(1, clip((ld(0) - 1.0) / (0.0 - 1.0), 0.0, 1.0));clip(ld(1)*ld(1)*(3.0 - 2*ld(1))*if(lte(ld(0), 0.3), ld(0)/0.3, 1.0), 0.0, 1.0)*maxval'"),
        NIGHT_VISION(R.string.filter_nightvision, R.drawable.filter_night_vision, "hue=s=0[gray];[gray]lutrgb=r=0:g=2*val:b=0"),
        VINTAGE(R.string.filter_vintage, R.drawable.filter_vintage, "curves=r='0/0.11 .42/.51 1/0.95':g='0/0 0.50/0.48 1/1':b='0/0.22 .49/.44 1/0.8'"),
        SOLARIZATION(R.string.filter_solarization, R.drawable.filter_solarization, "lutrgb=r='if(lt(val,maxval),maxval-val,val)':g='if(lt(val,0.92*maxval),maxval-val,val)':b='if(lt(val,0.1*maxval),maxval-val,val)'"),
        BLUR(R.string.filter_blur, R.drawable.filter_blur, "gblur=sigma=4.0"),
        POSTERIZATION(R.string.filter_posterization, R.drawable.filter_posterization, "lutrgb=r='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval':g='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval':b='st(0,0.5);st(1,6.0);pow(floor(pow(1.0*val/maxval, ld(0))*ld(1))/ld(1), 1.0/0.6)*maxval'"),
        _70s(R.string.filter_70s, R.drawable.filter_70s, "split=2[c0][c1];[c1]hue=s=0[c1gray],[c0][c1gray]lut2=c0='clip(1.5*x*abs(cos(y/255.0)),0.0,255.0)':c1='clip(1.5*x*abs(sin(y/255.0)),0.0,255.0)':c2='clip(1.5*x*abs(atan(y) * sin(y/255.0)),0.0,255.0)'"),
        BLEACH(R.string.filter_bleach, R.drawable.filter_bleach, "split=2[c0][c1];[c1]hue=s=0[c1gray],[c0][c1gray]lut2=c0='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)':c1='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)':c2='st(0, clip(10.0*y/255.0 - 5.0, 0.0, 1.0));st(1, 1.5);st(0, (2.0 * x/255.0 * y/255.0)*(1.0-ld(0)) + (1.0 - (2.0 * (1.0 - x/255.0) * (1.0 - y/255.0)))*ld(0));clip(x*(1.0-ld(1)) + ld(0)*255.0*ld(1),0.0,255.0)'"),
        VIGNETTE(R.string.filter_vignette, R.drawable.filter_vignette, "vignette=0.25*PI"),
        EMBOSS(R.string.filter_emboss, R.drawable.filter_emboss, "convolution='-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2'"),
        LAPLACE(R.string.filter_laplace, R.drawable.filter_laplace, "convolution=1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1 1 1 1 1 1 1 1 1 1 1 1 -24 1 1 1 1 1 1 1 1 1 1 1 1:1.25:1.25:1.25:1:0:128:128:0");

        protected int labelRes;
        protected int filterRes;
        public final String filterCode;

        VideoFilter(int labelRes, int filterRes, String filterCode) {
            this.labelRes = labelRes;
            this.filterRes = filterRes;
            this.filterCode = filterCode;
        }

        /**
         * Resolves the display name through the given Context's resources, so the text follows
         * that context's configuration.
         */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }

        public int getLabelRes() {
            return labelRes;
        }

        public int getFilterRes() {
            return filterRes;
        }
    }

    /**
     * Status stored in CommandResult.result. executeChecked maps exit code 0 to SUCCESS and any
     * other code to OPERATION_ERROR.
     */
    public enum ResultStatus {
        INSTALL_ERROR,
        ARCHITECTURE_NOT_SUPPORTED,
        OPERATION_ERROR,
        SUCCESS
    }

    /**
     * Name of the private SharedPreferences file that holds the saved name, the version and one
     * key per running pid.
     */
    public final static String PREFS_NAME = "ffmpeg_preferences";
    protected final static String VERSION_KEY = "version";
    protected final static String NAME_KEY = "name";
    /**
     * Keys of the form "pid_" + pid, e.g. "pid_4321", mark running child processes; getSavedPids
     * and clearPids find them by this prefix.
     */
    protected final static String PID_KEY_PREFIX = "pid_";

    /**
     * Pids of children started by this process and not yet finished. The set is synchronized
     * because execute adds and removes entries from whatever thread runs a command.
     */
    public static Set<Integer> runningPids = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Names of decoders and encoders seen in "Stream #a:b -> #c:d (x -> y)" log lines. They are
     * collected across every run and never cleared here.
     */
    public static Set<String> decoders = Collections.synchronizedSet(new HashSet<String>());
    public static Set<String> encoders = Collections.synchronizedSet(new HashSet<String>());

    public static boolean disabled = false; // make this true if library should be disabled

    /**
     * Cached answers of the option probes. null means not yet probed; once set, the value is
     * reused for the life of the process.
     */
    protected static Boolean noAutorotateSupported = null;
    protected static Boolean displayRotationSupported = null;
    
    /**
     * Maps the JVM os.arch property, lower-cased with Locale.US, to a family by prefix: "armv7l"
     * gives ARM, "i686" or "x86_64" gives X86, "mips" gives MIPS, and anything else gives UNKNOWN.
     */
    public static CpuArch detectCpuArch() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        Log.i("FFmpegManager", "os.arch=" + arch);

        if (arch.startsWith("arm")) {
            return CpuArch.ARM;
        } else if (arch.startsWith("i686") || arch.startsWith("x86") || arch.startsWith("i386")) {
            return CpuArch.X86;
        } else if (arch.startsWith("mips")) {
            return CpuArch.MIPS;
        } else {
            return CpuArch.UNKNOWN;
        }
    }

    /**
     * The path is only built, not checked; hasBinary tests whether a file is actually there.
     */
    protected static File getFfmpegBinary(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libffmpeg.so");
    }

    /**
     * Returns "None" when saveName was never called.
     */
    public static String getSavedName(Context context) {
        return getPreferences(context).getString(NAME_KEY, "None");
    }
    
    /**
     * Returns 0 when saveVersion was never called.
     */
    protected static int getSavedVersion(Context context) {
        return getPreferences(context).getInt(VERSION_KEY, 0);
    }

    /**
     * Decodes the first half second of the input into the null muxer, so ffmpeg prints the stream
     * info without writing a file. The parsed codec name is then matched against the VideoCodec
     * names. For example, a log line "Stream #0:0(und): Video: hevc (Main) ..." gives videoCodec
     * "hevc" and returns HEVC.
     */
    public static VideoCodec detectVideoCodec(Context context, String inputPath) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-hide_banner");
        command.add("-i");
        command.add(inputPath);
        command.add("-t");
        command.add("0.5");
        command.add("-f");
        command.add("null");
        command.add("-");

        CommandResult result = executeChecked(context, command, null);

        if (result.exitCode != 0) {
            // 0 is the exit code this probe is expected to end with
            return VideoCodec.NONE;
        }

        VideoInfo videoInfo = parseVideoInfo(result.log);
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videoCodec)) {
            for (VideoCodec codec : VideoCodec.values()) {
                if (codec.codecName.equalsIgnoreCase(videoInfo.videoCodec)) {
                    return codec;
                }
            }

            return VideoCodec.UNKNOWN;
        }

        return VideoCodec.UNKNOWN;
    }

    /**
     * Reads the private "pid" field of the Process implementation by reflection. Any failure,
     * including a missing field or refused access, returns -1. The lock serializes the switching
     * of the field's accessibility on and off.
     */
    private static synchronized long getProcessPid(Process process) {
        long result = -1;
        
        try {
            Field f = process.getClass().getDeclaredField("pid");
            f.setAccessible(true);

            result = f.getLong(process);
            f.setAccessible(false);
        } catch (Exception e) {
            result = -1;
        }

        return result;
    }

    /**
     * Rebuilds the pid set from preferences, so it also sees pids recorded by an earlier run of
     * the app that ended before removePid ran.
     */
    public static Set<Integer> getSavedPids(Context context) {
        Set<Integer> result = new HashSet<>();
        
        for (String key : getPreferences(context).getAll().keySet()) {
            if (key.startsWith(PID_KEY_PREFIX)) {
                try {
                    // With PID_KEY_PREFIX "pid_", "pid_1234" yields 1234. Keys whose remainder is
                    // not an integer are logged and skipped.
                    result.add(Integer.parseInt(key.substring(PID_KEY_PREFIX.length())));
                } catch (NumberFormatException nfe) {
                    Log.e("FFmpegManager", "parsing saved pid failed, key=" + key);
                }
            }
        }
        
        return result;
    }
    
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Full check: runs the binary with -version through isWorking and maps the outcome to SUCCESS
     * or INSTALL_ERROR.
     */
    public static ResultStatus checkInstalled(Context context) {
        return checkInstallState(context, true);
    }

    /**
     * With deepCheck false, no probe runs and SUCCESS is returned; executeChecked uses this form,
     * so it goes straight on to execute.
     */
    private static ResultStatus checkInstallState(Context context, boolean deepCheck) {
        if (deepCheck) {
            return isWorking(context) ? ResultStatus.SUCCESS : ResultStatus.INSTALL_ERROR;
        }

        return ResultStatus.SUCCESS;
    }

    /**
     * Probes whether the binary accepts the -display_rotation input option by running it with that
     * option and -version; ffmpeg exits non-zero on an option it does not know. The probe calls
     * execute directly, so no ResultStatus is set on its result.
     */
    public static boolean supportsDisplayRotation(Context context) {
        if (displayRotationSupported != null) {
            return displayRotationSupported;
        }

        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-display_rotation:v:0");
        command.add("0");
        command.add("-version");

        // The assignment stores the probe result in the cache and returns it in one step.
        return displayRotationSupported = execute(context, command, null).exitCode == 0;
    }

    /**
     * File.length() is 0 for a missing file as well as for an empty one, so both count as no
     * binary.
     */
    public static boolean hasBinary(Context context) {
        return getFfmpegBinary(context).length() != 0;
    }

    protected static boolean canRunFfmpeg(Context context) {
        return true;
    }

    public static boolean isWorking(Context context) {
        return checkWorking(context, true);
    }

    /**
     * With fast set, the binary is only asked for -version. The slow path encodes half a second of
     * generated black 176x144 video to workingCheck.mp4 in the files directory, exercising the
     * lavfi input, the yuv420p format and the mp4 output. In both cases, success means exit code
     * 0.
     */
    protected static boolean checkWorking(Context context, boolean fast) {
        File binary = getFfmpegBinary(context);

        if (!hasBinary(context)) {
            return false;
        }

        List<String> command = new LinkedList<>();
        command.add(binary.getAbsolutePath());

        if (fast) {
            command.add("-version");
        } else {
            command.add("-y");
            command.add("-t");
            command.add("0.5");
            command.add("-f");
            command.add("lavfi");
            command.add("-i");
            command.add("color=c=black:s=176x144");
            command.add("-pix_fmt");
            command.add("yuv420p");
            command.add(new File(context.getFilesDir(), "workingCheck.mp4").getAbsolutePath());
        }

        return execute(context, command, null).exitCode == 0;
    }

    /**
     * Same probe pattern as supportsDisplayRotation, for the -noautorotate input option that
     * cutVideoInternal and renderVideo can add.
     */
    public static boolean supportsNoAutorotate(Context context) {
        if (noAutorotateSupported != null) {
            return noAutorotateSupported;
        }

        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-noautorotate");
        command.add("-version");

        return noAutorotateSupported = execute(context, command, null).exitCode == 0;
    }

    /**
     * encodeVideoSimple, encodeVideo, encodeVideoWithFilter, encodeVideoFull and
     * encodeVideoTransposed each fill in one more default before ending in encodeVideoInternal.
     * The defaults are no input framerate, no filter, no overlay, Transpose.NONE for both
     * transposes, and software decoding.
     */
    public static CommandResult encodeVideo(
        Context context,
        String inputPath,
        int startNumber,
        Float frm,
        String outputFile,
        float frameRate,
        int videoBitrate,
        LogListener logListener
    ) {
        return encodeVideoWithFilter(
                context,
                inputPath,
                startNumber,
                frm,
                outputFile,
                frameRate,
                videoBitrate,
                null,
                logListener
        );
    }

    public static CommandResult encodeVideoWithFilter(
        Context context,
        String inputPath,
        int startNumber,
        Float frm,
        String outputFile,
        float frameRate,
        int videoBitrate,
        VideoFilter videoFilter,
        LogListener logListener
    ) {
        return encodeVideoFull(
                context,
                inputPath,
                startNumber,
                frm,
                outputFile,
                frameRate,
                videoBitrate,
                videoFilter,
                null,
                logListener
        );
    }

    public static CommandResult encodeVideoFull(
        Context context,
        String inputPath,
        int startNumber,
        Float frm,
        String outputFile,
        float frameRate,
        int videoBitrate,
        VideoFilter videoFilter,
        Overlay overlay,
        LogListener logListener
    ) {
        return encodeVideoTransposed(
                context,
                inputPath,
                startNumber,
                frm,
                outputFile,
                Transpose.NONE,
                Transpose.NONE,
                frameRate,
                videoBitrate,
                videoFilter,
                overlay,
                logListener
        );
    }

    public static CommandResult encodeVideoTransposed(
        Context context,
        String inputPath,
        int startNumber,
        Float frm,
        String outputFile,
        Transpose transpose,
        Transpose overlayTranspose,
        float frameRate,
        int videoBitrate,
        VideoFilter videoFilter,
        Overlay overlay,
        LogListener logListener
    ) {
        return encodeVideoInternal(
                context,
                inputPath,
                startNumber,
                frm,
                outputFile,
                transpose,
                overlayTranspose,
                frameRate,
                videoBitrate,
                videoFilter,
                overlay,
                false,
                logListener
        );
    }

    /**
     * Encodes inputPath to outputFile. Options before the first -i apply to that input:
     * -start_number picks the first frame index, and -framerate, when frm is given, sets the input
     * rate. The filter, overlay and transposes are joined into one -filter_complex chain in that
     * order, and the output gets the codec, -r and -b:v settings. With disallowSoftwareDecoder,
     * decoding uses mediacodec and encoding uses h264_mediacodec with a keyframe every four
     * seconds of frames; otherwise mpeg4 is used.
     */
    public static CommandResult encodeVideoInternal(
        Context context,
        String inputPath,
        int startNumber,
        Float frm,
        String outputFile,
        Transpose transpose,
        Transpose overlayTranspose,
        float frameRate,
        int videoBitrate,
        VideoFilter videoFilter,
        Overlay overlay,
        boolean disallowSoftwareDecoder,
        LogListener logListener
    ) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-threads");
        command.add("1");

        if (disallowSoftwareDecoder) {
            command.add("-hwaccel");
            command.add("mediacodec");
        }

        command.add("-start_number");
        command.add(String.valueOf(startNumber));
        
        if (frm != null) {
            command.add("-framerate");
            command.add(formatTime(frm));
        }
        
        command.add("-i");
        command.add(inputPath);

        // The overlay file becomes input 1, after inputPath, so the overlay filter below has a
        // second input to place.
        if (overlay != null) {
            command.add("-i");
            command.add(overlay.overlayPath);
        }

        boolean filter = videoFilter != null && videoFilter != VideoFilter.NONE;
        boolean hasOverlay = overlay != null;
        // Either transpose alone is enough to require a filter.
        boolean transposed = transpose != Transpose.NONE || overlayTranspose != Transpose.NONE;

        if (filter || hasOverlay || transposed) {
            StringBuilder filterString = new StringBuilder();

            if (filter) {
                // Every part is appended with a trailing comma, and the single deleteCharAt below
                // removes the last one. GRAYSCALE, an overlay at 10,20 and transpose CLOCK give
                // "hue=s=0,overlay=10:20,transpose=1," and then
                // "hue=s=0,overlay=10:20,transpose=1".
                filterString.append(videoFilter.filterCode).append(",");
            }

            if (hasOverlay) {
                filterString.append(String.format(Locale.US, "overlay=%d:%d", overlay.x, overlay.y)).append(",");
            }

            if (transposed) {
                // With both set, transpose is applied first and overlayTranspose second, e.g.
                // CLOCK then CLOCK gives "transpose=1,transpose=1".
                if (transpose != Transpose.NONE && overlayTranspose != Transpose.NONE) {
                    filterString.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transpose.value, overlayTranspose.value));
                } else {
                    filterString.append(String.format(Locale.US, "transpose=%d,", transpose != Transpose.NONE ? transpose.value : overlayTranspose.value));
                }
            }

            // At least one part was appended in this branch, so the buffer ends with a comma to
            // drop.
            filterString.deleteCharAt(filterString.length() - 1);
            command.add("-filter_complex");
            command.add(filterString.toString());
        }

        if (disallowSoftwareDecoder) {
            command.add("-c:v");
            command.add("h264_mediacodec");
            command.add("-g");
            // -g is the keyframe interval in frames: frameRate 30 gives Math.round(120.0) = 120,
            // one keyframe every four seconds.
            command.add(String.valueOf(Math.round(frameRate * 4)));
            command.add("-pix_fmt");
            command.add("nv12");
        } else {
            command.add("-c:v");
            command.add("mpeg4");
        }

        command.add("-r");
        // formatTime is reused for both rate and bitrate: 30f becomes "30.0000" and bitrate 2000
        // becomes "2000.0000k".
        command.add(formatTime(frameRate));
        command.add("-b:v");
        command.add(formatTime(videoBitrate) + "k");
        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }

    public static CommandResult encodeVideoSimple(
        Context context,
        String inputPath,
        int startNumber,
        String outputFile,
        float frameRate,
        int videoBitrate,
        LogListener logListener
    ) {
        return encodeVideo(
                context,
                inputPath,
                startNumber,
                null,
                outputFile,
                frameRate,
                videoBitrate,
                logListener
        );
    }
    
    /**
     * Mixes the two audio inputs with the amix filter into outputFile; both files are passed by
     * absolute path whatever their actual format.
     */
    public static CommandResult mixAudio(
        Context context,
        File inputAAC,
        File inputMP3,
        String outputFile,
        LogListener logListener
    ) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-i");
        command.add(inputAAC.getAbsolutePath());
        command.add("-i");
        command.add(inputMP3.getAbsolutePath());
        command.add("-filter_complex");
        command.add("amix");
        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }
    
    /**
     * Scans an ffmpeg input dump line by line and fills a VideoInfo. It returns null for empty
     * text or when any parse step throws. The tests run in a fixed else-if order, so a line that
     * matches an earlier test is not checked against later ones. Each field keeps its first match:
     * the first Duration line, the first video Stream line, the first rotation hint of either kind
     * and the first audio Stream line.
     */
    public static VideoInfo parseVideoInfo(String console) {
        if (TextUtils.isEmpty(console)) {
            return null;
        }

        // Matches lines such as "Stream #0:0[0x1](und): Video: ...", with an optional bracketed
        // hex id and any number of parenthesised tags before the colon; the audio pattern is the
        // same with "Audio".
        Pattern stream = Pattern.compile("\\s*Stream #\\d+:\\d+(\\[0x\\d+\\])?(\\(\\w+\\)\\s*)*:\\s*Video");
        Pattern audioStream = Pattern.compile("\\s*Stream #\\d+:\\d+(\\[0x\\d+\\])?(\\(\\w+\\)\\s*)*:\\s*Audio");
        Pattern resolution = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*");
        Pattern frameRate = Pattern.compile(",\\s*(\\d*\\.?\\d*)\\s*fps");
        Pattern codec = Pattern.compile("Video:\\s*([a-zA-Z0-9_]+)");
        Pattern rotationPattern = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)");
        // Side-data form of the rotation, e.g. "displaymatrix: rotation of -90.00 degrees".
        Pattern displayMatrixPattern = Pattern.compile("\\s*displaymatrix:\\s*rotation\\s*of\\s*([+-]?\\d*\\.?\\d*)\\s*degrees");
        Pattern duration = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
        // The number must have a fractional part: "start: 0.000000" gives 0.0 and "start: -1.5"
        // gives -1.5.
        Pattern start = Pattern.compile("\\s*start:\\s*(-)?([0-9]+(\\.[0-9]+))");
        
        try {
            // Splits on both \n and \r\n line ends.
            String[] lines = console.split("\\r?\\n");
            
            Matcher m;
            Point resolutionParsed = null;
            String codecParsed = null;
            Float fpsParsed = null;
            Float durationParsed = null;
            Float startParsed = null;
            Integer rotation = null;
            boolean hasStream = false;
            boolean hasAudio = false;

            for (String l : lines) {
                if (durationParsed == null && (m = duration.matcher(l)).find()) {
                    // Hours and minutes are folded into seconds, and the optional fractional group
                    // keeps its leading dot, so it parses as a fraction. "Duration: 00:01:30.25,"
                    // gives (0*60+1)*60+30 + 0.25 = 90.25.
                    durationParsed = ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) + (m.group(4) != null ? Float.parseFloat(m.group(4)) : 0F);

                    // The start value is looked for only on the Duration line, where ffmpeg prints
                    // both.
                    m = start.matcher(l);
                    if (m.find()) {
                        startParsed = (m.group(1) != null ? -1 : 1) * Float.parseFloat(m.group(2));
                    }
                } else if (!hasStream && stream.matcher(l).find()) {
                    // Resolution, fps and codec are taken only from the first video stream line;
                    // later video streams are skipped because hasStream is set.
                    m = resolution.matcher(l);
                    
                    if (m.find()) {
                        // "..., yuv420p, 1920x1080 [SAR 1:1 DAR 16:9], ..." gives Point(1920,
                        // 1080).
                        resolutionParsed = new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                    }
                    
                    if ((m = frameRate.matcher(l)).find()) {
                        // ", 29.97 fps" gives 29.97.
                        fpsParsed = Float.parseFloat(m.group(1));
                    }

                    if ((m = codec.matcher(l)).find()) {
                        codecParsed = m.group(1);
                    }

                    hasStream = true;
                } else if (rotation == null && (m = rotationPattern.matcher(l)).find()) {
                    // A "rotate : 90" metadata line gives 90 as written.
                    rotation = Integer.parseInt(m.group(1));
                } else if (rotation == null && (m = displayMatrixPattern.matcher(l)).find()) {
                    // The displaymatrix angle is rounded, brought into 0..359 and subtracted from
                    // 360. -90.00 gives -90, then (-90 % 360 + 360) % 360 = 270, then 360 - 270 =
                    // 90; 90.00 gives 360 - 90 = 270.
                    rotation = 360 - (int) ((Math.round(Float.parseFloat(m.group(1))) % 360 + 360) % 360);
                } else if (!hasAudio && audioStream.matcher(l).find()) {
                    hasAudio = true;
                }
            }
            
            return new VideoInfo(
                    resolutionParsed,
                    rotation != null ? rotation : 0,
                    durationParsed,
                    fpsParsed,
                    startParsed,
                    hasAudio,
                    codecParsed
            );
        } catch (Exception e) {
            Log.e("FFmpegManager", "parseVideoInfo exception", e);
        }
        
        return null;
    }

    protected static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 10 KiB chunks; the loop ends when read returns 0 or -1.
        byte[] buffer = new byte[10 * 1024];
        int n;
        
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    protected static int getExtraVersion(Context context) {
        return 0;
    }

    /**
     * The pid goes into the in-memory set and into preferences with commit, which writes
     * synchronously. The record therefore exists while the command runs and is still there if the
     * app process dies mid-run.
     */
    protected static void savePid(Context context, int pid) {
        runningPids.add(pid);
        getPreferences(context).edit().putBoolean(PID_KEY_PREFIX + pid, true).commit();
    }

    /**
     * Undoes savePid in both places.
     */
    protected static void removePid(Context context, int pid) {
        runningPids.remove(pid);
        getPreferences(context).edit().remove(PID_KEY_PREFIX + pid).commit();
    }

    /**
     * Kills the ffmpeg processes this process started, as EditorCleanService does.
     */
    public static void killRunningProcesses(Context context) {
        // Iterating a synchronized set requires holding the set's own lock, as
        // Collections.synchronizedSet specifies; holding it also blocks execute from removing a
        // pid mid-loop. Only pids held in memory are killed; pids saved by an earlier run are left
        // alone here.
        synchronized (runningPids) {
            for (Integer pid : runningPids) {
                android.os.Process.killProcess(pid);
            }
        }
    }

    /**
     * Clears both the in-memory set and every "pid_" key. The key set is copied before the loop,
     * so the loop does not walk the map returned by getAll.
     */
    public static void clearPids(Context context) {
        runningPids.clear();
        SharedPreferences.Editor editor = getPreferences(context).edit();

        for (String key : new HashSet<>(getPreferences(context).getAll().keySet())) {
            if (key.startsWith(PID_KEY_PREFIX)) {
                editor.remove(key);
            }
        }

        editor.commit();
    }
    
    /**
     * Runs command and blocks until it exits and its stderr is fully read. When disabled, it
     * returns exit code -1 at once without starting anything; if the process cannot start, it
     * returns exit code 31 with the stack trace as the log. A helper thread reads stderr, where
     * ffmpeg writes its log and progress. The thread passes each line to logListener, appends it
     * to the log and records decoder and encoder names. After the process starts, the pid record
     * is removed and the process destroyed on every path.
     */
    protected static CommandResult execute(Context context, List<String> command, final LogListener logListener) {
        if (disabled) {
            return new CommandResult(
                    command,
                    "FFmpegManager disabled",
                    0,
                    -1
            );
        }

        final long start = System.nanoTime();
        final StringBuilder log = new StringBuilder();

        ProcessBuilder pb = new ProcessBuilder(command);
        final Process process;

        try {
            process = pb.start();
        } catch (IOException e) {
            Log.e("FFmpegManager", "IOException starting process", e);
            return new CommandResult(
                    command,
                    stackTraceToString(e),
                    0,
                    31
            );
        }
        
        // Reflection may fail and give -1; only positive pids are saved.
        final int pid = (int) getProcessPid(process);

        if (pid > 0) {
            savePid(context, pid);
        }
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // Codec names may contain letters, digits, underscores, spaces and parentheses, so
                // "h264 (native)" is one name while "->" ends it.
                String codecPattern = "[a-zA-Z0-9_ \\(\\)]+";
                // For "Stream #0:0 -> #0:0 (h264 (native) -> mpeg4 (native))", group 1 is "h264
                // (native) ". Group 2, after backtracking to leave the closing parenthesis, is
                // "mpeg4 (native)"; strip then trims the trailing space of group 1.
                Pattern p = Pattern.compile("\\s*Stream\\s+" + "#\\d+:\\d+" + "\\s+->\\s+" + "#\\d+:\\d+" + "\\s+\\(" + "(" + codecPattern + ")" + "->\\s+" + "(" + codecPattern + ")" + "\\)");
                String l;

                try {
                    while ((l = errorReader.readLine()) != null) {
                        if (logListener != null) {
                            logListener.onLine(l);
                        }
                        // Lines are joined with "\n", and the last line also ends with one.
                        log.append(l).append("\n");
                        Matcher m = p.matcher(l);

                        if (m.find()) {
                            String decoder = m.group(1);

                            if (decoder != null) {
                                decoders.add(decoder.strip());
                            }

                            String encoder = m.group(2);

                            if (encoder != null) {
                                encoders.add(encoder.strip());
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
                } finally {
                    try {
                        errorReader.close();
                    } catch (IOException ex) {
                    }
                }
            }
        });
        t.start();

        // 15 stays as the result if waitFor is interrupted.
        int exitCode = 15;

        try {
            exitCode = process.waitFor();
            // Joining after waitFor makes sure the reader thread has appended every line, and that
            // its writes to log are visible, before log.toString() below.
            t.join();
        } catch (InterruptedException ie) {
            Log.e("FFmpegManager", "Process interrupted!", ie);
        } finally {
            // Runs after both normal and interrupted waits, even when pid is -1.
            removePid(context, pid);
            process.destroy();
        }

        // Running time converts nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5.
        return new CommandResult(
                command,
                log.toString(),
                ((System.nanoTime() - start) / 1000000000F),
                exitCode
        );
    }

    /**
     * Routes through muxVideo with no audio file. The list is read by the concat demuxer, with
     * video and audio stream copy and no rotation.
     */
    public static CommandResult concatVideos(Context context, File concatFileList, String output, LogListener logListener) {
        return muxVideo(context, concatFileList, null, output, logListener);
    }
    
    /**
     * apply writes asynchronously, unlike the commit used for pids.
     */
    protected static void saveName(Context context, String name) {
        getPreferences(context).edit().putString(NAME_KEY, name).apply();
    }

    /**
     * Joins the entries of concatList with the concat demuxer and default encoding. -safe 0 lets
     * the list hold absolute paths, and -loglevel error limits the log to errors.
     */
    public static CommandResult concatFiles(Context context, File concatList, String outputPath, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-loglevel");
        command.add("error");
        command.add("-safe");
        command.add("0");
        command.add("-f");
        command.add("concat");
        command.add("-i");
        command.add(concatList.getAbsolutePath());
        command.add(outputPath);

        return executeChecked(context, command, logListener);
    }
    
    protected static void saveVersion(Context context, int version) {
        getPreferences(context).edit().putInt(VERSION_KEY, version).apply();
    }

    /**
     * Delegates to concatInternal with shortest set to false.
     */
    public static CommandResult concatWithRotation(Context context, File concatFileList, File inputMP3, int rotation, String outputFile, LogListener logListener) {
        return concatInternal(context, concatFileList, inputMP3, rotation, false, outputFile, logListener);
    }

    private static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        //printing stackTrace to PrintWriter
        e.printStackTrace(pw);

        //storing the stackTrace in String
        return sw.toString();
    }

    /**
     * Concatenates the list with video stream copy, optionally adding inputMP3 encoded to AAC at
     * 160k. A non-zero rotation is written as rotate metadata on the first video stream. If the
     * binary supports it, the rotation is also given as -display_rotation on the concat input with
     * 360 - rotation, e.g. 90 gives 270. That option comes before its -i because input options
     * apply to the next input.
     */
    public static CommandResult concatInternal(Context context, File concatFileList, File inputMP3, int rotation, boolean shortest, String outputFile, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-safe");
        command.add("0");
        command.add("-f");
        command.add("concat");

        if (supportsDisplayRotation(context) && rotation != 0) {
            command.add("-display_rotation:v:0");
            command.add(String.valueOf(360 - rotation));
        }

        command.add("-i");
        command.add(concatFileList.getAbsolutePath());

        // -strict -2 lets ffmpeg use encoders it marks as experimental.
        if (inputMP3 != null) {
            command.add("-i");
            command.add(inputMP3.getAbsolutePath());
            command.add("-strict");
            command.add("-2");
            command.add("-c:a");
            command.add("aac");
            command.add("-b:a");
            command.add("160k");
        }

        command.add("-c:v");
        command.add("copy");

        if (rotation != 0) {
            command.add("-metadata:s:v:0");
            command.add(String.format(Locale.US, "rotate=%d", rotation));
        }

        // -shortest ends the output with its shortest stream, e.g. trimming the audio to the video
        // length.
        if (shortest) {
            command.add("-shortest");
        }

        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }

    /**
     * Unlike concatInternal, the audio file is input 0 and the concat list input 1, so the maps
     * take optional audio from the file and video from the list. Both streams are copied, so the
     * audio must already suit the output container. Without an audio file, no maps are given and
     * ffmpeg picks the streams itself.
     */
    public static CommandResult concatWithAudio(Context context, File concatFileList, File inputMP3, int rotation, boolean shortest, String outputFile, LogListener logListener) {
        boolean useInputMP3 = inputMP3 != null;
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");

        if (useInputMP3) {
            command.add("-i");
            command.add(inputMP3.getAbsolutePath());
        }

        command.add("-safe");
        command.add("0");
        command.add("-f");
        command.add("concat");

        // Placed after -f concat and before the list's -i, so these options apply to the list
        // input, not to the audio file.
        if (supportsDisplayRotation(context) && rotation != 0) {
            command.add("-display_rotation:v:0");
            command.add(String.valueOf(360 - rotation));
        }

        command.add("-i");
        command.add(concatFileList.getAbsolutePath());

        if (useInputMP3) {
            command.add("-map");
            command.add("0:a?"); // file audio optional - don't fail if input lacks it
            command.add("-map");
            command.add("1:v");
        }

        command.add("-c:v");
        command.add("copy");
        command.add("-c:a");
        command.add("copy");
        command.add("-strict");
        command.add("-2");

        if (rotation != 0) {
            command.add("-metadata:s:v:0");
            command.add(String.format(Locale.US, "rotate=%d", rotation));
        }

        if (shortest) {
            command.add("-shortest");
        }

        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }

    /**
     * inputMP4 is handed to concatWithAudio as its concat list, so the concat demuxer reads it,
     * with rotation 0.
     */
    public static CommandResult muxVideo(Context context, File inputMP4, File inputMP3, String outputFile, LogListener logListener) {
        return muxVideoInternal(context, inputMP4, inputMP3, false, outputFile, logListener);
    }

    public static CommandResult muxVideoInternal(Context context, File inputMP4, File inputMP3, boolean shortest, String outputFile, LogListener logListener) {
        return concatWithAudio(context, inputMP4, inputMP3, 0, shortest, outputFile, logListener);
    }

    /**
     * Builds an audio extraction: -ss before -i seeks the input, -t after -i limits the output
     * length, and a null argument drops its option. The bitrate is formatted like a time, e.g. 92f
     * becomes "92.0000k".
     */
    public static CommandResult extractAudioInternal(Context context, String inputFile, Float frmFrom, Float frmDuration, Float bitrate, String codec, String outputFile, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        
        if (frmFrom != null) {
            command.add("-ss");
            command.add(formatTime(frmFrom));
        }
        
        command.add("-i");
        command.add(inputFile);
        
        if (frmDuration != null) {
            command.add("-t");
            command.add(formatTime(frmDuration));
        }

        if (codec != null) {
            command.add("-c:a");
            command.add(codec);
        }

        if (bitrate != null) {
            command.add("-b:a");
            command.add(formatTime(bitrate) + "k");
        }

        command.add("-strict");
        command.add("-2");
        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }

    /**
     * AAC at 92k.
     */
    public static CommandResult extractAacAudio(Context context, String inputFile, Float frmFrom, Float frmDuration, String outputFile, LogListener logListener) {
        return extractAudioInternal(context, inputFile, frmFrom, frmDuration, 92f, "aac", outputFile, logListener);
    }

    /**
     * AC-3 at 160k.
     */
    public static CommandResult extractAc3Audio(Context context, String inputFile, Float frmFrom, Float frmDuration, String outputFile, LogListener logListener) {
        return extractAudioInternal(context, inputFile, frmFrom, frmDuration, 160f, "ac3", outputFile, logListener);
    }

    /**
     * Re-encodes to mpeg4 at the given size, rate and bitrate, with the transposes as a -vf chain
     * in the same order as encodeVideoInternal. size must be non-null, since its fields are read.
     */
    public static CommandResult transcodeVideo(Context context, String inputFile, String outputFile, Point size, Transpose transpose, Transpose overlayTranspose, float frameRate, int videoBitrate, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-i");
        command.add(inputFile);
        boolean transposed = transpose != Transpose.NONE || overlayTranspose != Transpose.NONE;

        if (transposed) {
            command.add("-vf");
            if (transpose != Transpose.NONE && overlayTranspose != Transpose.NONE) {
                command.add(String.format(Locale.US, "transpose=%d,transpose=%d", transpose.value, overlayTranspose.value));
            } else {
                command.add(String.format(Locale.US, "transpose=%d", transpose != Transpose.NONE ? transpose.value : overlayTranspose.value));
            }
        }
        command.add("-c:v");
        command.add("mpeg4");
        command.add("-s");
        command.add(String.format(Locale.US, "%dx%d", size.x, size.y));
        command.add("-r");
        command.add(formatTime(frameRate));
        command.add("-b:v");
        command.add(formatTime(videoBitrate) + "k");
        command.add("-strict");
        command.add("-2");
        command.add(outputFile);
        return executeChecked(context, command, logListener);
    }

    /**
     * Copies a raw resource to outputFile and marks it executable on success. Any failure is
     * swallowed and gives false. Each close is guarded separately, because either stream may still
     * be null when opening failed.
     */
    protected static boolean extractRawResource(Context context, int resourceId, File outputFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;

        try {
            inputStream = context.getResources().openRawResource(resourceId);
            outputStream = new FileOutputStream(outputFile);
            copyStream(inputStream, outputStream);
            result = true;
        } catch (Exception exc) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception exc) {
            }

            try {
                outputStream.close();
            } catch (Exception exc) {
            }
        }

        if (result) {
            outputFile.setExecutable(true);
        }
        return result;
    }

    /**
     * checkInstallState with deepCheck false yields SUCCESS, so the command runs and its exit code
     * decides the status. A CommandResult from the early return would carry exit code 1, an empty
     * log and the install status.
     */
    protected static CommandResult executeChecked(Context context, List<String> command, LogListener logListener) {
        ResultStatus status = checkInstallState(context, false);

        if (status != ResultStatus.SUCCESS) {
            return new CommandResult(command, "", 0, 1, status);
        }

        CommandResult commandResult = execute(context, command, logListener);
        commandResult.setResult(commandResult.exitCode == 0 ? ResultStatus.SUCCESS : ResultStatus.OPERATION_ERROR);
        return commandResult;
    }

    /**
     * extractAudio passes channels 0, and extractAudioDefault also passes frequency 0; a 0 leaves
     * -ar or -ac out so ffmpeg keeps its defaults. Their float times are boxed, so both -ss and -t
     * are always added.
     */
    public static CommandResult extractAudio(
        Context context,
        String inputFile,
        float frmFrom,
        float frmDuration,
        String outputFile,
        int frequency,
        LogListener logListener
    ) {
        return extractAudioWithParams(
                context,
                inputFile,
                frmFrom,
                frmDuration,
                outputFile,
                frequency,
                0,
                logListener
        );
    }

    public static CommandResult extractAudioDefault(
        Context context,
        String inputFile,
        float frmFrom,
        float frmDuration,
        String outputFile,
        LogListener logListener
    ) {
        return extractAudio(
                context,
                inputFile,
                frmFrom,
                frmDuration,
                outputFile,
                0,
                logListener
        );
    }

    /**
     * Both -ss and -t come before -i here, so both act as input options: seek, then read
     * frmDuration seconds. -vn drops video, and a frequency or channel count of 0 or less leaves
     * that option out.
     */
    public static CommandResult extractAudioWithParams(
        Context context,
        String inputFile,
        Float frmFrom,
        Float frmDuration,
        String outputFile,
        int frequency,
        int channels,
        LogListener logListener
    ) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");

        if (frmFrom != null) {
            command.add("-ss");
            command.add(formatTime(frmFrom));
        }

        if (frmDuration != null) {
            command.add("-t");
            command.add(formatTime(frmDuration));
        }

        command.add("-i");
        command.add(inputFile);
        command.add("-vn");

        if (frequency > 0) {
            command.add("-ar");
            command.add(String.valueOf(frequency));
        }

        if (channels > 0) {
            command.add("-ac");
            command.add(String.valueOf(channels));
        }

        command.add("-strict");
        command.add("-2");
        command.add(outputFile);

        return executeChecked(context, command, logListener);
    }

    /**
     * Copies the audio stream unchanged and drops video; nothing is re-encoded, so the output
     * extension must suit the source codec.
     */
    public static CommandResult extractAudioCopy(Context context, String inputFile, String outputFile, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-i");
        command.add(inputFile);
        command.add("-c:a");
        command.add("copy");
        command.add("-vn");
        command.add("-strict");
        command.add("-2");
        command.add(outputFile);
        return executeChecked(context, command, logListener);
    }

    public static CommandResult cutVideo(
        Context context,
        String videoInput,
        float videoCutFrom,
        float videoCutDuration,
        float frameRate,
        int outWidth,
        int outHeight,
        File outputDir,
        String videoOutputName,
        boolean noAutorotate,
        LogListener logListener
    ) {
        return cutVideoInternal(
                context,
                videoInput,
                videoCutFrom,
                videoCutDuration,
                frameRate,
                outWidth,
                outHeight,
                outputDir,
                videoOutputName,
                noAutorotate,
                false,
                logListener
        );
    }

    /**
     * Cuts videoCutDuration seconds starting at videoCutFrom, using input seeking, and re-encodes
     * at frameRate with -q:v 4 into outputDir/videoOutputName. -noautorotate, and -hwaccel
     * mediacodec when disallowSoftwareDecoder is set, both precede -i, so they apply to the input.
     */
    public static CommandResult cutVideoInternal(
        Context context,
        String videoInput,
        float videoCutFrom,
        float videoCutDuration,
        float frameRate,
        int outWidth,
        int outHeight,
        File outputDir,
        String videoOutputName,
        boolean noAutorotate,
        boolean disallowSoftwareDecoder,
        LogListener logListener
    ) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");

        if (noAutorotate) {
            command.add("-noautorotate");
        }

        command.add("-threads");
        command.add("1");

        if (disallowSoftwareDecoder) {
            command.add("-hwaccel");
            command.add("mediacodec");
        }

        command.add("-ss");
        command.add(formatTime(videoCutFrom));
        command.add("-i");
        command.add(videoInput);
        command.add("-t");
        command.add(formatTime(videoCutDuration));
        command.add("-r");
        command.add(formatTime(frameRate));
        command.add("-q:v");
        command.add("4");

        // -1 in both dimensions means no scaling. If only one dimension is -1, scale derives it
        // from the aspect ratio, e.g. -1 and 720 give "scale=-1:720".
        if (outWidth != -1 || outHeight != -1) {
            command.add("-vf");
            command.add(String.format(Locale.US, "scale=%d:%d", outWidth, outHeight));
            command.add("-sws_flags");
            command.add("bilinear");
        }

        command.add(new File(outputDir, videoOutputName).getAbsolutePath());

        return executeChecked(context, command, logListener);
    }

    /**
     * Re-encodes a segment to mpeg4 without audio. The input's display rotation is reset when
     * supported, then scale, transposes and the caller's filters form one -vf chain, and the
     * output's rotate metadata is set to 0.
     */
    public static CommandResult renderVideo(
        Context context,
        String inputVideoPath,
        String outputPath,
        float cutFrom,
        float cutDuration,
        Transpose transpose,
        Transpose overlayTranspose,
        float frameRate,
        int videoBitrate,
        Point resize,
        String filters,
        boolean noAutorotate,
        LogListener logListener
    ) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");

        if (noAutorotate) {
            command.add("-noautorotate");
        }

        // reset the display rotation of the input
        if (supportsDisplayRotation(context)) {
            command.add("-display_rotation:v:0");
            command.add("0");
        }

        command.add("-ss");
        command.add(formatTime(cutFrom));
        command.add("-i");
        command.add(inputVideoPath);
        command.add("-t");
        command.add(formatTime(cutDuration));

        StringBuilder filterChain = new StringBuilder();
        if (resize != null) {
            filterChain.append(String.format(Locale.US, "scale=%d:%d,", resize.x, resize.y));
        }

        boolean transposed = transpose != Transpose.NONE || overlayTranspose != Transpose.NONE;
        if (transposed) {
            if (transpose != Transpose.NONE && overlayTranspose != Transpose.NONE) {
                filterChain.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transpose.value, overlayTranspose.value));
            } else {
                filterChain.append(String.format(Locale.US, "transpose=%d,", transpose != Transpose.NONE ? transpose.value : overlayTranspose.value));
            }
        }

        // Earlier parts end with a comma, so the caller's filters append cleanly: resize 640x360,
        // transpose CLOCK and "hue=s=0" give "scale=640:360,transpose=1,hue=s=0". Without caller
        // filters, the trailing comma is removed instead.
        if (filters != null && filters.length() > 0) {
            filterChain.append(filters);
        } else if (filterChain.length() > 0) {
            filterChain.deleteCharAt(filterChain.length() - 1);
        }

        if (filterChain.length() > 0) {
            command.add("-vf");
            command.add(filterChain.toString());
        }

        command.add("-metadata:s:v");
        command.add("rotate=0");
        command.add("-c:v");
        command.add("mpeg4");
        command.add("-r");
        command.add(formatTime(frameRate));
        command.add("-b:v");
        command.add(formatTime(videoBitrate) + "k");
        command.add("-sws_flags");
        command.add("bilinear");
        command.add("-c:a");
        command.add("copy");
        // -an removes audio from the output.
        command.add("-an");
        command.add("-strict");
        command.add("-2");
        command.add(outputPath);

        return executeChecked(context, command, logListener);
    }

    /**
     * Runs ffmpeg with only an input, so it prints the input dump and writes nothing, and the log
     * is parsed whatever the exit code. A parsed VideoInfo is stored as data and sets the status
     * to SUCCESS over what executeChecked chose; if parsing returns null, data is null and the
     * status is kept.
     */
    public static CommandResult probeVideoInfo(Context context, String path) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-hide_banner");
        command.add("-i");
        command.add(path);
        CommandResult commandResult = executeChecked(context, command, null);
        commandResult.setData(parseVideoInfo(commandResult.log));

        if (commandResult.data != null) {
            commandResult.result = ResultStatus.SUCCESS;
        }

        return commandResult;
    }

    /**
     * Copies the video stream unchanged to output and drops audio.
     */
    public static CommandResult copyVideoNoAudio(Context context, String input, String output, LogListener logListener) {
        List<String> command = new LinkedList<>();
        command.add(getFfmpegBinary(context).getAbsolutePath());
        command.add("-y");
        command.add("-i");
        command.add(input);
        command.add("-c:v");
        command.add("copy");
        command.add("-an");
        command.add("-strict");
        command.add("-2");
        command.add(output);
        return executeChecked(context, command, logListener);
    }

    /**
     * Four decimals with Locale.US, so the decimal separator is a dot whatever the device locale;
     * 1.5f gives "1.5000". The same format serves times, rates and bitrates.
     */
    protected static String formatTime(float progress) {
        return String.format(Locale.US, "%.4f", progress);
    }
}
