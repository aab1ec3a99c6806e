/*
 * Checks that every ad wrapper takes its failure path when no network can fill: each one logs a
 * single failure event, none reports itself ready, and each accepts a new load afterwards. Every
 * AdEventLogger here is built on loggerContext, so whatever the logger sends through the
 * application context lands in adEvents. SDK callbacks and wrapper reloads are posted to the
 * paused main looper, which is why the test calls idle() after each step before asserting. The
 * second test checks that showWhenReady logs a timeout once its deadline passes on the looper's
 * clock.
 */
package com.mobile.bizo.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.videolibrary.AppLovinInterstitial;
import com.mobile.bizo.videolibrary.FacebookInterstitialAd;
import com.mobile.bizo.videolibrary.RunConfigApp;
import com.mobile.bizo.videolibrary.UnityAdsAd;
import com.mobile.bizo.videolibrary.VungleRewardedAd;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class AdsWrappersTest {
	/**
	 * The cast holds because the configured application, RunConfigApp, is an AppLibraryApp; any
	 * other test application would throw ClassCastException here.
	 */
	private final AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/** The events AdEventLogger hands to the app's analytics (Firebase Analytics keeps nothing a test can read). */
	private final List<String> adEvents = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Only getApplicationContext is overridden; every other call is delegated to the real app, so
	 * the logger sees ordinary resources and preferences but sends its events to the anonymous app
	 * below.
	 */
	private final Context loggerContext = new ContextWrapper(app) {
		private final AppLibraryApp analytics = new AppLibraryApp() {
			@Override
			public void logAnalyticsEvent(String name) {
				adEvents.add(name);
			}
		};

		@Override
		public Context getApplicationContext() {
			return analytics;
		}
	};

	/**
	 * Runs every message queued on the main looper so far, but does not advance the clock past
	 * delayed messages.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyWrapperReachesItsNoFillPath() {
		// Both SDKs are initialised with listeners that ignore the outcome; the assertions rely
		// only on the load failures that follow.
		UnityAds.initialize(activity, "game", false, new IUnityAdsInitializationListener() {
			public void onInitializationComplete() {
			}

			public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
			}
		});
		Vungle.init("app", activity, new InitCallback() {
			public void onSuccess() {
			}

			public void onError(VungleException exception) {
			}

			public void onAutoCacheAdAvailable(String placementId) {
			}
		});
		idle();
		// The order of this array fixes the order of the expected events: AdMob interstitial,
		// Unity, AppLovin, Facebook and Vungle log in turn, and the AdMob rewarded failure comes
		// last.
		BaseAd[] ads = {new AdMobInterstitialAd(activity, "unit"), new AdMobRewardedAd(activity, "unit"),
				new UnityAdsAd(activity, "unity"), new AppLovinInterstitial(activity),
				new FacebookInterstitialAd(activity, "fb"), new VungleRewardedAd(activity, "vungle")};
		AppOpenAdmobManager appOpen = new AppOpenAdmobManager(app, "unit", ViewUtils.isTablet(app));
		AdManager oldAdMob = new AdManager(activity, "unit");
		idle();

		// All flags on: nothing but the failures may be logged (no open, close or reward).
		assertFalse(AdHelper.anyAdAccepts(new AdEventLogger(loggerContext, "menu", true, true, true, true, true, true, true), ads));
		idle();
		// The rewarded ad reports through its own reload, after the others.
		assertEquals(asList("adFailedToLoad_menu_admob", "adFailedToLoad_menu_unity", "adFailedToLoad_menu_applovin",
				"adFailedToLoad_menu_fb", "adFailedToLoad_menu_vungle", "adFailedToLoad_menu_admob"), adEvents);
		// The ad's name is the assertion message, so a failure names the wrapper that broke.
		for (BaseAd ad : ads) {
			assertFalse(ad.getName(), ad.canShow());
			// A failed load no longer counts as in flight: a new one may start.
			assertTrue(ad.getName(), ad.loadAd());
		}

		// With nothing loaded the app-open manager must refuse to show, and it must still report
		// not loaded once queued work has run.
		assertFalse(appOpen.showIfAllowed(null, 0));
		idle();
		assertFalse(appOpen.isLoaded());
		// Collects callback calls in order, so an unexpected onAdOpened would make the list differ
		// from a lone "failed".
		List<String> old = new ArrayList<>();
		assertFalse(oldAdMob.showFullscreenAd(new AdCallback() {
			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				old.add("failed");
			}

			@Override
			public void onAdOpened(IAdManager adManager) {
				old.add("opened");
			}
		}));
		idle();
		assertEquals(asList("failed"), old);
		assertFalse(oldAdMob.isFullscreenAdShowed());
		assertTrue(oldAdMob.loadAd());
	}

	@Test
	public void showWhenReadyGivesUpOnItsTimeout() {
		AdDisplay neverReady = new AppLovinInterstitial(activity);
		idle();
		AdHelper.showWhenReady(app, new AdEventLogger(loggerContext, "menu", true, true, true, true, true, true, true), 1000, neverReady);
		// 900 ms is short of the 1000 ms timeout, so nothing may be logged yet; the next 1000 ms
		// brings the clock to 1900 ms, and exactly one timeout event must appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(adEvents.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(asList("adTimeoutReached_menu_unknown"), adEvents);
	}
}
