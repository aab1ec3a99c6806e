/*
 * Tests the menu's Pro entry: which pro dialog opens under which Remote Config flags, and that
 * billing test purchases grant the full version only when correctly signed. It also covers an
 * install from another store and the key unlock dialog. Each test builds the menu through `start`,
 * which stores age and consent answers and resets the ad set-up state first. `setConfig` pairs
 * each test value with `activate` so it takes effect immediately. `tearDown` clears the test
 * purchases and both pro flags.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.key.KeyTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Pro and purchases, key unlock: from the menu's Pro tile through billing and the key server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class ProTest {
	@After
	public void tearDown() {
		BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, null);
		setConfig("pro_v2_enabled", "");
		setConfig("pro_v3_enabled", "");
	}

	/** An app that sells a subscription: its Pro tile opens the pro dialogs instead of the upgrade dialog. */
	public static class SubscriptionApp extends RunConfigApp {
		@Override
		public String getFeedbackUrl() {
			return "pro_sub";
		}
	}

	@Test
	@Config(application = SubscriptionApp.class)
	public void proTileOpensTheChosenDialogAndBillingGrantsNothing() {
		VideoEditor menu = start().get();
		menu.proOption.performClick();
		idle();
		assertEquals(ProDialog.class, menu.proDialog.getClass());
		// Moves the main-looper clock forward 2 s before pressing buy, so tasks the dialog posts
		// with a delay have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		menu.proDialog.findViewById(R.id.menu_pro_buy).performClick();
		idle();
		// Buy only shows the not-supported toast, and restore leaves the full version off.
		assertEquals(app().getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
		menu.proDialog.findViewById(R.id.menu_pro_restore).performClick();
		idle();
		assertFalse(UsageManager.isFullVersion(app()));
		menu.proDialog.findViewById(R.id.menu_pro_cancel).performClick();

		// With `pro_v2_enabled` the tile opens `ProPlanDialog`; with `pro_v3_enabled` also set it
		// opens `ShortSubPlanDialog`, so v3 takes precedence when both are on.
		setConfig("pro_v2_enabled", "true");
		menu.proOption.performClick();
		idle();
		assertEquals(ProPlanDialog.class, menu.proDialog.getClass());
		menu.proDialog.dismiss();
		setConfig("pro_v3_enabled", "true");
		menu.proOption.performClick();
		idle();
		assertEquals(ShortSubPlanDialog.class, menu.proDialog.getClass());
	}

	@Test
	public void onlyASignedPurchaseGrantsTheFullVersion() throws Exception {
		// This purchase's signature covers "{}" instead of its JSON, so it must not grant the full
		// version.
		BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.singletonList(purchase("pro_sku", "{}")));
		ActivityController<VideoEditor> controller = start();
		VideoEditor menu = controller.get();
		assertFalse(UsageManager.isFullVersion(app()));
		assertTrue(menu.shouldShowAds());

		// `pause` then `resume` makes the menu read the purchases again, this time with a
		// correctly signed one.
		BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.singletonList(purchase("pro_sku", null)));
		controller.pause().resume();
		idle();
		assertTrue(UsageManager.isFullVersion(app()));
		assertFalse(menu.shouldShowAds());
		assertEquals(View.GONE, menu.proOption.getVisibility());
		assertEquals(View.VISIBLE, menu.proInfoView.getVisibility());
		// The full version also turns on HD mode in the editor and hides the watermark.
		FrameChooser editor = AdsTest.openEditor();
		assertTrue(editor.editorParams.hdMode);
		assertEquals(View.INVISIBLE, editor.watermarkContainer.getVisibility());
	}

	@Test
	public void amazonPurchaseAsksTheAppstoreAndGrantsNothing() {
		// Sets an installer other than the default store. The positive button of the dialog the
		// Pro tile shows then ends in the purchase-failed toast and grants nothing.
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.amazon.venezia");
		VideoEditor menu = start().get();
		menu.proOption.performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app().getString(R.string.amazon_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(UsageManager.isFullVersion(app()));
	}

	@Test
	public void keyFromTheUpgradeDialogIsRefusedByTheKeyServer() {
		VideoEditor menu = start().get();
		// Counts the keys the key server has received so far, so each step can tell whether it
		// sent one.
		int asked = RunConfigApp.keys.keys.size();
		// "AB-12" is refused before any request: the server-error toast shows and the count stays
		// the same.
		enterKey(menu, "AB-12");
		assertEquals(app().getString(R.string.key_unlock_server_error), ShadowToast.getTextOfLatestToast());
		assertEquals(asked, RunConfigApp.keys.keys.size());

		// "ABCD1234" is sent, recorded at index `asked`, and the answer shows
		// `KeyTask.MSG_KEY_ERROR`.
		enterKey(menu, "ABCD1234");
		waitFor(() -> KeyTask.MSG_KEY_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ABCD1234", RunConfigApp.keys.keys.get(asked));
		assertFalse(UsageManager.isFullVersion(app()));
	}

	private void enterKey(VideoEditor menu, String key) {
		menu.proOption.performClick();
		idle();
		// The upgrade dialog's neutral button opens the key entry dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Takes the first `EditText` found in the key dialog's view tree.
		find(keyDialog.getWindow().getDecorView(), EditText.class).setText(key);
		keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The purchase JSON signed with the app's key (or, given other data, a signature of that). */
	static Purchase purchase(String sku, String signedInstead) throws Exception {
		// Purchase JSON with `purchaseState` 0 and a fixed token, built for the given sku.
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\",\"purchaseState\":0}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(RunConfigApp.PURCHASE_KEYS.getPrivate());
		// Signs with the app config's private key using SHA1withRSA. When `signedInstead` is
		// given, the signed bytes are its text while the purchase still carries the original JSON,
		// so the signature does not match.
		signature.update((signedInstead != null ? signedInstead : json).getBytes(StandardCharsets.UTF_8));
		return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
	}

	static ActivityController<VideoEditor> start() {
		// Stores the age group and GDPR answers before the menu is built.
		CommonDialogActivity.setUserAge(app(), CommonDialogActivity.AgeGroup._18_AND_MORE);
		CommonDialogActivity.setGdprAccepted(app(), true);
		// A new process: ad set-up left half done by an earlier test (its callback was dropped) starts again.
		PromoBaseActivity.adInitState = PromoBaseActivity.AdInitState.NOT_INITIALIZED;
		ActivityController<VideoEditor> controller = Robolectric.buildActivity(VideoEditor.class).setup();
		idle();
		// Drops activities started during set-up, so a test's next-started-activity checks see
		// only what the test itself started.
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	static void setConfig(String key, String value) {
		FirebaseRemoteConfig.setTestValue(key, value);
		FirebaseRemoteConfig.getInstance().activate();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) {
		// Up to 300 rounds, each moving the looper clock 100 ms and sleeping 100 ms, so about 30 s
		// on either clock. The last assertion fails if the condition never became true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Depth-first search that returns the view itself if it matches, otherwise the first match
	 * among its children in order, or null if none matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
