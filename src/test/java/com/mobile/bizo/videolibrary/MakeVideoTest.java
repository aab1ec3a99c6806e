/*
 * Runs the whole video-making path with a real ffmpeg. setUp installs a shell script as the app's
 * native ffmpeg library that appends each argument line to commands.txt and then hands over to
 * /usr/bin/ffmpeg, so tests can check both the output files and the command lines. userAnswered,
 * click, idle and waitFor are static and also used by GalleryTest. Copying and encoding run on
 * real threads, so waitFor polls a condition against the wall clock while advancing the main
 * looper, letting work posted back to the UI thread run. startAndPick pauses and stops the menu
 * before delivering the picker's result and restarts it afterwards, as a trip to another app
 * would.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Make a video: menu Start -> source dialog -> picked clip -> CopyVideoTask -> FrameChooser (range, filter,
 * music) -> EditorTask with Debian's ffmpeg -> the player. Robolectric's MediaStore and native bitmap
 * decoding need the test JVM to run with --add-opens java.base/java.io=ALL-UNNAMED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeVideoTest {
	private Application app;
	private File dir;
	private File commands;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		userAnswered(app);
		// Clips, the encoder script and its log all live in the app's cache folder.
		dir = app.getCacheDir();
		// The encoder, logging each command line it is given.
		commands = new File(dir, "commands.txt");
		// Named like a native library and placed in a lib folder; nativeLibraryDir is pointed at
		// that folder below, so the app finds the script where it expects its ffmpeg.
		File ffmpeg = new File(dir, "lib/libffmpeg.so");
		ffmpeg.getParentFile().mkdirs();
		// The script logs all arguments joined by spaces, one line per run, then execs the real
		// ffmpeg with the original arguments, so its output and exit code reach the app unchanged.
		Files.writeString(ffmpeg.toPath(), "#!/bin/sh\necho \"$*\" >> '" + commands + "'\nexec /usr/bin/ffmpeg \"$@\"\n");
		// The file is run directly, so it needs the executable bit.
		ffmpeg.setExecutable(true);
		app.getApplicationInfo().nativeLibraryDir = ffmpeg.getParent();
		// On a device the manifest's androidx.startup provider attaches ProcessLifecycleOwner at start;
		// Robolectric creates providers only when they are used.
		if (!ViewUtils.isActivityActive()) {
			// The isActivityActive check skips this when the lifecycle owner is already attached.
			ProcessLifecycleOwner.init$lifecycle_process_release(app);
		}
		// The media player plays whatever it is given (music previews).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The system's app chooser.
		ComponentName system = new ComponentName("android", "ChooserActivity");
		// Registers a system component answering ACTION_CHOOSER in the default category, so a
		// chooser intent the app starts resolves to an activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, filter);
	}

	/** The first-start questions answered as a user does, storage and notifications allowed. */
	static void userAnswered(Application app) {
		// Runtime permissions for reading videos and posting notifications, granted on the shadow
		// application.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
		CommonDialogActivity.setUserAge(app, CommonDialogActivity.AgeGroup._18_AND_MORE);
		CommonDialogActivity.setGdprAccepted(app, true);
		CommonDialogActivity.setOnboardingShown(app, true);
	}

	/**
	 * The test's application class is MusicTest.NoCatalogueApp, so the music dialog below opens
	 * with that app's setup.
	 */
	@Test
	@Config(application = MusicTest.NoCatalogueApp.class)
	public void makesAVideoFromAPickedClip() throws Exception {
		// A two-second 320x240 clip to edit and a one-second clip whose audio is used as music.
		File clip = TestMedia.makeClip(dir, "picked.mp4", 2, 320, 240);
		File music = TestMedia.makeClip(dir, "music.mp4", 1, 64, 48);

		// Returns the intent the menu starts once the copy is done; the checks below prove the
		// copy and the measured duration and size.
		Intent edit = pickInMenu(clip);
		assertEquals(RunConfigApp.Chooser.class.getName(), edit.getComponent().getClassName());
		File copy = new File(edit.getStringExtra(FrameChooser.SOURCE_VIDEO_FILEPATH_EXTRA));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
		// The duration may differ from 2000 ms by up to 100 ms.
		assertEquals(2000, edit.getIntExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, 0), 100);
		assertEquals(320, edit.getIntExtra(FrameChooser.VIDEO_WIDTH_EXTRA, 0));
		assertEquals(240, edit.getIntExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, 0));

		// The editor is built from that very intent, as the menu would start it.
		FrameChooser chooser = Robolectric.buildActivity(RunConfigApp.Chooser.class, edit).setup().get();
		idle();
		// The left handle dragged to a quarter of the bar.
		View bar = chooser.rangeSeekBar;
		// A down, move and up with one down time form a single drag gesture on the range bar.
		long t = SystemClock.uptimeMillis();
		// The touch starts at x = 2, near the left end where the start handle sits.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, bar.getWidth() / 4f, 1, 0));
		// With the 2000 ms clip, moving the start to a quarter of the bar leaves about 1500 ms;
		// the bounds 1000 to 1900 leave room for handle width and padding.
		int rangeMs = chooser.rangeEndMs - chooser.rangeStartMs;
		assertTrue("range " + rangeMs, rangeMs > 1000 && rangeMs < 1900);

		// Start opens the options, which hold the filter and music buttons.
		chooser.findViewById(R.id.chooser_start).performClick();
		idle();
		OptionsHelper options = chooser.optionsHelper;
		options.filterButton.performClick();
		idle();
		ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The filter's ordinal is used as both list position and id, so the list is taken to hold
		// the filters in enum order.
		int grayscale = VideoUtils.VideoFilter.GRAYSCALE.ordinal();
		filters.performItemClick(filters.getChildAt(grayscale), grayscale, grayscale);
		options.musicButton.performClick();
		idle();
		AlertDialog musicList = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button of the music list starts picking a file from outside, answered below
		// with the music clip's file Uri.
		musicList.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowActivity.IntentForResult pickMusic = shadowOf(chooser).getNextStartedActivityForResult();
		shadowOf(chooser).receiveResult(pickMusic.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
		click(musicList, AlertDialog.BUTTON_POSITIVE);
		// The chosen track must be exactly the clip handed back by the picker.
		assertEquals(music, chooser.editorParams.music.getFile());
		// The positive button starts encoding; isEditing turns true at once, and the wait allows
		// up to 60 seconds to finish.
		click(options, AlertDialog.BUTTON_POSITIVE);
		assertTrue(FrameChooser.isEditing());
		waitFor(() -> !FrameChooser.isEditing(), 60);

		Intent play = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		Uri savedUri = play.getParcelableExtra("videoUri");
		// The content Uri is turned back into a file path so ffprobe and probeVideoInfo can read
		// it.
		File saved = new File(FileUtils.getPathFromUri(app, savedUri));
		// The saved video stream must last as long as the chosen range, for example 1500 ms gives
		// 1.5 s, within 0.1 s.
		assertEquals(rangeMs / 1000f, videoStreamSeconds(saved), 0.1f);
		VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) VideoUtils.probeVideoInfo(app, saved.getAbsolutePath()).getData();
		assertEquals(320, info.resolution.x);
		assertTrue(info.hasAudio);
		String log = Files.readString(commands.toPath());
		// (?s) lets the pattern span all logged lines; it needs the frames read as frame%d.jpg
		// with a watermark input and the hue=s=0 grayscale filter followed by the overlay.
		assertTrue(log, log.matches("(?s).*frame%d\\.jpg -i \\S*watermark\\.png -filter_complex hue=s=0,overlay=\\d+:\\d+ .*"));
		// The music clip must be mixed with amix before a later command takes mixedAudio.wav as
		// input, in that order.
		assertTrue(log, log.matches("(?s).*music\\.mp4.*-filter_complex amix.*-i \\S*mixedAudio\\.wav.*"));
		assertTrue(new File(play.getStringExtra("thumbPath")).length() > 0);

		// The player must open on the saved Uri without finishing.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		assertFalse(player.isFinishing());
		assertEquals(savedUri, player.videoUri);
	}

	@Test
	public void unreadablePickEndsInTheOpeningError() throws Exception {
		// A text file with a video name, which cannot be opened as a movie.
		File broken = new File(dir, "broken.mp4");
		Files.writeString(broken.toPath(), "not a video");
		VideoEditor menu = startAndPick(broken);
		// The error arrives from background work, so the test waits up to 30 seconds for a toast.
		waitFor(() -> ShadowToast.getLatestToast() != null, 30);
		assertEquals(app.getString(R.string.movie_opening_error), ShadowToast.getTextOfLatestToast());
		// No editor intent may be started after the failed open.
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
	}

	@Test
	public void cancelStopsTheEncoder() throws Exception {
		// An eight-second clip gives the encoder enough work that it is still running when the
		// cancel arrives.
		FrameChooser chooser = Robolectric.buildActivity(FrameChooser.class, editIntent("long.mp4", 8)).setup().get();
		chooser.findViewById(R.id.chooser_start).performClick();
		assertTrue(FrameChooser.isEditing());
		// Back during encoding shows cancelDialog, whose positive button confirms stopping.
		chooser.onBackPressed();
		click(chooser.cancelDialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !FrameChooser.isEditing(), 30);

		String log = Files.readString(commands.toPath());
		// No logged command names list.txt, so encoding stopped before that step.
		assertFalse(log, log.contains("list.txt"));
		assertNull(shadowOf(chooser).getNextStartedActivityForResult());
		// After the cancel the editor shows its start layout again, with no player started.
		assertEquals(View.VISIBLE, chooser.startLayout.getVisibility());
		assertFalse(VideoUtils.disabled);
	}

	@Test
	public void aSaveCancelledOnTheRecreatedScreenReturnsToIt() throws Exception {
		// Encoding starts on the first instance; recreate then builds a new one, and the cancel
		// must work from it.
		ActivityController<FrameChooser> controller = Robolectric.buildActivity(FrameChooser.class, editIntent("turned.mp4", 8)).setup();
		controller.get().findViewById(R.id.chooser_start).performClick();
		FrameChooser recreated = controller.recreate().get();
		assertTrue(FrameChooser.isEditing());
		recreated.onBackPressed();
		click(recreated.cancelDialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !FrameChooser.isEditing(), 30);
		assertEquals(View.VISIBLE, recreated.startLayout.getVisibility());
	}

	/** The editor's intent for a new 160x120 clip of the given length. */
	private Intent editIntent(String name, int seconds) throws Exception {
		// The intent carries the same extras the menu sends, so the editor can be tested without
		// the copy step.
		File clip = TestMedia.makeClip(dir, name, seconds, 160, 120);
		return new Intent(app, FrameChooser.class).putExtra(FrameChooser.SOURCE_VIDEO_FILEPATH_EXTRA, clip.getPath())
				.putExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, seconds * 1000).putExtra(FrameChooser.VIDEO_WIDTH_EXTRA, 160)
				.putExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, 120);
	}

	/** Start -> Gallery in the source dialog -> the picker answers with the file; returns the editor's intent. */
	private Intent pickInMenu(File video) throws InterruptedException {
		VideoEditor menu = startAndPick(video);
		// The copy runs in the background, so the editor intent is awaited for up to 30 seconds
		// before it is taken.
		waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null, 30);
		return shadowOf(menu).getNextStartedActivityForResult().intent;
	}

	private VideoEditor startAndPick(File video) {
		ActivityController<VideoEditor> controller = Robolectric.buildActivity(VideoEditor.class).setup();
		VideoEditor menu = controller.get();
		idle();
		menu.findViewById(R.id.main_startContainer).performClick();
		idle();
		// The gallery option in the source dialog starts the picker whose intent is answered
		// below.
		ShadowDialog.getLatestDialog().findViewById(R.id.video_source_gallery_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		// The menu is paused and stopped before the result and restarted and resumed after it, as
		// when the picker covered it.
		controller.pause().stop();
		shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		controller.restart().start().resume();
		return menu;
	}

	private static float videoStreamSeconds(File video) throws Exception {
		// ffprobe prints only the first video stream's duration in seconds; parseFloat throws if
		// the output is empty or not a number.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=duration", "-of", "csv=p=0", video.getPath()).start();
		return Float.parseFloat(new String(p.getInputStream().readAllBytes()).trim());
	}

	/**
	 * Idling after the click lets work the button posted on the main looper run before the caller
	 * checks.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Runs the tasks already due on the main looper; delayed ones wait for waitFor's idleFor.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work, running the main looper's due and delayed tasks meanwhile. */
	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The deadline is wall-clock time, so background threads are measured in real seconds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked first, so one already true returns at once without idling.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets background threads progress; idleFor then moves the looper clock by 50
			// ms so delayed posts also run.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
