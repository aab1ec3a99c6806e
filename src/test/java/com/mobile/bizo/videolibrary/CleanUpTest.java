/*
 * Checks the editor clean-up chain and thumbnail creation. setUp leaves a frame file in the
 * processing temp folder and saves pid 4242; tearDown clears the saved pids. fireWatchdog arms an
 * EditorCleanAlarmHandler for a given editor pid, fires its scheduled alarm and returns the
 * service intent the alarm started. That service must delete the leftover and kill the saved pid
 * only when the editor pid is not this process's own. The third test starts the menu with a video
 * that has no thumbnail and waits until one is written.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.MakeVideoTest.idle;
import static com.mobile.bizo.videolibrary.MakeVideoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** Clean-up: the watchdog's alarm starts EditorCleanService, which removes leftovers; missing thumbnails are made. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class CleanUpTest {
	private Application app;
	private File leftover;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The leftover the clean-up must remove, or keep when the editor is still alive.
		leftover = new File(FilePaths.getProcessingTempDir(app), "frames_0/frame1.jpg");
		leftover.getParentFile().mkdirs();
		Files.writeString(leftover.toPath(), "frame");
		// An encoder that was running when the editing process died.
		VideoUtils.savePid(app, 4242);
	}

	@After
	public void tearDown() {
		VideoUtils.clearPids(app);
	}

	@Test
	public void alarmOfADeadEditorCleansUp() throws Exception {
		// 99999 is not this process's pid, so the editor counts as dead.
		Intent service = fireWatchdog(99999);
		assertEquals(EditorCleanService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(EditorCleanService.class, service).create().startCommand(0, 1);
		// Clean-up runs in the background: the file goes, saved pid 4242 is killed, and the saved
		// list is emptied.
		waitFor(() -> !leftover.exists(), 10);
		assertTrue(ShadowProcess.wasKilled(4242));
		assertTrue(VideoUtils.getSavedPids(app).isEmpty());
	}

	@Test
	public void alarmOfTheLiveEditorKeepsItsFiles() throws Exception {
		// The watchdog names this very process, so the editor is alive. The 500 ms sleep and the
		// idle give any background work time to run before the test asserts that nothing changed.
		Intent service = fireWatchdog(EditorTask.findOwnPid(app));
		Robolectric.buildService(EditorCleanService.class, service).create().startCommand(0, 1);
		Thread.sleep(500);
		idle();
		assertTrue(leftover.exists());
		assertEquals(1, VideoUtils.getSavedPids(app).size());
	}

	@Test
	public void menuStartMakesMissingThumbnails() throws Exception {
		File video = new File(FilePaths.getCustomMoviesDir(app), "video_2026-01-01T08.00.00.mp4");
		// A 1 s, 160 by 120 clip in the movies folder, with no thumbnail yet.
		TestMedia.makeClip(video.getParentFile(), video.getName(), 1, 160, 120);
		// The frame the platform's retriever decodes from it.
		ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), 1, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		File thumb = FilePaths.getThumbFile(app, "video_2026-01-01T08.00.00.jpg");
		MakeVideoTest.userAnswered(app);

		VideoEditor menu = Robolectric.buildActivity(VideoEditor.class).setup().get();
		// The thumbnail is written in the background, and the gallery option becomes visible
		// afterwards.
		waitFor(() -> thumb.length() > 0, 10);
		waitFor(() -> menu.galleryOption.getVisibility() == View.VISIBLE, 10);
	}

	/** The watchdog an editor process arms; it stops checking (the process died) and its alarm fires. */
	private Intent fireWatchdog(int editorPid) {
		// start arms the alarm, and idling lets it be scheduled. The next scheduled alarm is then
		// fired, and the service it started is returned.
		new EditorCleanAlarmHandler(app, editorPid).start();
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return shadowOf(app).getNextStartedService();
	}
}
