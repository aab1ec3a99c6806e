/*
 * Runs VideoUtils' probe and frame-cutting calls against clips that ffmpeg makes, with the app's
 * native library folder pointed at the stubs/lib scripts. It checks both the results for a real
 * clip and how a missing input is reported.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
	private Context context;
	private File dir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// This is set before each test so that the VideoUtils calls below find the stubs/lib
		// scripts.
		TestMedia.useStubEncoders(context);
		dir = context.getFilesDir();
	}

	@Test
	public void probesAndCutsARealClip() throws Exception {
		File clip = TestMedia.makeClip(dir, "in.mp4", 2, 320, 240);

		VideoUtils.CommandResult probe = VideoUtils.probeVideoInfo(context, clip.getAbsolutePath());
		assertEquals(VideoUtils.ResultStatus.SUCCESS, probe.getResult());
		VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) probe.getData();
		assertEquals(320, info.resolution.x);
		assertEquals(240, info.resolution.y);
		assertEquals(2f, info.duration, 0.1f);
		assertTrue(info.hasAudio);

		File frames = new File(dir, "frames");
		frames.mkdirs();
		VideoUtils.CommandResult cut = VideoUtils.cutVideoInternal(context, clip.getAbsolutePath(), 0.5f, 1f, 25f,
				160, 120, frames, "frame%d.jpg", false, false, null);
		assertEquals(VideoUtils.ResultStatus.SUCCESS, cut.getResult());
		int count = frames.list().length;
		// The range allows 25 ± 1 frames, the product of the 1f and 25f arguments, leaving one
		// frame of slack either way at the cut's edges.
		assertTrue("frames written: " + count, count >= 24 && count <= 26);
	}

	@Test
	public void missingInputFailsTheCodesWay() {
		String missing = new File(dir, "missing.mp4").getAbsolutePath();
		// The probe reads ffmpeg's log whatever the exit code: a missing file gives no size and no duration.
		VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) VideoUtils.probeVideoInfo(context, missing).getData();
		assertNull(info.resolution);
		assertNull(info.duration);

		// With no input file the run exits non-zero, and the test expects that to come back as
		// OPERATION_ERROR rather than SUCCESS.
		VideoUtils.CommandResult cut = VideoUtils.cutVideoInternal(context, missing, 0f, 1f, 25f, -1, -1, dir,
				"f%d.jpg", false, false, null);
		assertNotEquals(0, cut.exitCode);
		assertEquals(VideoUtils.ResultStatus.OPERATION_ERROR, cut.getResult());
	}
}
