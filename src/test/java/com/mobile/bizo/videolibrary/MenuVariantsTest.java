package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The menu variants an app can start with: example videos by category, and moments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class MenuVariantsTest {
	/** An app's examples menu: one category holding one video on the stand-in server. */
	public static class OneCategoryMenu extends VideoEditorExamples {
		@Override
		protected List<Category> createCategories() {
			String url = "https://" + RunConfigApp.server.httpsHost() + "/menu-variants/clip.mp4";
			List<VideoItem> videos = new ArrayList<>(Arrays.asList(new VideoItem("clip1", "Clip", url, url, "", "")));
			return new ArrayList<>(Arrays.asList(new Category(R.string.app_name, R.drawable.main3_category_all, videos)));
		}
	}

	/** An app's moments menu with the one moment in the test assets (src/test/assets/moments). */
	public static class OneMomentMenu extends VideoEditorMoments {
		@Override
		protected List<String> getBaseMomentModuleNames() {
			return new ArrayList<>(Arrays.asList("sample"));
		}
	}

	@After
	public void releaseCache() {
		((VideoLibraryApp) RuntimeEnvironment.getApplication()).getAppPromoHelper().release();
	}

	@Test
	public void examplesMenuShowsTheAppsCategoryAndPlaysThroughTheCache() throws Exception {
		TestMedia.makeClip(new File(RunConfigApp.server.root, "menu-variants"), "clip.mp4", 1, 160, 90);
		ActivityController<OneCategoryMenu> menu = Robolectric.buildActivity(OneCategoryMenu.class).setup();
		VideoEditorExamples a = menu.get();
		shadowOf(Looper.getMainLooper()).idle();

		// All, the app's category, favourites
		assertEquals(3, a.categoryTabs.getTabCount());
		assertEquals(a.getString(R.string.app_name), a.categoryTabs.getTabAt(1).getText().toString());
		// The player reads the clip through the cache (key: its URL); the next page's video is precached (key: its id).
		Set<String> keys = a.getVideoApp().getAppPromoHelper().getCache().getKeys();
		String url = "https://" + RunConfigApp.server.httpsHost() + "/menu-variants/clip.mp4";
		for (int i = 0; i < 300 && !keys.containsAll(Arrays.asList(url, "clip1")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			keys = a.getVideoApp().getAppPromoHelper().getCache().getKeys();
		}
		assertEquals(new HashSet<>(Arrays.asList(url, "clip1")), keys);
		menu.pause().stop().destroy();
	}

	@Test
	public void momentsMenuPlaysMomentsServedByTheProvider() throws Exception {
		// The platform creates the manifest's providers at start; Robolectric does not.
		Robolectric.setupContentProvider(PicassoProvider.class);
		VideoEditorMoments a = Robolectric.buildActivity(OneMomentMenu.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, a.momentsAdapter.getItemCount());
		VideoEditorMoments.MomentItem moment = a.momentsAdapter.getSelectedMoment();
		assertEquals("content://com.mobile.bizo.videolibrary.MomentMedia/sample.mp4", moment.videoUri);
		assertEquals(moment.videoUri, shadowOf(a.momentsAdapter.videoView).getVideoPath());
		// Left open: closing a descriptor needs java.io opened to Robolectric.
		InputStream in = a.getContentResolver().openInputStream(Uri.parse(moment.videoUri));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/moments/sample.mp4")), in.readAllBytes());
	}
}
