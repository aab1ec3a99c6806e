/*
 * Drives the launcher activity through first start and through the main menu. launch resolves the
 * package's launch intent, checks that it targets VideoEditor, sets that activity up and idles the
 * main looper so dialogs posted during start are shown before a test looks for them. The first
 * test stores no answers, walks the age question and then expects another dialog; the second
 * stores the age and GDPR answers first so the menu itself is reachable. findList searches a view
 * tree depth-first for the age dialog's list.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mobile.bizo.common.CommonDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class MainMenuTest {

	private VideoEditor launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest's launcher entry, so the next check proves which
		// activity the app opens on start.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(VideoEditor.class.getName(), launch.getComponent().getClassName());
		VideoEditor menu = Robolectric.buildActivity(VideoEditor.class, launch).setup().get();
		// Tasks posted while the activity starts, such as first-start dialogs, run only when the
		// main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void firstStartAsksTheAgeFirstAndNeedsAnAnswer() {
		launch();
		AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
		// The age dialog's list is found by searching its window's view tree from the decor view.
		ListView groups = findList(age.getWindow().getDecorView());
		// One row per AgeGroup value, so adding a group changes the expected count with it.
		assertEquals(CommonDialogActivity.AgeGroup.values().length, groups.getCount());

		// OK with nothing chosen: the code's toast, the dialog stays and nothing is stored.
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(age.isShowing());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(CommonDialogActivity.getUserAge(age.getContext()));

		// The first row is picked; the check below shows it maps to _18_AND_MORE.
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog that follows the stored answer be posted and shown before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CommonDialogActivity.AgeGroup._18_AND_MORE, CommonDialogActivity.getUserAge(age.getContext()));
		Dialog gdpr = ShadowDialog.getLatestDialog();
		// Comparing with the age dialog proves a new dialog appeared rather than the same one
		// still showing.
		assertTrue(gdpr != age && gdpr.isShowing());
	}

	@Test
	public void menuShowsStartAndItsUpperBarAndStartOpensTheSourceDialog() {
		Application app = RuntimeEnvironment.getApplication();
		// Both answers are stored before launch, so no first-start dialog covers the menu.
		CommonDialogActivity.setUserAge(app, CommonDialogActivity.AgeGroup._18_AND_MORE);
		CommonDialogActivity.setGdprAccepted(app, true);
		VideoEditor menu = launch();
		// The rate, about and start views must each be visible on the menu.
		for (int id : new int[] {R.id.main_rateRoot, R.id.main_aboutRoot, R.id.main_startContainer}) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		// Kept so the check below can tell that the click opened a new dialog rather than finding
		// an older one.
		Dialog before = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.main_startContainer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog source = ShadowDialog.getLatestDialog();
		assertTrue(source != before && source.isShowing());
		// The source dialog is recognised by its gallery option, which the other tests click to
		// pick a clip.
		assertNotNull(source.findViewById(R.id.video_source_gallery_layout));
	}

	/**
	 * Returns the first ListView met in a depth-first, pre-order walk, or null when the tree holds
	 * none; a ListView's own children are not searched.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
