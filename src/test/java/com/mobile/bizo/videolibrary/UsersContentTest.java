/*
 * Checks the users' examples screen end to end: films saved into the app's users-content database
 * appear in its grid once the menu's examples tile opens it. The helpers read and click the grid
 * through the activity's adapter, skipping entries that hold no video. Each action idles the main
 * looper so the screen's posted work has run before the next check. The single test walks the sort
 * orders and the tricks and examples tabs, then checks that a free film opens the player and a
 * paid one raises the upgrade dialog instead.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Users' examples screen, from the menu's examples tile, over the films stored in videos.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class UsersContentTest {
	/**
	 * Only the likes count, the date string and the paid and trick flags vary between films; every
	 * other flag is false and the channel is always "ch".
	 */
	private static VideoInfo film(String id, int likes, String date, boolean paid, boolean trick) {
		return new VideoInfo(id, "ch", "Film " + id, "", likes, false, date, false, false, false, false, false, false, paid, trick);
	}

	/** The film ids the grid shows, in order (ad cells left out). */
	private static List<String> shown(UsersContentActivity a) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < a.adapter.getCount(); i++) {
			UsersContentActivity.ListEntry entry = a.adapter.getItemData(a.adapter.getItem(i));
			if (entry != null && entry.hasVideo()) {
				ids.add(entry.video.getTitle());
			}
		}
		return ids;
	}

	private static void click(UsersContentActivity a, String id) {
		for (int i = 0; i < a.adapter.getCount(); i++) {
			UsersContentActivity.ListEntry entry = a.adapter.getItemData(a.adapter.getItem(i));
			if (entry != null && entry.hasVideo() && entry.video.getTitle().equals(id)) {
				// The position passed is the adapter index i, which counts ad cells too, so it
				// lines up with the grid's own positions.
				a.galleryGrid.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(id + " not shown");
	}

	private static void sortBy(UsersContentActivity a, int index) {
		a.sortSpinner.setSelection(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsSortOrdersLockedAndOpenItems() {
		RunConfigApp app = (RunConfigApp) RuntimeEnvironment.getApplication();
		app.getUsersContentDb().saveVideos(Arrays.asList(film("ex1", 5, "2024-01-01", false, false),
				film("ex2", 9, "2023-01-01", false, false), film("paid1", 1, "2025-01-01", true, false),
				film("tr1", 3, "2022-01-01", false, true)));
		// The menu's examples tile opens the screen.
		MakeVideoTest.userAnswered(app);
		VideoEditor menu = Robolectric.buildActivity(RunConfigApp.Menu.class).setup().get();
		for (int i = 0; i < menu.optionsContainer.getChildCount(); i++) {
			if (menu.optionsContainer.getChildAt(i).findViewById(R.id.main_option_examples_video) != null) {
				menu.optionsContainer.getChildAt(i).performClick();
			}
		}
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(UsersContentActivity.class.getName(), open.getComponent().getClassName());
		UsersContentActivity a = Robolectric.buildActivity(UsersContentActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The default order is by likes, highest first: ex2 has 9, ex1 has 5, paid1 has 1. The
		// trick film tr1 stays off the examples tab.
		assertEquals(Arrays.asList("ex2", "ex1", "paid1"), shown(a));
		sortBy(a, 1);
		// Sort index 1 orders by date, newest first: paid1 2025, ex1 2024, ex2 2023.
		assertEquals(Arrays.asList("paid1", "ex1", "ex2"), shown(a));
		sortBy(a, 2);
		// Sort index 2 is checked only for which films it shows, not for their order.
		assertEquals(new HashSet<>(Arrays.asList("ex1", "ex2", "paid1")), new HashSet<>(shown(a)));

		a.findViewById(R.id.usersContent_tab_tricks).performClick();
		assertEquals(Arrays.asList("tr1"), shown(a));
		click(a, "tr1");
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("tr1", player.getStringExtra("videoId"));

		a.findViewById(R.id.usersContent_tab_examples).performClick();
		click(a, "paid1");
		// A paid film starts no activity; the upgrade dialog opens in its place.
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.upgrade_dialog_title), shadowOf(dialog).getTitle().toString());
	}
}
