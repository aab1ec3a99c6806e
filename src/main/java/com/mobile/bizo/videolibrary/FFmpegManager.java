/*
 * Runs a bundled ffmpeg executable as a child process to probe, trim, transcode, split into
 * frames, encode, concatenate and mux media files. installFfmpeg copies an architecture-matched
 * binary from raw resources to <filesDir>/ffmpeg and tests it with "-version". If no bundled
 * binary works, it falls back to a download, and it records the installed version and name in the
 * "ffmpeg_preferences" shared preferences. Each operation method builds an argument list and
 * passes it to executeCommand, which makes sure a binary file exists and then calls runProcess.
 * While the child runs, runProcess records its pid in runningPids and as a "pid_<n>" preference
 * key, so getSavedPids can later return pids that were never cleared.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FFmpeg wrapper, calls our own FFmpeg executable stored in raw resources
 *
 */
public class FFmpegManager {

	/**
	 * readApkVersion parses only the first line of this resource as an int and compares it with
	 * the stored "version" preference to decide whether to reinstall.
	 */
	private static int versionResId = R.raw.version_ffmpeg; // raw resource holding the bundled ffmpeg version number

	/**
	 * When true, runProcess starts nothing and returns exit code -1 with a fixed message, so every
	 * check and every operation reports failure.
	 */
	public static boolean disabled = false;
	/**
	 * Wrapped in a synchronized set so concurrent runProcess calls can add and remove entries; an
	 * entry is added after a process starts and removed in runProcess's finally block.
	 */
	public static Set<Integer> runningPids = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Clears the pid from memory and from preferences; commit writes synchronously, so the key is
	 * gone on disk before this returns.
	 */
	private static void removeSavedPid(Context context, int pid) {
		runningPids.remove(Integer.valueOf(pid));

		SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove("pid_" + pid);
		editor.commit();
	}

	/**
	 * Rebuilds the set from preference keys, which persist on disk and outlive runningPids; for
	 * example "pid_1234" gives 1234 via substring(4), while a malformed key such as "pid_x" is
	 * logged and skipped.
	 */
	public static Set<Integer> getSavedPids(Context context) {
		Set<Integer> savedPids = new HashSet<Integer>();

		SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();
		for (String key : allEntries.keySet()) {
			if (key.startsWith("pid_")) {
				try {
					savedPids.add(Integer.parseInt(key.substring(4)));
				} catch (NumberFormatException e) {
					Log.e(FFmpegManager.class.getSimpleName(), "parsing saved pid failed, key=" + key);
				}
			}
		}

		return savedPids;
	}

	/**
	 * Removes only keys with the "pid_" prefix, so the "version" and "name" entries survive; it
	 * iterates a copy of the key set taken before any removal.
	 */
	public static void clearSavedPids(Context context) {
		runningPids.clear();

		SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		Set<String> savedPids = new HashSet<String>(prefs.getAll().keySet());
		for (String key : savedPids) {
			if (key.startsWith("pid_")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/**
	 * Adapts a ProgressCallback so it can be passed as the listener argument of the operation
	 * methods below.
	 */
	public static ProgressListener wrapCallback(ProgressCallback callback) {
		return new CallbackProgressListener(callback);
	}

	/**
	 * Ensures presence of ffmpeg binary installed in app files dir
	 *
	 * @param context
	 * @return
	 */
	public static FFmpegResult ensureInstalled(Context context) {
		return installFfmpeg(context, true);
	}

	/**
	 * With checkVersion true, an existing binary is run and its stored version is compared with
	 * the resource version; with false, only the file's existence is checked. Returns SUCCESS,
	 * INSTALL_ERROR when a resource copy fails, or ARCHITECTURE_NOT_SUPPORTED when neither the
	 * resources nor the download produce a runnable binary.
	 */
	private static FFmpegResult installFfmpeg(Context context, boolean checkVersion) {
		File targetFfmpegFile = getFfmpegFile(context);
		boolean installNeeded = !targetFfmpegFile.exists();

		if (!installNeeded && checkVersion) {
			boolean workingFfmpeg = isFfmpegWorking(context);
			// The stored version defaults to 0. For example, stored 3 against resource 4 forces a
			// reinstall, while stored 4 against resource 4 keeps a working binary.
			int installedVersion = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE).getInt("version", 0);
			boolean upToDateVersion = workingFfmpeg && installedVersion >= readApkVersion(context);
			installNeeded = !workingFfmpeg || !upToDateVersion;
		}

		if (installNeeded) {
			// Try to get specific ffmpeg from resources
			String archStr = System.getProperty("os.arch").toLowerCase(Locale.US);
			Log.i(FFmpegManager.class.getSimpleName(), "os.arch=" + archStr);

			Architecture architecture;
			if (archStr.startsWith("arm")) {
				architecture = Architecture.ARM;
			} else if (archStr.startsWith("i686") || archStr.startsWith("x86") || archStr.startsWith("i386")) {
				architecture = Architecture.X86;
			} else if (archStr.startsWith("mips")) {
				architecture = Architecture.MIPS;
			} else {
				architecture = Architecture.UNKNOWN;
			}

			boolean preferPie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; // android 4.1+ tries the pie binaries first
			// in any case we try first what we think will have greater chance of success then (if failed) fallback to the second naming
			List<Integer> binaryResIds = new ArrayList<Integer>(preferPie ? architecture.ffmpegPieResIds : architecture.ffmpegResIds);
			binaryResIds.addAll(preferPie ? architecture.ffmpegResIds : architecture.ffmpegPieResIds);

			Integer workingBinaryResId = null;

			// Every candidate overwrites the same target file, and the first one that passes
			// isFfmpegWorking is kept. A failed copy returns at once without trying the remaining
			// candidates.
			for (Integer binaryResId : binaryResIds) {
				boolean copySuccess = copyRawResource(context, binaryResId, targetFfmpegFile);

				if (!copySuccess) {
					return FFmpegResult.INSTALL_ERROR;
				}

				boolean workingFfmpeg = isFfmpegWorking(context);
				if (workingFfmpeg) {
					workingBinaryResId = binaryResId;
					break;
				}
			}

			// No bundled binary ran, so the last copied candidate is deleted and a downloaded
			// binary is written to the same path. A download that fails or does not run is deleted
			// again, so no unusable file is left behind.
			if (workingBinaryResId == null) {
				targetFfmpegFile.delete();
				boolean downloadSuccess = FFmpegDownloader.getInstance().download(context, targetFfmpegFile);
				if (downloadSuccess) {
					boolean workingFfmpeg = isFfmpegWorking(context);
					if (!workingFfmpeg) {
						targetFfmpegFile.delete();
						return FFmpegResult.ARCHITECTURE_NOT_SUPPORTED;
					}

					// The resource version is stored for the downloaded binary too, so the next
					// ensureInstalled check treats it as up to date.
					saveVersion(context, readApkVersion(context));
					saveInstalledName(context, "ffmpeg_downloaded");
					return FFmpegResult.SUCCESS;
				} else {
					targetFfmpegFile.delete();
					return FFmpegResult.ARCHITECTURE_NOT_SUPPORTED;
				}
			}

			// Success, ffmpeg from resources is installed

			saveVersion(context, readApkVersion(context));
			try {
				// Stores the resource entry name of the binary that passed the check.
				saveInstalledName(context, context.getResources().getResourceEntryName(workingBinaryResId));
			} catch (Resources.NotFoundException e) {
				// no resource name, so no installed name is saved
			}
			return FFmpegResult.SUCCESS;
		}

		// Working ffmpeg is already installed
		return FFmpegResult.SUCCESS;

	}

	/**
	 * apply writes asynchronously, unlike the synchronous commit used for pid keys.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private static void saveVersion(Context context, int version) {
		SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt("version", version);
		editor.apply();
	}
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private static void saveInstalledName(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("name", name);
		editor.apply();
	}

	/**
	 * Returns 0 when the resource is missing, empty or not numeric; since 0 is also the stored
	 * default, a working binary with a stored 0 still passes the >= check.
	 */
	private static int readApkVersion(Context context) {
		InputStream in = null;
		int version = 0;
		try {
			in = context.getResources().openRawResource(versionResId);

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			version = Integer.parseInt(line);
		} catch (Exception ex) {
			Log.e(FFmpegManager.class.getSimpleName(), "readApkFFmpegVersion exception", ex);
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}

		return version;
	}

	/**
	 * Truncates and overwrites target, closes both streams before marking the file executable, and
	 * returns false only on an IOException.
	 */
	private static boolean copyRawResource(Context context, int resId, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getResources().openRawResource(resId);
			out = new FileOutputStream(target);
			copyStream(in, out);
		} catch (IOException ex) {
			return false;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		// ProcessBuilder can only start the copied file if it has the execute bit; the return
		// value of setExecutable is not checked.
		target.setExecutable(true);

		return true;
	}

	/**
	 * A missing or empty file has length 0 and fails without spawning anything. Otherwise the
	 * binary is run with "-version" directly through runProcess, bypassing the install step, and
	 * only exit code 0 counts as working.
	 */
	private static boolean isFfmpegWorking(Context context) {
		File targetFfmpegFile = getFfmpegFile(context);
		if (targetFfmpegFile.length() == 0) {
			return false;
		}

		List<String> command = new LinkedList<String>();
		command.add(targetFfmpegFile.getAbsolutePath());
		command.add("-version");

		FFmpegCommandResult checkResult = runProcess(context, command, null);

		return checkResult.exitCode == 0;
	}

	/**
	 * Copies in 10 KiB chunks until read returns -1 or 0.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		int len;
		byte[] buf = new byte[1024 * 10];
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * This single path is shared by installation, the working check and every command.
	 */
	protected static File getFfmpegFile(Context context) {
		return new File(context.getFilesDir(), "ffmpeg");
	}

	/**
	 * Uses Locale.US so the decimal separator is always a dot, for example 1.5f gives "1.5000". It
	 * is also used for fps and bitrate, so a bitrate of 800 becomes "800.0000k".
	 */
	private static String formatSeconds(float seconds) {
		return String.format(Locale.US, "%.4f", seconds);
	}

	/**
	 * Same as executing "ffmpeg -noautorotate -version" command.
	 *
	 * @param context
	 * @return true if working ffmpeg was found and can be executed
	 */
	public static boolean canRunFfmpeg(Context context) {
		// Runs the installed file without installing it first, and fails for a binary that rejects
		// the -noautorotate option.
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-noautorotate");
		command.add("-version");

		FFmpegCommandResult ffmpegResult = runProcess(context, command, null);

		return ffmpegResult.exitCode == 0;
	}

	/**
	 * Retrieves information about video file or (other supported formats?)
	 *
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static FFmpegCommandResult getVideoInfo(Context context, String fileName) {
		// Build command and execute
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-hide_banner");
		command.add("-i");
		command.add(fileName);

		// Extract data
		FFmpegCommandResult ffmpegResult = executeCommand(context, command, null);
		if (ffmpegResult.output != null) {
			Point videoSize = null;
			int rotation = 0;
			Float videoDuration = null;
			Float videoStart = null;
			boolean videoFound = false;
			boolean audioFound = false;
			Pattern videoPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Video"); // Stream #0:1: Video: ...
			Pattern audioPattern = Pattern.compile("\\s*Stream #\\d+:\\d+(\\(\\w+\\)\\s*)*:\\s*Audio");
			Pattern videoSizePattern = Pattern.compile(",\\s*(\\d+)x(\\d+)\\s*"); // like: Video: mpeg4 (Simple Profile), yuv420p, 512x288, 400 kb/s, 25 fps, 25 tbr, 12800 tbn, 25 tbc'
			Pattern rotationPattern = Pattern.compile("\\s*rotate\\s*:\\s*(\\-?\\d+)");
			Pattern videoDurationPattern = Pattern.compile("\\s*Duration:\\s*(\\d+):(\\d+):(\\d+)(\\.\\d+)?,");
			Pattern videoStartPattern = Pattern.compile("\\s*start:\\s*(-)?([0-9]+(\\.[0-9]+))");
			try {
				// Each line can feed at most one branch of this chain, and the duration branch is
				// checked first.
				for (String line : ffmpegResult.output.split("\\r?\\n")) {
					Matcher videoDurationMatcher;
					if (videoDuration == null && (videoDurationMatcher = videoDurationPattern.matcher(line)).find()) {
						int h = Integer.parseInt(videoDurationMatcher.group(1));
						int m = Integer.parseInt(videoDurationMatcher.group(2));
						int s = Integer.parseInt(videoDurationMatcher.group(3));
						float ss = videoDurationMatcher.group(4) != null ? Float.parseFloat(videoDurationMatcher.group(4)) : 0;
						// For example, "Duration: 00:01:02.50, start: 0.000000" gives 0*3600 +
						// 1*60 + 2 + 0.50 = 62.5 seconds, and the start value on the same line
						// gives 0.0.
						videoDuration = h * 60 * 60 + m * 60 + s + ss;
						Matcher videoStartMatcher = videoStartPattern.matcher(line);
						if (videoStartMatcher.find()) {
							// A leading minus flips the sign, so "start: -0.040000" gives -0.04;
							// the pattern requires a fractional part.
							videoStart = (videoStartMatcher.group(1) != null ? -1 : 1) * Float.parseFloat(videoStartMatcher.group(2));
						}
					} else if (!videoFound && videoPattern.matcher(line).find()) {
						videoFound = true;
						Matcher sizeMatcher = videoSizePattern.matcher(line);
						if (sizeMatcher.find()) {
							int width = Integer.parseInt(sizeMatcher.group(1));
							int height = Integer.parseInt(sizeMatcher.group(2));
							videoSize = new Point(width, height);
						}
					} else {
						if (rotationPattern != null) {
							Matcher rotationMatcher = rotationPattern.matcher(line);
							if (rotationMatcher.find()) {
								// For example, "rotate          : 90" gives 90. The pattern is
								// then set to null, so later rotate lines are ignored, and the
								// continue skips the audio test for this line.
								rotation = Integer.parseInt(rotationMatcher.group(1));
								// only the first rotation found is used
								rotationPattern = null;
								continue;
							}
						}
						// The audio check runs only in this fallback branch, so a line already
						// taken by the duration or video branch is never tested for audio.
						if (!audioFound && audioPattern.matcher(line).find()) {
							audioFound = true;
						}
					}
				}
				if (videoFound) {
					// VideoInfo is built only when a video stream line was seen; size, duration
					// and start may still be null inside it.
					ffmpegResult.setVideoInfo(new VideoInfo(videoSize, rotation, videoDuration, videoStart, audioFound));
				}
			} catch (Exception ex) {
				// Parsing errors are only logged; the result keeps the status set by
				// executeCommand and gets no video info.
				Log.e(FFmpegManager.class.getSimpleName(), "extractVideoInfo exception", ex);
			}
		}

		if (ffmpegResult.videoInfo != null) {
			ffmpegResult.result = FFmpegResult.SUCCESS;
		}

		return ffmpegResult;
	}

	/**
	 * Transcodes video, extracts preset of source file (or can cut source video and transconde it)
	 *
	 * @param context
	 * @param inputFileName     file to transcode
	 * @param outputFileName    result of transcode operation
	 * @param startInSeconds    start of trimmed video in source file (in seconds)
	 * @param durationInSeconds duration of trimmed video (in seconds)
	 * @param transposeA        first transpose operation to apply
	 * @param transposeB        second transpose operation to apply
	 * @param fps               output frame rate
	 * @param bitrate           in kbits/s
	 * @param sizeXY            null means keep original size
	 * @param progress          optional progress callback
	 * @return
	 */
	public static FFmpegCommandResult transcodeVideo(Context context, String inputFileName, String outputFileName, float startInSeconds, float durationInSeconds, Transpose transposeA, Transpose transposeB, float fps, int bitrate, Point sizeXY, String paletteFileName, boolean keepTimestamps, ProgressListener progress) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.
		if (keepTimestamps) {
			command.add("-noautorotate");
		}

		// -ss before -i seeks in the input, while -t after -i limits the output duration.
		command.add("-ss");
		command.add(formatSeconds(startInSeconds));

		command.add("-i");
		command.add(inputFileName);

		command.add("-t");
		command.add(formatSeconds(durationInSeconds));

		// Builds the filter chain as scale followed by the transposes, each with a trailing comma
		// that is trimmed below. For example, a 640x360 size and transposeA with value 1 give
		// "scale=640:360,transpose=1".
		StringBuilder filters = new StringBuilder();
		if (sizeXY != null) {
			filters.append(String.format(Locale.US, "scale=%d:%d,", sizeXY.x, sizeXY.y));
		}

		if (transposeA != Transpose.NONE || transposeB != Transpose.NONE) {
			if (transposeA != Transpose.NONE && transposeB != Transpose.NONE) {
				filters.append(String.format(Locale.US, "transpose=%d,transpose=%d,", transposeA.value, transposeB.value));
			} else {
				Transpose t = transposeA != Transpose.NONE ? transposeA : transposeB;
				filters.append(String.format(Locale.US, "transpose=%d,", t.value));
			}
		}
		if (filters.length() > 0) {
			filters.deleteCharAt(filters.length() - 1); // trim last ,
		}
		if (filters.length() > 0) {
			command.add("-vf");
			command.add(filters.toString());
		}

		// Resets the rotate tag on the output video stream.
		command.add("-metadata:s:v");
		command.add("rotate=0");

		command.add("-c:v");
		command.add("mpeg4");
		command.add("-r");
		command.add(formatSeconds(fps));
		command.add("-b:v");
		command.add(formatSeconds(bitrate) + "k");
		command.add("-sws_flags");
		command.add("bilinear");
		command.add("-c:a");
		command.add("copy");

		command.add("-an"); // disable audio

		// "-strict -2" lets ffmpeg use encoders it marks as experimental.
		command.add("-strict");
		command.add("-2");

		command.add(outputFileName);

		return executeCommand(context, command, progress);
	}

	public static FFmpegCommandResult extractFrames(Context context, String inputFileName, float startInSeconds, float durationInSeconds, float fps, int sizeX, int sizeY, File outputFolder, String outputFileName, boolean keepTimestamps, ProgressListener progress) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.
		if (keepTimestamps) {
			command.add("-noautorotate");
		}

		// Limits ffmpeg to one thread.
		command.add("-threads");
		command.add("1");

		command.add("-ss");
		command.add(formatSeconds(startInSeconds));

		command.add("-i");
		command.add(inputFileName);

		command.add("-t");
		command.add(formatSeconds(durationInSeconds));

		command.add("-r");
		command.add(formatSeconds(fps));

		// Sets a fixed quality level instead of a bitrate for the extracted images.
		command.add("-q:v");
		command.add("4");

		// Scaling is added when either dimension differs from -1, which ffmpeg's scale filter
		// takes as "keep aspect ratio", for example 320 and -1.
		if (sizeX != -1 || sizeY != -1) {
			command.add("-vf");
			command.add(String.format(Locale.US, "scale=%d:%d", sizeX, sizeY));
			command.add("-sws_flags");
			command.add("bilinear");
		}

		command.add(new File(outputFolder, outputFileName).getAbsolutePath());

		return executeCommand(context, command, progress);
	}

	public static FFmpegCommandResult encodeImageSequence(Context context, String inputPattern, int startFrameNumber, String outputFileName, float fps, int bitrate, ProgressListener progress) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.

		command.add("-threads");
		command.add("1");

		// Tells the image sequence demuxer which index in the input pattern is the first frame.
		command.add("-start_number");
		command.add(String.valueOf(startFrameNumber));

		Float inputFps = null;
		if (inputFps != null) {
			command.add("-framerate");
			command.add(formatSeconds(inputFps));
		}

		command.add("-i");
		command.add(inputPattern);

		command.add("-c:v");
		command.add("mpeg4");
		command.add("-r");
		command.add(formatSeconds(fps));
		command.add("-b:v");
		command.add(formatSeconds(bitrate) + "k");

		command.add(outputFileName);

		return executeCommand(context, command, progress);
	}

	public static FFmpegCommandResult concatFiles(Context context, File inputFilesFile, File inputAudioFile, int rotation, String outputFileName, ProgressListener progress) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.
		// The concat demuxer reads a list file of inputs; "-safe 0" allows absolute paths in that
		// list.
		command.add("-safe");
		command.add("0");
		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(inputFilesFile.getAbsolutePath());
		// With an audio file, the audio is re-encoded to AAC at 92 kbit/s while the video is
		// stream-copied.
		if (inputAudioFile != null) {
			command.add("-i");
			command.add(inputAudioFile.getAbsolutePath());
			command.add("-strict");
			command.add("-2");
			command.add("-c:a");
			command.add("aac");
			command.add("-b:a");
			command.add("92k");
		}
		command.add("-c:v");
		command.add("copy");
		// The rotate tag is written only for a non-zero rotation.
		if (rotation != 0) {
			command.add("-metadata:s:v:0");
			command.add(String.format(Locale.US, "rotate=%d", rotation));
		}
		command.add(outputFileName);

		return executeCommand(context, command, progress);
	}

	public static FFmpegCommandResult mergeAudioVideo(Context context, File inputVideoFilesFile, File inputAudioFile, String outputFileName, ProgressListener progress) {
		boolean addAudio = inputAudioFile != null;

		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.

		// The audio file is added first, so input 0 is audio and input 1 is the concat list, which
		// is what the maps "0:a" and "1:v" rely on. Without audio, ffmpeg's default stream
		// selection applies.
		if (addAudio) {
			command.add("-i");
			command.add(inputAudioFile.getAbsolutePath());
		}

		command.add("-safe");
		command.add("0");
		command.add("-f");
		command.add("concat");
		command.add("-i");
		command.add(inputVideoFilesFile.getAbsolutePath());
		if (addAudio) {
			command.add("-map");
			command.add("0:a");
			command.add("-map");
			command.add("1:v");
		}
		command.add("-c:v");
		command.add("copy");
		command.add("-c:a");
		command.add("copy");
		command.add("-strict");
		command.add("-2");
		command.add(outputFileName);

		return executeCommand(context, command, progress);
	}

	public static FFmpegCommandResult extractAudio(Context context, String inputFileName, float startInSeconds, float durationInSeconds, String outputFileName, int sampleRate, ProgressListener progress) {
		List<String> command = new LinkedList<String>();
		command.add(getFfmpegFile(context).getAbsolutePath());
		command.add("-y"); // Overwrite output files without asking.
		// Here both -ss and -t come before -i, so both apply to reading the input.
		command.add("-ss");
		command.add(formatSeconds(startInSeconds));
		command.add("-t");
		command.add(formatSeconds(durationInSeconds));
		command.add("-i");
		command.add(inputFileName);
		command.add("-vn"); // disable video
		// The output sample rate is set only for positive values; otherwise ffmpeg chooses it.
		if (sampleRate > 0) {
			command.add("-ar");
			command.add(String.valueOf(sampleRate));
		}
		command.add("-strict");
		command.add("-2");
		command.add(outputFileName);

		return executeCommand(context, command, progress);
	}

	/**
	 * Installs ffmpeg if needed and executes the ffmpeg command
	 *
	 * @param context
	 * @param command
	 * @param listener optional listener for progress of ffmpeg operation
	 * @return
	 */
	protected static FFmpegCommandResult executeCommand(Context context, List<String> command, ProgressListener listener) {
		// Only checks that the binary file exists, installing it if not. On failure, no process
		// starts and the result carries exit code 1 and the install status.
		FFmpegResult installed = installFfmpeg(context, false);
		if (installed != FFmpegResult.SUCCESS) {
			return new FFmpegCommandResult(command, "", 0, 1, installed);
		}
		FFmpegCommandResult result = runProcess(context, command, listener);
		// Maps exit code 0 to SUCCESS and any other code to OPERATION_ERROR.
		result.setResult(result.exitCode == 0 ? FFmpegResult.SUCCESS : FFmpegResult.OPERATION_ERROR);
		return result;
	}

	/**
	 * Runs the command synchronously, reading its output in a separate thread
	 *
	 * @param context
	 * @param command
	 * @param listener if not null it gets progress of the operation
	 * @return
	 */
	private static FFmpegCommandResult runProcess(Context context, List<String> command, final ProgressListener listener) {
		if (disabled) {
			return new FFmpegCommandResult(command, "FFmpegManager disabled", 0, -1);
		}

		long start = System.nanoTime();

		final StringBuilder output = new StringBuilder();

		ProcessBuilder procBuilder = new ProcessBuilder(command);

		Process proc;
		try {
			// If the process fails to start, the stack trace becomes the output and the exit code
			// is 31, and no pid is recorded.
			proc = procBuilder.start();
		} catch (IOException ex) {
			Log.e(FFmpegManager.class.getSimpleName(), "IOException starting process", ex);
			StringWriter exStr = new StringWriter();
			ex.printStackTrace(new PrintWriter(exStr));
			output.append(exStr.toString());
			return new FFmpegCommandResult(command, output.toString(), 0, 31);
		}

		// pid is read from the process' private "pid" field and saved while the process runs
		int savedPid = (int) getProcessId(proc);
		if (savedPid > 0) {
			runningPids.add(Integer.valueOf(savedPid));

			SharedPreferences prefs = context.getSharedPreferences("ffmpeg_preferences", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean("pid_" + savedPid, true);
			editor.commit();
		}

		// The reader gets the process, the listener and the shared output builder. Draining output
		// on another thread keeps the child from stalling on a full pipe while this thread waits.
		ProcessOutputReader procOutReader = new ProcessOutputReader(proc, listener, output);
		Thread procOutReaderThread = new Thread(procOutReader);
		procOutReaderThread.start();

		int exitCode = -1;
		try {
			try {
				// The code waits for the process first and then joins the reader, so the output is
				// complete before toString. An interrupt during waitFor sets exit code 15.
				exitCode = proc.waitFor();
				try {
					procOutReaderThread.join();
				} catch (InterruptedException ex) {
					Log.e(FFmpegManager.class.getSimpleName(), "Process interrupted!", ex);
				}
			} catch (InterruptedException ex) {
				exitCode = 15;
				Log.e(FFmpegManager.class.getSimpleName(), "Process interrupted!", ex);
			}
		} finally {
			// Runs on every path after a successful start; removing -1 matches no stored pid, and
			// destroy releases the process.
			removeSavedPid(context, savedPid);

			proc.destroy();
		}

		// Converts nanoseconds to seconds, for example 2,500,000,000 ns gives 2.5.
		float time = (System.nanoTime() - start) / 1000000000f;

		return new FFmpegCommandResult(command, output.toString(), time, exitCode);
	}

	/**
	 * Reads the process object's private "pid" field by reflection; any exception, such as the
	 * field not existing or access being refused, gives -1. The method is synchronized on the
	 * class.
	 */
	private synchronized static long getProcessId(final Process p) {
		long result = -1;
		try {
			Field f = p.getClass().getDeclaredField("pid");
			f.setAccessible(true);
			result = f.getLong(p);
			f.setAccessible(false);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

}
