/*
 * Tests `VideoPlayer` on saved and internal videos: play and pause, delete with confirmation,
 * sharing, copying an internal video to the gallery once storage is allowed, and the feedback
 * panel. The `Scanner` shadow replaces `MediaScannerConnection.scanFile`. `open` builds the launch
 * intent through `putVideoExtras`, waits for the player's playback state, then touches the video
 * so the controls appear. `tearDown` clears the Remote Config feedback flag that one test turns
 * on.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.MakeVideoTest.click;
import static com.mobile.bizo.videolibrary.MakeVideoTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Play a saved video: play/pause, delete, share, copy of an internal video to the gallery, feedback panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class, shadows = PlayerTest.Scanner.class)
public class PlayerTest {
	/** The media scanner, which gives no media Uri for files it does not index. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
			// Calls the callback once per path, synchronously, with a null Uri; a null callback is
			// ignored.
			for (String path : paths) {
				if (callback != null) {
					callback.onScanCompleted(path, null);
				}
			}
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MakeVideoTest.userAnswered(app);
	}

	@After
	public void tearDown() {
		// Empty value plus `activate` keep the feedback flag set by `feedbackPanelRatesOrMails`
		// out of other tests.
		FirebaseRemoteConfig.setTestValue("player_feedback_enabled", "");
		FirebaseRemoteConfig.getInstance().activate();
	}

	@Test
	public void playsPausesAndDeletesASavedVideo() throws Exception {
		// The video and its thumbnail are made under the same name; the file path resolved from
		// the Uri is what a confirmed delete must remove.
		Uri video = GalleryTest.saveVideo(app, "2026-01-02T10.00.00");
		File thumb = GalleryTest.thumb(app, "2026-01-02T10.00.00");
		File file = new File(FileUtils.getPathFromUri(app, video));
		VideoPlayer player = open(video, false, thumb).get();
		assertTrue(player.isPlaying());

		player.findViewById(R.id.pause).performClick();
		assertFalse(player.isPlaying());
		// Pausing shows the middle play button, and clicking it resumes playback.
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_play_middle).getVisibility());
		player.findViewById(R.id.player_play_middle).performClick();
		assertTrue(player.isPlaying());

		player.findViewById(R.id.delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Opening the delete confirmation pauses playback before the user answers.
		assertFalse(player.isPlaying());
		// The negative button keeps the file. The later positive button removes both the video and
		// its thumbnail and finishes the player.
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		player.findViewById(R.id.delete).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertFalse(thumb.exists());
		assertTrue(player.isFinishing());
	}

	@Test
	public void sharesAndCopiesAnInternalVideo() throws Exception {
		// With the video permission denied, the player shows the internal-video container instead
		// of copying to the gallery.
		shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		// Where EditorTask leaves a video it could not save to the gallery.
		File internal = TestMedia.makeClip(app.getFilesDir(), "video.mp4", 1, 160, 120);
		ActivityController<VideoPlayer> controller = open(Uri.fromFile(internal), true, null);
		VideoPlayer player = controller.get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_internal_container).getVisibility());

		player.findViewById(R.id.share).performClick();
		// Share starts a chooser for result. The wrapped intent's `EXTRA_STREAM` is a content Uri
		// from the app's share provider, and reading it gives the file's exact bytes.
		Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.mobile.bizo.videolibrary.shareprovider/files/video.mp4", shared.toString());
		try (InputStream in = app.getContentResolver().openInputStream(shared)) {
			assertArrayEquals(Files.readAllBytes(internal.toPath()), in.readAllBytes());
		}
		// A `RESULT_OK` from the share chooser triggers the internal-video warning toast.
		shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.internal_video_share_warning), ShadowToast.getTextOfLatestToast());

		// The user allows storage in the app's settings and comes back: the copy goes to the gallery.
		player.findViewById(R.id.player_internal_permission).performClick();
		// The permission button opens this app's details screen in the system settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		// `pause` then `resume` acts as returning from settings. The copy then runs through
		// `activeLoader`, which is null once it finishes.
		controller.pause().resume();
		waitFor(() -> VideoPlayer.activeLoader == null, 30);
		// `videoUri` now points to a content Uri whose file holds identical bytes, and the
		// internal container is hidden.
		assertEquals("content", player.videoUri.getScheme());
		assertArrayEquals(Files.readAllBytes(internal.toPath()),
				Files.readAllBytes(new File(FileUtils.getPathFromUri(app, player.videoUri)).toPath()));
		assertEquals(View.GONE, player.findViewById(R.id.player_internal_container).getVisibility());
	}

	@Test
	public void feedbackPanelRatesOrMails() throws Exception {
		FirebaseRemoteConfig.setTestValue("player_feedback_enabled", "true");
		FirebaseRemoteConfig.getInstance().activate();
		// The market intent for this package is both what the good-feedback action must start and
		// what the registered store activity resolves.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		ComponentName store = new ComponentName("com.android.vending", "Store");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		VideoPlayer player = open(GalleryTest.saveVideo(app, "2026-01-03T10.00.00"), false, null).get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_feedback_content).getVisibility());

		// Good feedback followed by the action opens the store page and records the click in
		// `UsageManager`.
		player.findViewById(R.id.player_feedback_good).performClick();
		player.findViewById(R.id.player_feedback_action).performClick();
		assertTrue(market.filterEquals(shadowOf(player).getNextStartedActivity()));
		assertTrue(UsageManager.isPlayerFeedbackClicked(app));

		// Bad feedback followed by the action starts a chooser whose wrapped intent is an email of
		// type "message/rfc822" addressed to the support address.
		player.findViewById(R.id.player_feedback_bad).performClick();
		player.findViewById(R.id.player_feedback_action).performClick();
		Intent mail = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(((VideoLibraryApp) app).getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Opens the player, waits for the video to be ready and taps it to bring up the controls. */
	private ActivityController<VideoPlayer> open(Uri video, boolean internal, File thumb) throws InterruptedException {
		Intent intent = new Intent(app, VideoPlayer.class);
		// The thumbnail path is null when no thumbnail is given.
		VideoPlayer.putVideoExtras(intent, video, internal, thumb != null ? thumb.getPath() : null);
		ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer player = controller.get();
		waitFor(() -> player.player.getPlaybackState() == 3, 30);
		long t = SystemClock.uptimeMillis();
		// A single `ACTION_DOWN` at (10, 10) on the video content is enough to bring up the
		// controls; no `ACTION_UP` is sent.
		player.videoContent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return controller;
	}
}
