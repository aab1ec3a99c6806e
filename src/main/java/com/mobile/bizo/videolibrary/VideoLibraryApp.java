/*
 * Acts as the process-wide Application that holds this video app's settings, remote-config key
 * names and shared helpers, most of which are built lazily on first request and reused. Most
 * getters return null, false or a fixed value so that an app-specific subclass can override them,
 * and callers read null or empty as "feature absent". Startup runs attachBaseContext (split
 * install, then optional extra init) and then onCreate, which builds the logger and, depending on
 * the process, registers activity tracking or sets a WebView data directory suffix. Two sets of
 * activity lifecycle callbacks drive ads: initAds keeps a shared foreground flag for app-open ads,
 * and startActivityTracking shows a floating ad when the app returns from the background. Incoming
 * push messages pass through a chain of handlers in createMessagingService, where the first
 * handler that claims a message stops the chain.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.ads.AdMobInterstitialAd;
import com.mobile.bizo.ads.AppOpenAdmobManager;
import com.mobile.bizo.ads.NativeAdsLoader;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.DebugLogger;
import com.mobile.bizo.common.FileDebugLogger;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.eula.EulaHelper;
import com.mobile.bizo.notifications.NotificationHelper;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.social.InvitesHelper;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicMusicManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicServerManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.config.CoreConfigurationBuilder;

/**
 * Subclasses supply the real values by overriding getters; hasFeedbackUrl, hasEpidemicKey,
 * hasTrailers and hasPromoUrl turn the null defaults into false.
 */
public class VideoLibraryApp extends AppLibraryApp {
	/**
	 * Callers pick the type; createPurchaseHandler passes subscription price text to the short-sub
	 * dialog only for types other than NORMAL.
	 */
	public enum PromoType {
		NORMAL, PROMO, NEW_USER_PROMO
	};

	/**
	 * Compared case-insensitively with the "showForeground" value of a push message's data map in
	 * createMessagingService.
	 */
	public static final String EXCEPT_PROCESSING_KEY = "exceptProcessing";

	/**
	 * Remote-config key names; some get defaults in getRemoteConfigDefaults, others are read
	 * through ConfigUtil with a fallback supplied at the call site.
	 */
	public static final String VIDEO_PLAYER_ADS_ENABLED_KEY = "video_player_ads_enabled";
	public static final String VIDEO_PLAYER_ADS_KEY = "video_player_ads";
	public static final String PLAYER_AD_ON_EXIT_KEY = "player_ad_on_exit";
	public static final String PLAYER_FEEDBACK_ENABLED_KEY = "player_feedback_enabled";
	public static final String SAVE_ADS_ENABLED_KEY = "save_ads_enabled";
	public static final String DELAYED_ADS_KEY = "delayed_ads";
	public static final String ADAPTIVE_BANNERS_KEY = "adaptive_banners";
	public static final String APP_LAUNCH_AD_ENABLED_KEY = "app_launch_ad_enabled";
	public static final String REMOVE_WATERMARK_AD_COUNT_KEY = "remove_watermark_ad_count";
	public static final String REMOVE_WATERMARK_AD_GAP_HOURS_KEY = "remove_watermark_ad_gap_hours";
	public static final String WATERMARK_TYPE_KEY = "watermark_type";

	/**
	 * Defaults set in getRemoteConfigDefaults are 10, 10 and 24 * 365.0 = 8760.0 hours.
	 */
	public static final String RATE_PROCESSING_COUNT_KEY = "rate_processing_count";
	public static final String RATE_APPLAUNCH_COUNT_KEY = "rate_applaunch_count";
	public static final String RATE_GAP_HOURS_KEY = "rate_gap_hours";

	/**
	 * Read in createPurchaseHandler to choose which purchase dialog is built.
	 */
	public static final String PRO_V2_ENABLED_KEY = "pro_v2_enabled";
	public static final String PRO_V3_ENABLED_KEY = "pro_v3_enabled";
	public static final String NEW_USER_PROMO_SUB_HOURS_KEY = "new_user_promo_sub_hours";

	public static final String GO_PRO_BUTTON_ENABLED_KEY = "go_pro_button_enabled";
	public static final String MENU_RETURN_PRO_DIALOG_FREQ_KEY = "menu_return_pro_dialog_freq";
	public static final String RETENTION_NOTIFICATIONS_ENABLED_KEY = "retention_notifications_enabled";
	public static final String MENU_AD_LOADING_TIMEOUT_KEY = "menu_ad_loading_timeout";

	public static final String FFMPEG_HWACCEL_DECODING_ENABLED_KEY = "ffmpeg_hwaccel_decoding_enabled";
	public static final String FFMPEG_HWACCEL_ENCODING_ENABLED_KEY = "ffmpeg_hwaccel_encoding_enabled";
	public static final String PROCESSING_SD_WIDTH_KEY = "processing_sd_width";
	public static final String PROCESSING_SD_HEIGHT_KEY = "processing_sd_height";
	public static final String PROCESSING_HD_WIDTH_KEY = "processing_hd_width";
	public static final String PROCESSING_HD_HEIGHT_KEY = "processing_hd_height";
	public static final String PROCESSING_SD_BITRATE_KEY = "processing_sd_bitrate_kbps";
	public static final String PROCESSING_HD_BITRATE_KEY = "processing_hd_bitrate_kbps";
	public static final String PROCESSING_SD_AUDIO_FREQUENCY_KEY = "processing_sd_audio_frequency";
	public static final String PROCESSING_HD_AUDIO_FREQUENCY_KEY = "processing_hd_audio_frequency";
	public static final String PLAYER_VERIFY_VIDEO_EXISTS_KEY = "player_verify_video_exists";
	public static final String PROCESSING_HANG_SECONDS_KEY = "processing_hang_seconds";

	/**
	 * Shared by the debug logger and the ACRA config, so the logger's preferences are attached to
	 * crash reports as additional shared preferences.
	 */
	protected static final String LOGGER_PREFERENCES_NAME = "loggerPreferences";

	/**
	 * Upper bound on views whose decoded backgrounds cacheBackgroundView keeps alive at once.
	 */
	private static final int MAX_RECENT_VIEWS = 3;

	private ConfigManager examplesPrefs;
	/**
	 * The locks are static while the fields they guard belong to the instance, so every instance
	 * in a process shares the same two locks.
	 */
	private static final Object TRAILERS_LOCK = new Object();
	private static final Object USERS_DB_LOCK = new Object();

	/**
	 * Guarded by USERS_DB_LOCK and replaced by getUsersContentDb whenever it is found closed.
	 */
	private VideoDatabaseHelper usersContentDb;
	private ConfigManager trailersPrefs;
	private NativeAdsLoader adsManager;

	private DebugLogger logger;

	private VideoCacheManager videoCacheManager;
	private EpidemicMusicManager epidemicSoundHelper;
	private DualPromoManager dualPromoHelper;
	private Picasso picasso;
	private EpidemicServerManager epidemicServer;
	private InvitesHelper socialManager;
	/**
	 * Null until shouldInitAcra first runs; after that it caches the decision for the life of the
	 * process.
	 */
	private Boolean eulaAccepted;
	/**
	 * Ordered from least to most recently used; the head is evicted first.
	 */
	private LinkedList<View> recentViews = new LinkedList<View>();
	private FloatingAdDialog.AdSlot tracker;
	/**
	 * Suppresses the floating ad on the next activity start only; the tracking callback clears it
	 * on every start.
	 */
	private boolean upgradePromptShown;
	/**
	 * One-shot flag: the app-open ad condition clears it the first time it blocks an ad.
	 */
	private boolean suppressAds;
	/**
	 * Both managers are created together in initAds, and both null means ads have not been
	 * initialised yet.
	 */
	private AppOpenAdmobManager tabletAppOpenAds;
	private AppOpenAdmobManager phoneAppOpenAds;

	public String getLicenseKey() {
		return null;
	}

	public String getFacebookPageUrl() {
		return null;
	}

	public String getContactEmail() {
		return "contact@company.example";
	}

	@Override
	protected String getAcraUri() {
		return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
	}

	@Override
	protected CoreConfigurationBuilder getAcraConfig() {
		return buildDefaultAcraConfig().setAdditionalSharedPreferences(LOGGER_PREFERENCES_NAME);
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		SplitCompat.install(this);
		if (!shouldSkipInit()) {
			initAfterAttach();
		}
	}

	public boolean isDebugBuild() {
		return false;
	}

	public String getSecondaryProductId() {
		if (isDebugBuild()) {
			throw new NotImplementedException();
		}
		return null;
	}

	public String getNotificationChannelId() {
		return null;
	}

	public String getExtraConfig() {
		return null;
	}

	public boolean isFrameChooserVisible() {
		// Mirrors FrameChooser.isEditing, so app-open ads and foreground push notifications are
		// held back while a frame is being edited.
		return FrameChooser.isEditing();
	}

	public String getFeedbackUrl() {
		return null;
	}

	public boolean hasFeedbackUrl() {
		// An empty string counts as no URL, the same as null.
		return !TextUtils.isEmpty(getFeedbackUrl());
	}

	public void setSuppressAds(boolean suppress) {
		suppressAds = suppress;
	}

	public void setUpgradePromptFlag(boolean flag) {
		upgradePromptShown = flag;

	}

	/**
	 * Created on first call and then reused; unlike the trailer and database getters, no lock is
	 * taken here.
	 */
	public DualPromoManager getDualPromoHelper() {
		if (dualPromoHelper == null) {
			dualPromoHelper = new DualPromoManager(getApplicationContext());
		}
		return dualPromoHelper;
	}

	public Picasso getPicasso() {
		// The memory cache is capped at 1024 * 1024 * 6 = 6,291,456 bytes, and the instance is
		// built once per application.
		if (picasso == null) {
			picasso = new Picasso.Builder(this).memoryCache(new LruCache(1024 * 1024 * 6)).build();
		}
		return picasso;
	}

	@Override
	public boolean isExtraFeatureEnabled() {
		return true;
	}

	public EpidemicMusicManager getEpidemicSoundHelper() {
		if (epidemicSoundHelper == null) {
			epidemicSoundHelper = new EpidemicMusicManager(this);
		}
		return epidemicSoundHelper;
	}

	public String getMailingListId() {
		return null;
	}

	public boolean isDualPromoEnabled() {
		return false;
	}

	public String getDualPromoId() {
		return null;
	}

	public void showEula() {
		// With the default null versions nothing is shown; otherwise an EulaHelper built from the
		// versions shows itself on this context.
		Integer[] versions = getEulaVersions();
		if (versions != null) {
			EulaHelper helper = new EulaHelper(versions);
			helper.show(this);
		}
	}

	public String getEpidemicPartnerId() {
		return null;
	}

	/**
	 * The partner id and license key are read only on the first call, so overrides that change
	 * later do not affect the cached manager.
	 */
	public EpidemicServerManager getEpidemicServer() {
		if (epidemicServer == null) {
			epidemicServer = new EpidemicServerManager(getEpidemicPartnerId(), getEpidemicLicenseKey());
		}
		return epidemicServer;
	}

	public boolean hasEpidemicKey() {
		// Only the partner id is checked; the license key may still be null.
		return !TextUtils.isEmpty(getEpidemicPartnerId());
	}

	public boolean hasTrailers() {
		String[] trailers = getTrailerPaths();
		return trailers != null && trailers.length > 0;
	}

	public String getAnalyticsKey() {
		return null;
	}

	public ExtraTrailersContent getTrailerConfig() {
		// Returns null when getTrailerPaths gives null or an empty array.
		if (hasTrailers()) {
			return new ExtraTrailersContent(30);
		} else {
			return null;
		}
	}

	// When true, the post-attach initialization is skipped
	public boolean shouldSkipInit() {
		return false;
	}

	public boolean isGdprEnabledForTracking() {
		return false;
	}

	public String getPromoCode() {
		return null;
	}

	public boolean isNewUserPromoEnabled() {
		return false;
	}

	public String getFallbackStoreName() {
		return null;
	}

	public String getPlaceholderId() {
		return "TODO";
	}

	public String getPlaceholderText() {
		return "TODO";
	}

	public String getPromoProText() {
		return null;
	}

	public String getProVersionTag() {
		return "proversion";
	}

	public String getProVersionId() {
		return getProVersionTag();
	}

	public String getProPromoKey() {
		return null;
	}

	public boolean isPlayerFeedbackEnabled() {
		return false;
	}

	public String getCustomShareText() {
		return null;
	}

	public final String getDebugSecret() {
		return null;
	}

	public boolean isSocialEnabled() {
		return true;
	}

	public boolean isProV3Enabled() {
		return false;
	}

	public String getProV3LicenseKey() {
		return null;
	}

	protected String getInstallSource() {
		return null;
	}

	public String getTrackingId() {
		return null;
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	public String getBannerId() {
		return null;
	}

	public boolean isLegacyProEnabled() {
		return false;
	}

	public String getDefaultFolder() {
		return getDefaultFolderName();
	}

	public String getPromoUrl() {
		return null;
	}

	public String getPromoMessage(PromoType promoType) {
		return null;
	}

	public String getHelpUrl() {
		return null;
	}

	public String getFaqUrl() {
		return null;
	}

	public String getTutorialUrl() {
		return null;
	}

	public String[] getExtraNotificationIconIds() {
		return null;
	}

	public void initAds() {
		// Registers the lifecycle callback and creates both managers only once; a second call is a
		// no-op because the managers are then non-null.
		if (tabletAppOpenAds == null && phoneAppOpenAds == null) {
			// Shared by both managers' show conditions; it is written only on resume and never
			// cleared on pause or stop.
			final AtomicBoolean foreground = new AtomicBoolean(false);
			registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivityStarted(Activity activity) {

				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

				}

				@Override
				public void onActivityResumed(Activity activity) {
					// The flag becomes true only for activities whose class name starts with this
					// app's package name, so an activity from another package (for example, one
					// opened by an ad SDK) sets it to false.
					String className = activity.getComponentName().getClassName();
					foreground.set(className.startsWith(getPackageName()));
				}

				@Override
				public void onActivityPaused(Activity activity) {

				}

				@Override
				public void onActivityDestroyed(Activity activity) {

				}

				@Override
				public void onActivityCreated(Activity activity, Bundle bundle) {

				}
			});
			// Tablet and phone managers get the same condition and the same foreground flag.
			tabletAppOpenAds = createAdsHelper(true, foreground);
			phoneAppOpenAds = createAdsHelper(false, foreground);
		}
	}

	/**
	 * Builds one app-open ad manager whose show condition runs its checks in a fixed order: the
	 * suppress flag first, then GDPR consent, the video source screen, the frame chooser, the
	 * foreground flag, and finally full-version status.
	 */
	protected AppOpenAdmobManager createAdsHelper(boolean isTabletAd, final AtomicBoolean foreground) {
		AppOpenAdmobManager appOpenAds = new AppOpenAdmobManager(this, getStoreUrl(), isTabletAd);
		appOpenAds.setCondition(new AppOpenAdmobManager.ShowCondition() {
			@Override
			public boolean canShow() {
				// Checked first so the one-shot suppression is consumed only when a show is
				// actually attempted; one blocked ad clears it for later attempts.
				if (isSuppressAds(VideoLibraryApp.this)) {
					setSuppressAds(false);
					return false;
				}
				// When GDPR consent is required but not yet given, no app-open ad is shown.
				if (CommonDialogActivity.isGdprRequired(getApplicationContext())
						&& !CommonDialogActivity.isGdprAccepted(getApplicationContext())) {
					return false;
				}
				if (VideoEditor.videoSourceShowing) {
					return false;
				}
				if (isFrameChooserVisible()) {
					return false;
				}
				if (!foreground.get()) {
					return false;
				}
				// Only users without the full version see app-open ads.
				return !UsageManager.isFullVersion(VideoLibraryApp.this);
			}
		});
		return appOpenAds;
	}

	public FloatingAdDialog.AdSlot getTracker() {
		return tracker;
	}

	/**
	 * Static accessors give the anonymous lifecycle and condition classes access to the instance's
	 * private state.
	 */
	static FloatingAdDialog.AdSlot trackerOf(VideoLibraryApp app) {
		return app.tracker;
	}

	static boolean isSuppressAds(VideoLibraryApp app) {
		return app.suppressAds;
	}

	static boolean isUpgradePromptShown(VideoLibraryApp app) {
		return app.upgradePromptShown;
	}

	static void setUpgradePromptShown(VideoLibraryApp app, boolean flag) {
		app.upgradePromptShown = flag;
	}

	/**
	 * Registers callbacks that show a floating ad when the app comes back from the background, and
	 * forward resume and pause to the tracker ad slot.
	 */
	protected void startActivityTracking() {
		// The launcher activity's class name is resolved once, so a new launcher instance can be
		// recognised as a fresh launch.
		final String launcherClassName = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();

		// The tracker slot exists only when a non-empty tracker URL is configured; the resume and
		// pause callbacks check for null.
		if (!TextUtils.isEmpty(getTrackerUrl())) {
			tracker = new FloatingAdDialog.AdSlot(this, getTrackerUrl());
		}

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// Counts activities that have started but not yet stopped; zero means no activity of
			// the app is visible.
			int startedCount = 0;

			boolean firstLaunch = true;

			boolean restoring;

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// An activity recreated from saved state is a restore, not a return from the
				// background, so no ad is shown for it.
				restoring = savedInstanceState != null;
				// Creating the launcher activity marks a fresh launch so that its first start does
				// not show the ad.
				if (launcherClassName.equals(activity.getComponentName().getClassName())) {
					firstLaunch = true;
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Returning from background (not a fresh launch or a restore) shows the floating ad
				if (startedCount == 0 && !firstLaunch && !restoring && !isUpgradePromptShown(VideoLibraryApp.this)) {
					// Only PromoBaseActivity instances can show the floating ad; other activities
					// still update the counters.
					if (activity instanceof PromoBaseActivity) {
						((PromoBaseActivity) activity).showFloatingAd(false);
					}
				}
				// Trace: at launch the launcher is created (firstLaunch true) and starts with
				// count 0, so no ad is shown and the count becomes 1; pressing Home stops it
				// (count 0); coming back starts it with count 0, firstLaunch false and restoring
				// false, so the ad is shown.
				startedCount += 1;
				firstLaunch = false;
				restoring = false;
				// Cleared on every start so that an upgrade prompt blocks only the return that
				// immediately follows it.
				setUpgradePromptShown(VideoLibraryApp.this, false);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedCount -= 1;
				if (startedCount == 0) {
					Logger.error("test", "background");
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// The tracker slot follows whichever activity is resumed or paused, so the ad is
				// paused while no activity is in front.
				if (trackerOf(VideoLibraryApp.this) != null) {
					trackerOf(VideoLibraryApp.this).resumeAd();
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (trackerOf(VideoLibraryApp.this) != null) {
					trackerOf(VideoLibraryApp.this).pauseAd();
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public int getPromoLaunchCount() {
		return 1;
	}

	public Set<VideoUtils.VideoFilter> getExtraPurchaseProducts() {
		return new LinkedHashSet<VideoUtils.VideoFilter>();
	}

	public String getRateUrl() {
		return null;
	}

	private void setBackgroundFromResource(View view, int resourceId) {
		// Decodes the raw resource into a new bitmap; the stream is closed in finally even if
		// decoding throws, and errors on close are ignored.
		InputStream stream = getResources().openRawResource(resourceId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	private void recycleBackground(View view) {
		// The background is detached from the view before its bitmap is recycled so the view does
		// not keep drawing a recycled bitmap; a null view leaves nothing to recycle.
		Drawable background = null;
		if (view != null) {
			background = view.getBackground();
			view.setBackgroundDrawable(null);
		}
		if (background instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
			if (bitmapDrawable != null) {
				if (bitmapDrawable.getBitmap() != null) {
					bitmapDrawable.getBitmap().recycle();
				}
			}
		}
	}

	// Keeps decoded backgrounds for the most recent views only; older ones get their bitmaps recycled
	public void cacheBackgroundView(View view, int backgroundResourceId) {
		// A view that is already cached moves to the tail without decoding again; a new view
		// evicts from the head until fewer than three remain, then decodes its background.
		// Example: with A, B and C cached, adding D recycles A's bitmap, leaving B, C, D.
		int resourceIndex = recentViews.indexOf(view);
		if (resourceIndex > -1) {
			recentViews.remove(resourceIndex);
			recentViews.addLast(view);
		} else {
			while (recentViews.size() >= MAX_RECENT_VIEWS) {
				View oldView = recentViews.pollFirst();
				recycleBackground(oldView);
			}
			recentViews.addLast(view);
			setBackgroundFromResource(view, backgroundResourceId);
		}
	}

	public ConfigManager getExamplesPrefs() {
		if (examplesPrefs == null) {
			// Built once with an empty source list, the flag false and its own preferences name,
			// so it is kept apart from the trailer preferences.
			examplesPrefs = new ConfigManager(this, new String[] {}, false, "examplesPrefs");
		}
		return examplesPrefs;
	}

	public String getVideoFolderName() {
		return "video";
	}

	public String getDefaultFolderName() {
		return "video";
	}

	public String getShareTitle() {
		// Uses the watermark text, which throws NotImplementedException unless a subclass
		// overrides getWatermarkText.
		return getWatermarkText();
	}

	@Override
	public String getPrivacyPolicyUrl() {
		return "https://" + serverHost + "/public/privacy-policy_reverse.html";
	}

	public String getPrivacyTitle() {
		return null;
	}

	public String getEpidemicPricingUrl() {
		return "https://www.epidemicsound.com/pricing/?utm_source=YOUR_PARTNER_ID&utm_medium=partner&utm_campaign=epidemic_everywhere&_us=partner&_usx=epidemic_everywhere";
	}

	public Intent getFrameChooserIntent() {
		return new Intent(getApplicationContext(), FrameChooser.class);
	}

	public long getAdsIntervalMillis() {
		// 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
		return 30 * 60 * 1000L;
	}

	public boolean canShowInterstitial() {
		return true;
	}

	/**
	 * Chooses one of three dialog types. ShortSubPlanDialog is used when the user has the full
	 * version bought through the quarterly plan, or when a v3 license key exists and remote config
	 * PRO_V3_ENABLED_KEY (default isProV3Enabled) is true. Otherwise ProPlanDialog is used if
	 * PRO_V2_ENABLED_KEY (default isLegacyProEnabled) is true, and ProDialog in all other cases.
	 */
	public ProDialog createPurchaseHandler(Activity activity, String[] extraItems, String[] url, String[] extraFeaturesParameterNames, boolean appUpdated,
			String videoFormat, PromoType promoType, Bundle savedInstanceToRestore) {
		boolean v3Enabled = !TextUtils.isEmpty(getProV3LicenseKey());
		if ((UsageManager.isFullVersion(this) && UsageManager.isFullVersionFromQuarter(this)) || (v3Enabled && ConfigUtil.getBoolean(this, PRO_V3_ENABLED_KEY, isProV3Enabled()))) {
			// Price text for the subscription is passed only for PROMO and NEW_USER_PROMO; a
			// NORMAL dialog receives null.
			String newUserText = promoType != PromoType.NORMAL ? UsageManager.getSubscriptionPrice(activity) : null;
			String quarterText = UsageManager.getQuarterPrice(this);
			ShortSubPlanDialog dialog = new ShortSubPlanDialog(activity, extraItems, getUpgradeFeatures(), url, extraFeaturesParameterNames, appUpdated, videoFormat,
					newUserText, quarterText, savedInstanceToRestore);
			return dialog;
		} else if (ConfigUtil.getBoolean(this, PRO_V2_ENABLED_KEY, isLegacyProEnabled())) {
			ProPlanDialog dialog = new ProPlanDialog(activity, extraItems, url, extraFeaturesParameterNames, appUpdated, videoFormat, savedInstanceToRestore);
			return dialog;
		} else {
			ProDialog dialog = new ProDialog(activity, extraItems, appUpdated, videoFormat, savedInstanceToRestore);
			return dialog;
		}
	}

	public void openFrameChooser() {
		// Cancels any frame editing in progress; no activity is started here, and
		// getFrameChooserIntent provides the intent for that.
		FrameChooser.cancelEditing();
	}

	public VideoCacheManager getAppPromoHelper() {
		if (videoCacheManager == null) {
			videoCacheManager = new VideoCacheManager(this);
		}
		return videoCacheManager;
	}

	public String getEpidemicLicenseKey() {
		return null;
	}

	public DebugLogger getLogger() {
		return logger;
	}

	/**
	 * Hook called by onCreate right after the logger is created and before its first log line; the
	 * default does nothing.
	 */
	protected void configureLogger(DebugLogger logger) {
	}

	protected DebugLogger createLogger() {
		// When ACRA is disabled a FileDebugLogger is used in place of the plain DebugLogger; both
		// get the same preferences name and the same numeric argument.
		if (isAcraDisabled()) {
			return new FileDebugLogger(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
		} else {
			return new DebugLogger(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
		}
	}

	public String getTermsUrl() {
		return null;
	}

	public boolean isGoProButtonEnabled() {
		// Remote config decides whether the button is shown, and it stays off when no value is
		// set.
		return ConfigUtil.getBoolean(this, GO_PRO_BUTTON_ENABLED_KEY, Boolean.valueOf(false));
	}

	public String getStoreUrl() {
		return null;
	}

	public String getMarketCode() {
		throw new NotImplementedException();
	}

	public String[] getProFeaturesFree() {
		return new String[] { getString(R.string.prov2_feature_free) };
	}

	public List<VideoInfo> getPromoItems() {
		return new LinkedList<VideoInfo>();
	}

	public String getPrivateStorageFolder() {
		return null;
	}

	protected String[] getNativeAdsConfigUrls() {
		return new String[] { "https://" + serverHost + "/reklamyNatywne/native_ads_config.txt" };
	}

	public int getAdsGapCount() {
		return 3;
	}

	public String getBrandName() {
		return null;
	}

	public NativeAdsLoader getAdsManager() {
		// Created once with the native ads config URLs built from serverHost.
		if (adsManager == null) {
			adsManager = new NativeAdsLoader(getApplicationContext(), 0, getNativeAdsConfigUrls());
		}
		return adsManager;
	}

	public String getAdsAppId() {
		return null;
	}

	public String getTrackerUrl() {
		return null;
	}

	public String getAdUnitId() {
		throw new NotImplementedException();
	}

	public Class<? extends Activity> getEditorActivity() {
		return VideoEditor.class;
	}

	public String getStoreName() {
		return getFallbackStoreName();
	}

	public String[] getTrailerPaths() {
		return null;
	}

	public String getUpdateUrl() {
		throw new NotImplementedException();
	}

	public ConfigManager getTrailersPrefs() {
		// Creation is serialised on TRAILERS_LOCK; when hasTrailers is false the field stays null
		// and null is returned.
		synchronized (TRAILERS_LOCK) {
			if (trailersPrefs == null && hasTrailers()) {
				trailersPrefs = new ConfigManager(this, getTrailerPaths(), "trailersPrefs");
				// Adds a file entry for the trailer video in the extra trailers directory, keyed
				// by KEY_VIDEO_FILEPATH, whose accepts method returns false for every property
				// map.
				trailersPrefs.getFileEntries().add(
						new ConfigManager.FileResourceEntry(ExtraTrailersContent.KEY_VIDEO, FilePaths.getExtraTrailersDir(this), true) {

							@Override
							public String getPreferenceKey() {
								return ExtraTrailersContent.KEY_VIDEO_FILEPATH;
							}

							@Override
							public boolean accepts(Map<String, String> properties) {
								return false;
							}
						});
			}
		}
		return trailersPrefs;
	}

	public List<RetentionNotificationsManager.ReminderRule> getRetentionRules() {
		return null;
	}

	public Intent getPlayerIntent() {
		return new Intent(getApplicationContext(), VideoPlayer.class);
	}

	public String getSupportUrl() {
		return null;
	}

	/**
	 * Reuses the open helper; otherwise it closes any stale helper, builds a new one and migrates
	 * it under USERS_DB_LOCK. A migration failure is logged and gives null, so callers must handle
	 * a null result.
	 */
	public VideoDatabaseHelper getUsersContentDb() {
		VideoDatabaseHelper videoDatabaseHelper;
		synchronized (USERS_DB_LOCK) {
			if (usersContentDb == null || !usersContentDb.isDatabaseOpen()) {
				if (usersContentDb != null) {
					usersContentDb.close();
				}
				usersContentDb = new VideoDatabaseHelper(this.getApplicationContext());
				try {
					usersContentDb.migrateDatabase();
				} catch (Throwable ex) {
					Logger.debug("ReverseApp", "Opening usersContentDBManager has failed", ex);
					return null;
				}
			}
			videoDatabaseHelper = usersContentDb;
		}
		return videoDatabaseHelper;
	}

	public boolean hasPromoUrl() {
		return getPromoUrl() != null;
	}

	public ThumbnailMigrationTask createActivityHelper(PromoBaseActivity activity) {
		return new ThumbnailMigrationTask(activity);
	}

	@Override
	public void onCreate() {
		// The logger is created before configureLogger and the first log call, so getLogger is
		// non-null from here onwards.
		super.onCreate();
		UsageManager.unlockExamplesIfNeeded(this);
		logger = createLogger();

		configureLogger(getLogger());
		getLogger().e(
				"VideoLibraryApp onCreate, process=" + ViewUtils.getProcessName(this));

		// Activity tracking is registered only in the main process and only when
		// isGdprEnabledForTracking returns true, which it does not by default.
		if (ViewUtils.isMainProcess(getApplicationContext())) {
			if (isGdprEnabledForTracking()) {
				startActivityTracking();
			}
		} else {
			// From Android P onwards, each non-main process that uses WebView needs its own data
			// directory suffix, and this must be set before any WebView is created in that
			// process; a blank process name is replaced by a fixed fallback.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				String processName = ViewUtils.getProcessName(this);
				if (TextUtils.isEmpty(processName)) {
					processName = "unknown_process";
				}
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}

	@Override
	protected AppFirebaseMessagingService.ForegroundMessageHandler createMessagingService() {
		final AppFirebaseMessagingService.ForegroundMessageHandler defaultHandler = super.createMessagingService();
		return new AppFirebaseMessagingService.ForegroundMessageHandler() {
			@Override
			public boolean handleMessage(RemoteMessage message) {
				InvitesHelper invitesHelper = getSocialManager();
				if (invitesHelper != null && invitesHelper.handleRemoteMessage(getApplicationContext(), message)) {
					return true;
				}
				// Such messages are always consumed, even when the frame chooser is open and no
				// notification is shown.
				if (EXCEPT_PROCESSING_KEY.equalsIgnoreCase(message.getData().get("showForeground"))) {
					// Shown unless the frame chooser is currently in use
					if (!isFrameChooserVisible()) {
						NotificationHelper.showMessage(getApplicationContext(), 1000, message);
					}
					return true;
				}
				if (ExampleVideoIntents.handleExampleVideoMessage(getApplicationContext(), message)) {
					return true;
				}
				if (PromoHelper.handlePromoPush(getApplicationContext(), message)) {
					return true;
				}
				if (AutoloadProDialogHelper.isAutoloadProDialogPush(getApplicationContext(), message)) {
					return true;
				}
				if (defaultHandler != null) {
					return defaultHandler.handleMessage(message);
				}
				return false;
			}
		};
	}

	public InvitesHelper getSocialManager() {
		// The social manager is a VideoLibraryNotification built with the application context and
		// reused afterwards.
		if (socialManager == null) {
			socialManager = new VideoLibraryNotification(getApplicationContext());
		}
		return socialManager;
	}

	/**
	 * Computed once per process: when EULA versions exist, about 95% of processes base the ACRA
	 * decision on EULA acceptance and the rest use super's rule. For example, nextFloat 0.97 falls
	 * back to super.shouldInitAcra.
	 */
	@Override
	protected boolean shouldInitAcra() {
		if (eulaAccepted == null) {
			Integer[] versions = getEulaVersions();
			Random random = new Random();
			if (versions != null && random.nextFloat() < 0.95f) {
				eulaAccepted = new EulaHelper(versions).isAccepted(this);
			} else {
				eulaAccepted = super.shouldInitAcra();
			}
		}

		return eulaAccepted;
	}

	public Integer[] getEulaVersions() {
		return null;
	}

	@Override
	protected boolean shouldPreloadContent() {
		return false;
	}

	protected boolean initAfterAttach() {
		return true;
	}

	public String getStoragePath() {
		return null;
	}

	public String getDefaultOutputPath() {
		// Gives a relative path under the shared Movies directory name, such as "Movies/<app
		// name>", not an absolute path.
		return new File(Environment.DIRECTORY_MOVIES, getAppName()).getPath();
	}

	public String getSupportEmail() {
		return getContactEmail();
	}

	public String getStoreSku() {
		throw new NotImplementedException();
	}

	public String getBillingKey() {
		throw new NotImplementedException();
	}

	public String getSubscriptionSku() {
		throw new NotImplementedException();
	}

	public String[] getProWindowAdsInfo() {
		return new String[] { getString(R.string.pro_window_info_ads) };
	}

	public String getVideoSubfolder() {
		return "video";
	}

	public String[] getProWindowInfoAds() {
		return new String[] { getString(R.string.pro_window_info_ads) };
	}

	public String[] getUpgradeFeatures() {
		// Upgrade features are the same single-line ads info that getProWindowAdsInfo builds.
		return getProWindowAdsInfo();
	}

	public String getSocialAppId() {
		return null;
	}

	@Override
	protected Map<String, Object> getRemoteConfigDefaults() {
		Map<String, Object> defaults = super.getRemoteConfigDefaults();

		defaults.put(VIDEO_PLAYER_ADS_ENABLED_KEY, Boolean.TRUE);
		defaults.put(VIDEO_PLAYER_ADS_KEY, "aat , fb , admob , unity");

		defaults.put(SAVE_ADS_ENABLED_KEY, Boolean.FALSE);

		defaults.put(RATE_PROCESSING_COUNT_KEY, 10);
		defaults.put(RATE_APPLAUNCH_COUNT_KEY, 10);
		defaults.put(RATE_GAP_HOURS_KEY, 24 * 365.0);

		defaults.put(DELAYED_ADS_KEY, 0);
		defaults.put(ADAPTIVE_BANNERS_KEY, 0);

		return defaults;
	}

	public String getWatermarkText() {
		throw new NotImplementedException();
	}

	public AdMobInterstitialAd createBannerAd(Activity activity, String placeId) {
		// Returns a VideoInterstitialAd for the given placement id.
		return new VideoInterstitialAd(activity, placeId);
	}

	public String getMenuTitle() {
		return null;
	}

	public String getUpgradeMessage(Activity activity) {
		// Passes isDualPromoEnabled as shouldUseDualItem, so a dual promo line is added whenever
		// dual promo is enabled and a next promo app is found.
		return buildUpgradeMessage(activity, false, isDualPromoEnabled());
	}

	/**
	 * Starts from the basic buy message, or from the two "buy0" and "buy1" strings joined by a
	 * space when everywhere is true. When both flags hold and findNextPromoApp returns an app, a
	 * line naming that app's title is appended.
	 */
	protected String buildUpgradeMessage(Activity activity, boolean everywhere, boolean shouldUseDualItem) {
		boolean isDualPromoEnabled = isDualPromoEnabled();
		DualPromoManager.PromoApp dualPromo = null;
		if (shouldUseDualItem && isDualPromoEnabled) {
			dualPromo = getDualPromoHelper().findNextPromoApp();
		}
		String message = getString(R.string.upgrade_dialog_message_buy);
		if (everywhere) {
			message = getString(R.string.upgrade_dialog_message_buy0) + " "
					+ getString(R.string.upgrade_dialog_message_buy1);
		}
		if (dualPromo != null) {
			message += " " + getString(R.string.dual_promo_upgrade_dialog_msg, dualPromo.title);
		}
		return message;
	}

	public String getAdsTestDeviceId() {
		return null;
	}

	public boolean isAudienceNetworkEnabled() {
		return false;
	}

	public boolean isCustomDataLoggingEnabled() {
		return false;
	}

	public boolean isCrashReportingEnabled() {
		return false;
	}

	public boolean isUsersContentEnabled() {
		return false;
	}

	public String getServerUrl() {
		return null;
	}

	public String getCampaignId() {
		return null;
	}

	public String getPurchaseKey() {
		return null;
	}

	public String getInternalPath() {
		return null;
	}

	public String getExternalPath() {
		return null;
	}

	public String getFacebookBannerId() {
		return null;
	}

	public String getFacebookPlayerInterstitialId() {
		return null;
	}

	public String getFacebookGalleryInterstitialId() {
		return null;
	}

	public String getAdMobPlayerInterstitialId() {
		return null;
	}

	public String getAdMobGalleryInterstitialId() {
		return null;
	}

	public String getAdMobGalleryDelayedId() {
		return null;
	}

	public String getUnityPlayerPlacementId() {
		return null;
	}

	public String getUnityGalleryPlacementId() {
		return null;
	}

	public String getVunglePlacementId() {
		return null;
	}

	public String getProductId() {
		if (isDebugBuild()) {
			throw new NotImplementedException();
		}
		return null;
	}

}
