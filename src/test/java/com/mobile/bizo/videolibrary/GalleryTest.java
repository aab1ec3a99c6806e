/*
 * Exercises the gallery screen by first saving real clips into the media store through the app's
 * own save call, then building GalleryActivity and checking its adapter, grid clicks and the
 * intents or dialogs they lead to. saveVideo and thumb share one naming rule,
 * EditorTask.FILE_PREFIX plus a timestamp with .mp4 for the clip and .jpg for its thumbnail, so a
 * test can find a saved clip's thumb from the timestamp alone. setUp runs before each test so no
 * first-start question is pending when the gallery opens. Thumbnails are cut by an external ffmpeg
 * process, so that program must be on the PATH of the machine running the tests.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.MakeVideoTest.click;
import static com.mobile.bizo.videolibrary.MakeVideoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The gallery: saved videos newest first with their thumbnails, one opened in the player, a stale thumb removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class GalleryTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Grants the media and notification permissions and stores the age, GDPR and onboarding
		// answers, so the activity built later starts without those questions.
		MakeVideoTest.userAnswered(app);
	}

	/** A clip saved to the gallery the way EditorTask saves it, with its thumbnail (see thumb). */
	static Uri saveVideo(Context context, String timestamp) throws Exception {
		// A one-second 160x120 clip in the cache folder, named only by the timestamp; the gallery
		// name is given separately at the save below.
		File clip = TestMedia.makeClip(context.getCacheDir(), timestamp + ".mp4", 1, 160, 120);
		// ffmpeg writes the clip's first frame as the JPEG at the thumb path, and -y lets it
		// overwrite an existing file instead of stopping to ask.
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", clip.getPath(), "-frames:v", "1",
				thumb(context, timestamp).getPath()).start();
		// The exit code is checked before saving, so a failed frame extraction fails here rather
		// than later as a missing thumbnail.
		assertEquals(0, p.waitFor());
		// The returned content Uri is what the player intent must later carry; the display name
		// uses the same prefix and timestamp as the thumb.
		return VideoCopyTask.saveToGallery(context, clip, EditorTask.FILE_PREFIX + timestamp + ".mp4", "video/mp4");
	}

	/**
	 * Resolves the thumbnail path from the prefix and timestamp, matching the file saveVideo
	 * wrote, so tests can compare it with what the gallery lists.
	 */
	static File thumb(Context context, String timestamp) {
		return FilePaths.getThumbFile(context, EditorTask.FILE_PREFIX + timestamp + ".jpg");
	}

	@Test
	public void listsNewestFirstAndOpensOne() throws Exception {
		saveVideo(app, "2026-01-01T09.00.00");
		// Only the later clip's Uri is kept, since the click below must open the newest video.
		Uri newest = saveVideo(app, "2026-01-05T09.00.00");
		File older = thumb(app, "2026-01-01T09.00.00");
		File newer = thumb(app, "2026-01-05T09.00.00");
		// setup() takes the activity through create, start and resume, so the adapter is filled
		// before it is read.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		List<File> shown = new ArrayList<>();
		// Maps each adapter position to its GalleryItem and collects its file, which is the
		// thumbnail path, so the list can be compared with the thumb files directly.
		for (int i = 0; i < gallery.adapter.getCount(); i++) {
			shown.add(((GalleryActivity.GalleryItem) gallery.adapter.getItemData(gallery.adapter.getItem(i))).file);
		}
		// The later timestamp must come first, which is what newest-first ordering means here.
		assertEquals(List.of(newer, older), shown);
		// Thumbnails load off the main thread; this polls for up to 10 seconds, running the main
		// looper meanwhile, until both are in the cache, so the grid click below happens after
		// they are loaded.
		waitFor(() -> GalleryActivity.thumbnailCache.getCached(newer) != null && GalleryActivity.thumbnailCache.getCached(older) != null, 10);

		GridView grid = gallery.findViewById(R.id.galleryView);
		// The header row (share, go pro) takes the first cells.
		grid.performItemClick(null, grid.getNumColumns(), 0);
		// getNumColumns as the position is the first cell after the header row, the newest video;
		// getNextStartedActivityForResult takes that started intent off the shadow's queue.
		Intent play = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// Only the row ids of the two Uris are compared, so the test holds however the Uri's
		// authority or path is written.
		assertEquals(ContentUris.parseId(newest), ContentUris.parseId(play.getParcelableExtra("videoUri")));
		assertEquals(newer.getPath(), play.getStringExtra("thumbPath"));
		// Defaults to false, so the check fails if the gallery leaves the flag out.
		assertTrue(play.getBooleanExtra("fromGallery", false));
	}

	@Test
	public void offersToDeleteAThumbWhoseVideoIsGone() throws Exception {
		saveVideo(app, "2026-01-01T09.00.00");
		File kept = thumb(app, "2026-01-01T09.00.00");
		// A thumbnail file with no saved video behind it, for a later timestamp than the kept one.
		File stale = FilePaths.getThumbFile(app, "video_2026-02-01T09.00.00.jpg");
		// Copying the real thumb gives the stale entry a valid image, so only the missing video
		// sets it apart.
		java.nio.file.Files.copy(kept.toPath(), stale.toPath());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = gallery.findViewById(R.id.galleryView);

		// In newest-first order the stale, later thumb sits in the first cell after the header
		// row, so this click picks it.
		grid.performItemClick(null, grid.getNumColumns(), 0);
		AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(missing.isShowing());
		// The positive answer deletes the stale thumb; click also idles the main looper so the
		// deletion and list refresh run before the checks.
		click(missing, AlertDialog.BUTTON_POSITIVE);
		assertFalse(stale.exists());
		assertTrue(kept.exists());
		// Only the kept clip remains in the adapter, and the activity stays open after the
		// deletion.
		assertEquals(1, gallery.adapter.getCount());
		assertFalse(gallery.isFinishing());
	}
}
