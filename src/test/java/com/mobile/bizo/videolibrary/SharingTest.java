package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** A video handed over by a sibling app's ShareVideoService is autoloaded by the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class SharingTest {
	@Test
	public void siblingsVideoIsAutoloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File clip = TestMedia.makeClip(app.getCacheDir(), "shared.mp4", 1, 160, 120);
		Uri uri = Uri.fromFile(clip);
		// The sibling's player saved the video for this app; its service is what the menu binds to.
		VideoPlayerAppManager.saveVideoInfo(app, app.getPackageName(), uri, clip.getPath());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(DualPromoManager.PromoApp.REVERSE.packageName, ShareVideoService.class.getName()),
				Robolectric.setupService(ShareVideoService.class).onBind(null));

		// A start after the first-start questions were answered: the menu asks the sibling apps' services as it starts.
		MakeVideoTest.userAnswered(app);
		VideoEditor menu = Robolectric.buildActivity(RunConfigApp.Menu.class).setup().get();
		assertEquals(uri, menu.networkMonitor.getVideoUri());
		assertNull(VideoPlayerAppManager.getSavedUri(app, app.getPackageName()));

		// The menu copies the video and opens the frame chooser with it.
		ComponentName frameChooser = ((VideoLibraryApp) app).getFrameChooserIntent().getComponent();
		Intent next = null;
		for (int i = 0; i < 300 && (next == null || !frameChooser.equals(next.getComponent())); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(menu).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(100);
			}
		}
		assertEquals(clip.getPath(), next.getStringExtra(FrameChooser.ORG_SOURCE_VIDEO_FILEPATH_EXTRA));
		assertEquals(160, next.getIntExtra("video_width", 0));
	}
}
