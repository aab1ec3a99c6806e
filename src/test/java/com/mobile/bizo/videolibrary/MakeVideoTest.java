package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.mobile.bizo.common.CommonDialogActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Make a video: menu -> source dialog -> picked clip -> FrameChooser -> options -> EditorTask -> player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MakeVideoTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeVideoTest {
	/** The run's configuration as a product built on the library has it: its own editor screen, no music catalogue. */
	public static class App extends RunConfigApp {
		@Override
		public Intent getFrameChooserIntent() {
			return new Intent(this, Chooser.class);
		}

		@Override
		public String getUpdateUrl() {
			return null;
		}

		@Override
		public String getEpidemicPartnerId() {
			return null;
		}
	}

	/** The editor screen with the options dialog (HD ads) and the free version's watermark switched on. */
	public static class Chooser extends FrameChooser {
		@Override
		protected boolean isHdAdsEnabled() {
			return true;
		}

		@Override
		protected boolean hasWatermarkAds() {
			return true;
		}
	}

	private Application app;
	private File dir;
	private File commands;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
		CommonDialogActivity.setUserAge(app, CommonDialogActivity.AgeGroup._18_AND_MORE);
		CommonDialogActivity.setGdprAccepted(app, true);
		CommonDialogActivity.setOnboardingShown(app, true);
		dir = app.getCacheDir();
		// The encoder script, logging each command line it runs.
		commands = new File(dir, "commands.txt");
		File lib = new File(dir, "lib");
		lib.mkdirs();
		File ffmpeg = new File(lib, "libffmpeg.so");
		Files.writeString(ffmpeg.toPath(), "#!/bin/sh\necho \"$*\" >> " + commands + "\nexec /usr/bin/ffmpeg \"$@\"\n");
		ffmpeg.setExecutable(true);
		app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
		// On a device the manifest's androidx.startup provider attaches ProcessLifecycleOwner at start;
		// Robolectric creates providers only when they are used.
		if (!ViewUtils.isActivityActive()) {
			ProcessLifecycleOwner.init$lifecycle_process_release(app);
		}
		// The media player plays whatever it is given (music previews).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The system's app chooser, as on a device.
		ComponentName system = new ComponentName("android", "ChooserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, filter);
	}

	@Test
	public void makesAVideoFromAPickedClip() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		File clip = TestMedia.makeClip(dir, "picked.mp4", 2, 320, 240);
		File music = TestMedia.makeClip(dir, "music.mp4", 1, 64, 48);

		ActivityController<VideoEditor> menuController = Robolectric.buildActivity(VideoEditor.class).setup();
		VideoEditor menu = menuController.get();
		idle();
		menu.findViewById(R.id.main_startContainer).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.video_source_gallery_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		System.out.println("PICK " + pick);
		menuController.pause().stop();
		shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		menuController.restart().start().resume();

		waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null, 30);
		Intent edit = shadowOf(menu).getNextStartedActivityForResult().intent;
		System.out.println("EDIT " + edit + " " + edit.getExtras());
		assertEquals(Chooser.class.getName(), edit.getComponent().getClassName());
		assertEquals(2000, edit.getIntExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, 0), 100);
		assertEquals(320, edit.getIntExtra(FrameChooser.VIDEO_WIDTH_EXTRA, 0));
		assertEquals(240, edit.getIntExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, 0));

		FrameChooser chooser = Robolectric.buildActivity(Chooser.class, edit).setup().get();
		idle();
		RangeSeekBar<?> bar = chooser.rangeSeekBar;
		System.out.println("BAR " + bar.getWidth());
		drag(bar, 2, bar.getWidth() / 4f);
		System.out.println("RANGE " + chooser.rangeStartMs + " " + chooser.rangeEndMs);

		chooser.findViewById(R.id.chooser_start).performClick();
		idle();
		OptionsHelper options = chooser.optionsHelper;
		options.filterButton.performClick();
		idle();
		ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int grayscale = VideoUtils.VideoFilter.GRAYSCALE.ordinal();
		filters.performItemClick(filters.getChildAt(grayscale), grayscale, grayscale);
		idle();
		options.musicButton.performClick();
		idle();
		AlertDialog musicList = (AlertDialog) ShadowDialog.getLatestDialog();
		musicList.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowActivity.IntentForResult pickMusic = shadowOf(chooser).getNextStartedActivityForResult();
		shadowOf(chooser).receiveResult(pickMusic.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
		idle();
		musicList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("STATE " + chooser.editorParams.filter + " " + chooser.editorParams.music);

		File saved = new File(dir, "saved.mp4");
		Uri firstInsert = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
		shadowOf(chooser.getContentResolver()).registerOutputStream(firstInsert, new FileOutputStream(saved));
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(FrameChooser.isEditing());
		waitFor(() -> !FrameChooser.isEditing(), 60);

		Intent play = shadowOf(chooser).getNextStartedActivityForResult().intent;
		System.out.println("PLAY " + play + " " + play.getExtras());
		System.out.println("CMDS " + Files.readString(commands.toPath()));
		VideoUtils.VideoInfo info = (VideoUtils.VideoInfo) VideoUtils.probeVideoInfo(app, saved.getAbsolutePath()).getData();
		Files.copy(saved.toPath(), new File("/tmp/saved_out.mp4").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.out.println("OUT " + info.duration + " " + info.resolution + " " + info.hasAudio);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		idle();
		System.out.println("PLAYER " + player.isFinishing() + " " + player.videoUri + " " + player.thumbPath + " " + new File(player.thumbPath).length());
	}

	private static void drag(android.view.View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
