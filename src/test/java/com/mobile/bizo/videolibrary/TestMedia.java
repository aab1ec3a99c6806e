package com.mobile.bizo.videolibrary;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Test clips made with Debian's ffmpeg, and the app pointed at the stubs/lib encoder scripts. */
public final class TestMedia {

	private TestMedia() {
	}

	public static void useStubEncoders(Context context) {
		context.getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
	}

	/** A clip of the given length and size with a test picture and a sine tone. */
	public static File makeClip(File dir, String name, float seconds, int width, int height) throws IOException, InterruptedException {
		File out = new File(dir, name);
		dir.mkdirs();
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
				"-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
				"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
				"-shortest", "-c:v", "mpeg4", "-c:a", "aac", out.getAbsolutePath()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("ffmpeg failed making " + out);
		}
		return out;
	}
}
