/*
 * Checks the house ads, which are the ad window and the more-apps screen, and the network ads that
 * never fill. House-ad configs and banners are served from the "zmasowany/more_apps" folder under
 * server.root; when those files are absent, the built-in entries show. tearDown resets the
 * launch-ad flag, deletes every served file and nulls the two static config holders, so each test
 * starts as a fresh process would. The second test follows a non-pro user through the launch
 * dialog, the floating ad and the HD upgrade path, where the rewarded ad stays unable to show.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.ProTest.app;
import static com.mobile.bizo.videolibrary.ProTest.idle;
import static com.mobile.bizo.videolibrary.ProTest.setConfig;
import static com.mobile.bizo.videolibrary.ProTest.start;
import static com.mobile.bizo.videolibrary.ProTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** House ads (ad window, more apps) from the downloaded config or the built-in apps; network ads that never fill. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class AdsTest {

	@After
	public void tearDown() throws Exception {
		// An empty value resets the launch-ad flag that the second test turns on.
		setConfig("app_launch_ad_enabled", "");
		for (File file : moreAppsDir().listFiles()) {
			file.delete();
		}
		forgetHouseAdConfigs();
	}

	/** As in a new process: the two house-ad config managers are process-wide and keep the application of the test that made them. */
	private static void forgetHouseAdConfigs() throws Exception {
		// The static fields are reached by name through reflection, so renaming either one makes
		// getDeclaredField throw NoSuchFieldException.
		for (Field field : new Field[] {AdsWindowActivity.class.getDeclaredField("sharedManager"), MoreAppsActivity.class.getDeclaredField("config")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void adWindowAndMoreAppsShowTheDownloadedAppsElseTheBuiltInOnes() throws Exception {
		// With no config files served and both holders cleared, the ad window falls back to the
		// built-in tattoo ad text.
		forgetHouseAdConfigs();
		start().get().showAd();
		idle();
		assertEquals(app().getString(R.string.tattoo_ad), adWindowText());

		// One house entry and two more-apps entries, each with the PNG that its banner URL points
		// to.
		write("ads_config.txt", "[" + entry("house", "House app") + "]");
		write("config.txt", "[" + entry("more1", "One") + "," + entry("more2", "Two") + "]");
		png("house.png");
		png("more1.png");
		png("more2.png");
		VideoEditor menu = start().get();
		// The configs download in the background, so the test waits until the "ads_preferences_2"
		// preferences hold the house entry and the more-apps list has both apps.
		waitFor(() -> app().getSharedPreferences("ads_preferences_2", 0).getString("entries", "").contains("House app")
				&& MoreAppsActivity.getApps(menu).size() == 2);
		menu.showAd();
		idle();
		assertEquals("House app", adWindowText());

		MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		LinearLayout banners = more.findViewById(R.id.more_apps_bannersLayout);
		// One banner per downloaded more-apps entry.
		assertEquals(2, banners.getChildCount());
	}

	@Test
	public void launchInterstitialFloatingAdAndRewardedHdNeverFill() throws Exception {
		// Turns the launch ad on and stores a price, which the floating ad's pro text must
		// contain.
		setConfig("app_launch_ad_enabled", "true");
		UsageManager.setSubscriptionPrice(app(), "4.99 EUR");
		ActivityController<VideoEditor> controller = start();
		VideoEditor menu = controller.get();
		// Waits until the resolution dialog is gone and billing setup is done; the contains check
		// proves the dialog was shown at some point.
		waitFor(() -> !menu.resolutionDialog.isShowing() && menu.billingSetupDone);
		assertTrue(ShadowDialog.getShownDialogs().contains(menu.resolutionDialog));

		// Pausing, stopping, restarting and resuming counts as a return to the app, which shows
		// the floating ad with its ad container hidden because nothing filled.
		controller.pause().stop().restart().resume();
		idle();
		assertTrue(menu.floatingAdDialog.isShowing());
		assertEquals(View.GONE, menu.floatingAdDialog.adContainer.getVisibility());
		assertTrue(menu.floatingAdDialog.proText.getText().toString().contains("4.99 EUR"));

		FrameChooser chooser = openEditor();
		assertEquals(View.VISIBLE, chooser.watermarkContainer.getVisibility());
		// Waits for the HD rewarded ads to be created. With them unable to show, the upgrade
		// dialog offers buying only, and HD stays off and locked.
		waitFor(() -> !chooser.hdAds.isEmpty());
		chooser.startButton.performClick();
		idle();
		chooser.optionsHelper.hdBox.performClick();
		idle();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.upgrade_dialog_buy), upgrade.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertFalse(chooser.hdAds.get(0).canShow());
		assertFalse(chooser.editorParams.hdMode);
		assertFalse(UsageManager.isHdAdUnlocked(app()));
	}

	/** The editor screen as the menu opens it for a picked 2 s clip. */
	static FrameChooser openEditor() throws Exception {
		// The permission lets the editor read the generated 2 s, 320 by 240 clip, and the intent
		// extras repeat the same duration and size.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
		File clip = TestMedia.makeClip(app().getCacheDir(), "clip.mp4", 2, 320, 240);
		Intent edit = new Intent(app(), RunConfigApp.Chooser.class).putExtra(FrameChooser.SOURCE_VIDEO_FILEPATH_EXTRA, clip.getPath())
				.putExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, 2000).putExtra(FrameChooser.VIDEO_WIDTH_EXTRA, 320).putExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, 240);
		return Robolectric.buildActivity(RunConfigApp.Chooser.class, edit).setup().get();
	}

	private static String adWindowText() {
		// Reads the text of the ads_text view in the most recent dialog, which is the ad window.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ads_text)).getText().toString();
	}

	/**
	 * Builds one JSON entry. Its banner URL uses the same path as moreAppsDir, so for example
	 * entry("more1", "One") points at more_apps/more1.png, the file that png("more1.png") writes.
	 */
	private static String entry(String name, String text) {
		return "{\"package\":\"com.example." + name + "\",\"type\":\"market\",\"link\":\"market://details?id=com.example." + name
				+ "\",\"banner\":\"https://" + AppLibraryApp.serverHost + "/zmasowany/more_apps/" + name + ".png\",\"text\":\"" + text + "\"}";
	}

	private static File moreAppsDir() {
		// Creates the folder on every call, so writers and the tearDown listing never meet a
		// missing folder.
		File dir = new File(RunConfigApp.server.root, "zmasowany/more_apps");
		dir.mkdirs();
		return dir;
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(moreAppsDir(), name).toPath(), text.getBytes("UTF-8"));
	}

	private static void png(String name) throws Exception {
		// A 40 by 20 RGB image, all zero pixels, so each banner URL resolves to a real PNG.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(moreAppsDir(), name));
	}
}
