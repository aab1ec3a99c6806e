/*
 * Tests the plain music list shown when no catalogue is configured and the menu's music switch. It
 * also holds helpers that `MusicLibraryTest` reuses: `idle`, `waitFor`, `makeMp3`,
 * `openMusicFromOptions` and `pickFile`. `openMusicFromOptions` builds the chooser on a generated
 * clip and clicks the music button in its options. What opens next depends on the app config:
 * `NoCatalogueApp` gives the `AlertDialog` list, while `RunConfigApp` is used with the library
 * dialog. `pickFile` must follow the click that starts the system picker, because it takes the
 * next activity started for result.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Music for a video: the simple music list from FrameChooser's options, and the menu's mute option. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class MusicTest {

	/** A run without the catalogue: no music API URL. */
	public static class NoCatalogueApp extends RunConfigApp {
		@Override
		public String getEpidemicPartnerId() {
			// Returning null here is what gives `simpleListHandsThePickedFileToTheOptions` the
			// simple list instead of the library dialog.
			return null;
		}
	}

	@Before
	public void mediaPlayers() {
		// Every media source reports a duration of 1000 ms, which matches the 1 s files that
		// `makeMp3` writes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static void idle() {
		// Runs the tasks already queued on the main looper; it does not move the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 30 s and idles the main looper each round, so results posted
		// from background threads get delivered. A condition that is already true returns at once,
		// and the deadline assertion reports "timed out".
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** A 1 s sine as mp3, made with Debian's ffmpeg. */
	static File makeMp3(File out) throws IOException, InterruptedException {
		// Creates any missing parent directories first, since ffmpeg does not create them.
		out.getParentFile().mkdirs();
		// Needs ffmpeg on the PATH; -y overwrites an existing file, `inheritIO` shows ffmpeg's
		// errors in the test output, and a non-zero exit fails the assertion.
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
				"-c:a", "libmp3lame", out.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return out;
	}

	/** FrameChooser on a real clip; Start opens the options, whose music button is clicked. */
	static RunConfigApp.Chooser openMusicFromOptions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		// Makes a 2 s clip at 160x120; the extras below repeat those values (2000 ms, 160, 120) so
		// they agree with the file.
		File clip = TestMedia.makeClip(app.getFilesDir(), "clip.mp4", 2, 160, 120);
		Intent intent = new Intent(app, RunConfigApp.Chooser.class).putExtra(FrameChooser.SOURCE_VIDEO_FILEPATH_EXTRA, clip.getPath())
				.putExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, 2000).putExtra(FrameChooser.VIDEO_WIDTH_EXTRA, 160)
				.putExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, 120);
		RunConfigApp.Chooser chooser = Robolectric.buildActivity(RunConfigApp.Chooser.class, intent).setup().get();
		chooser.findViewById(R.id.chooser_start).performClick();
		idle();
		assertTrue(chooser.optionsHelper.isShowing());
		chooser.optionsHelper.musicButton.performClick();
		idle();
		return chooser;
	}

	/** Answers the audio chooser the code started with a file, as the system picker does. */
	static void pickFile(Activity activity, int requestCode, File file) {
		// Takes the next activity started for result and asserts that it is an `ACTION_CHOOSER`
		// with the given request code. It then answers with `RESULT_OK` and a file Uri, as the
		// system picker would.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	@Test
	@Config(application = NoCatalogueApp.class)
	public void simpleListHandsThePickedFileToTheOptions() throws Exception {
		RunConfigApp.Chooser chooser = openMusicFromOptions();
		// With no catalogue configured, the music button's dialog is the latest one shown.
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		assertEquals(List.of("No music"), names(list.getListView().getAdapter()));

		File song = makeMp3(new File(chooser.getExternalFilesDir(null), "song.mp3"));
		// The negative button starts the file picker with `REQUEST_PICK_FILE`.
		list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pickFile(chooser, FrameChooser.REQUEST_PICK_FILE, song);
		// The picked file is recorded as recent, listed last and checked; OK hands it to the options.
		assertEquals(List.of("No music", "song.mp3"), names(list.getListView().getAdapter()));
		// Position 1 is the picked song, just after "No music".
		assertEquals(1, list.getListView().getCheckedItemPosition());
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(list.isShowing());
		assertEquals(song, chooser.editorParams.music.getFile());
		assertTrue(chooser.optionsHelper.musicButton.getText().toString().endsWith("song.mp3"));
		// The next save mixes it in.
		assertEquals(song, chooser.createEditorTask().externalMusic);
	}

	static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every adapter item is cast to `MediaItem`, so the list must hold only those.
			names.add(((MediaItem) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void soundSwitchStartsAndStopsTheLoopedMenuMusic() {
		List<MediaPlayer> created = new ArrayList<>();
		// Records each `MediaPlayer` as it is created, so the test can count players and inspect
		// the one the menu makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
		VideoEditor menu = Robolectric.buildActivity(RunConfigApp.Menu.class).setup().get();
		idle();
		// The menu starts muted; its mute option switches the music.
		assertTrue(created.isEmpty());
		View option = menu.muteButton;
		// The mute button sits inside other views; walking up to the direct child of
		// `optionsContainer` reaches the view whose click switches the music. This assumes the
		// button is inside that container.
		while (option.getParent() != menu.optionsContainer) {
			option = (View) option.getParent();
		}

		option.performClick();
		// The first click creates exactly one player from `R.raw.menumusic`, started and looping.
		assertEquals(1, created.size());
		ShadowMediaPlayer music = shadowOf(created.get(0));
		assertEquals(R.raw.menumusic, music.getSourceResId());
		assertSame(ShadowMediaPlayer.State.STARTED, music.getState());
		assertTrue(created.get(0).isLooping());

		// The second click pauses the same player rather than creating another, and sound reads as
		// disabled.
		option.performClick();
		assertSame(ShadowMediaPlayer.State.PAUSED, music.getState());
		assertFalse(menu.isSoundEnabled());
	}
}
