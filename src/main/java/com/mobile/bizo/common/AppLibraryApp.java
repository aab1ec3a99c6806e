/*
 * Sets up app-wide services when the Android process starts and hands out shared managers for ads,
 * promotions and remote config. ACRA crash reporting starts in attachBaseContext, which runs
 * before onCreate, so crashes during onCreate are reported. onCreate then runs a fixed order of
 * overridable hooks. A process lifecycle observer stores foreground and background timestamps in
 * the RatingActivity preferences, and getLastSessionTime reads them back. Managers are created
 * lazily on first access. Once a remote config fetch completes, each ad manager starts downloading
 * its files.
 */
package com.mobile.bizo.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.mobile.bizo.adbutton.AdButton;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.adbutton.AppAdButtonContent;
import com.mobile.bizo.adbutton.FirebaseAppAdButtonManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.promotion.PromoOffer;
import com.mobile.bizo.promotion.PromoSchedule;
import com.mobile.bizo.promotion.PromoSchedule.PromotionListener;
import com.mobile.bizo.rating.RatingActivity;
import com.mobile.bizo.social.AppFirebaseMessagingService.ForegroundMessageHandler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.mobile.bizo.videolibrary.R;
import com.mobile.bizo.common.AppSetupHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * The defaults leave remote config, promotions, the extra feature and test mode off, so a subclass
 * turns each one on by overriding its hook.
 */
public class AppLibraryApp extends Application implements LifecycleObserver {

	public static String serverIp = "203.0.113.10";

	/**
	 * Not final, so changing it affects every URL built from it afterwards: buildReportUrl,
	 * getPrivacyPolicyUrl and the ad button URL getters all read it at call time.
	 */
	public static String serverHost = "apphub.example";

	public static long shortDelayMs = 2500;

	/**
	 * Delay passed to enqueueDownload by preloadPromotions.
	 */
	public static long mediumDelayMs = 5000;

	/**
	 * Delay passed to enqueueDownload by preloadContent.
	 */
	public static long longDelayMs = 10000;

	public static final String ONBOARDING_ENABLED = "onboarding_enabled";

	public static final String ONBOARDING_TEST_ENABLED = "onboarding_test_enabled";

	public static final String ONBOARDING_PRO_ENABLED = "onboarding_pro_enabled";

	public static final String ONBOARDING_INTERSTITIAL_ENABLED = "onboarding_interstitial_enabled";

	public static final String ONBOARDING_RATE_ENABLED = "onboarding_rate_enabled";

	/**
	 * Puts serverHost in the host position and database as a path segment. Locale.US keeps the
	 * formatting the same whatever the device locale is.
	 */
	public static String buildReportUrl(String database) {
		return String.format(Locale.US, "https://%s/acralyzer/%s/_design/acra-storage/_update/report", serverHost,
				database);
	}

	/**
	 * Preference key in RatingActivity's preferences holding the epoch millis of the last process
	 * ON_STOP; a missing value reads as -1.
	 */
	protected static final String LAST_APP_ON_STOP_KEY = "lastAppOnStop";

	/**
	 * Same as above for the last process ON_START.
	 */
	protected static final String LAST_APP_ON_START_KEY = "lastAppOnStart";

	/**
	 * Guards only the lazy creation of adButtonResources.
	 */
	protected final static Object adLock = new Object();

	/**
	 * Guards only the lazy creation of promotionResources.
	 */
	protected final static Object promotionLock = new Object();

	protected FirebaseAppAdButtonManager adButtonManager;

	protected AdsManager moreAppsManager;

	protected AdsManager adWindowManager;

	protected NativeAdsManager nativeAdsManager;

	protected ConfigManager adButtonResources;

	protected ConfigManager promotionResources;

	/**
	 * Set once in onCreate from createMessagingService; it stays null unless a subclass returns a
	 * handler.
	 */
	protected ForegroundMessageHandler messagingService;

	/**
	 * Builds the manager once while holding adLock. It registers two file entries, icon and
	 * banner, stored under getAdButtonFilesDir. Each entry overrides getPreferenceKey, so the
	 * saved file path is stored under ICON_FILEPATH or BANNER_FILEPATH rather than the entry's
	 * default key.
	 */
	public ConfigManager getAdButtonResources() {
		synchronized (adLock) {
			if (adButtonResources == null) {
				ConfigManager.FileResourceConfig resourceConfig = new ConfigManager.FileResourceConfig(
						getAdButtonIconUrls(), getAdButtonBannerUrls());
				adButtonResources = new ConfigManager(getApplicationContext(), resourceConfig, "appAdButton");
				adButtonResources.getFileEntries().add(
						new ConfigManager.FileResourceEntry(AppAdButtonContent.ICON, getAdButtonFilesDir(), true) {
					@Override
					public String getPreferenceKey() {
						return AppAdButtonContent.ICON_FILEPATH;
					}
				});
				adButtonResources.getFileEntries().add(
						new ConfigManager.FileResourceEntry(AppAdButtonContent.BANNER, getAdButtonFilesDir(), true) {
					@Override
					public String getPreferenceKey() {
						return AppAdButtonContent.BANNER_FILEPATH;
					}
				});
			}
		}
		// The return sits outside the lock, but the field is only ever assigned inside it.
		return adButtonResources;
	}

	/**
	 * Lazy creation without synchronization; the first caller creates the instance.
	 */
	public AdsManager getAdWindowManager() {
		if (adWindowManager == null) {
			adWindowManager = new AdsManager(getApplicationContext(), "AdWindowManager", "ad_window");
		}
		return adWindowManager;
	}

	public FirebaseAppAdButtonManager getAdButtonManager() {
		if (adButtonManager == null) {
			adButtonManager = new FirebaseAppAdButtonManager(getApplicationContext(), "AppAdButtonManager",
					"ad_button");
		}
		return adButtonManager;
	}

	public ForegroundMessageHandler getMessagingService() {
		return messagingService;
	}

	public AdsManager getMoreAppsManager() {
		if (moreAppsManager == null) {
			moreAppsManager = new AdsManager(getApplicationContext(), "MoreAppsManager", "more_apps");
		}
		return moreAppsManager;
	}

	public NativeAdsManager getNativeAdsManager() {
		if (nativeAdsManager == null) {
			nativeAdsManager = new NativeAdsManager(getApplicationContext(), "NativeAdsManager", "native_ads");
		}
		return nativeAdsManager;
	}

	/**
	 * Empty by default; whatever a subclass returns is passed to setDefaultsAsync before the first
	 * fetch.
	 */
	protected Map<String, Object> getRemoteConfigDefaults() {
		return new HashMap<String, Object>();
	}

	/**
	 * 6 * 60 * 60 = 21600 seconds, so remote config fetches at most once every six hours.
	 */
	protected long getFetchIntervalSeconds() {
		return 6 * 60 * 60;
	}

	public String getAdPartnersPolicyUrl() {
		return "https://www.google.com/policies/privacy/partners/";
	}

	public String getGdprMessage() {
		String privacyUrl = getPrivacyPolicyUrl();
		return getString(R.string.gdpr_message_base, getString(R.string.gdpr_message_1),
				getString(R.string.gdpr_message_2), privacyUrl);
	}

	/**
	 * Maps the stored -1 default to null, so callers can tell when no start has ever been
	 * recorded.
	 */
	public Long getLastAppOnStart() {
		long value = RatingActivity.getPreferences(getApplicationContext()).getLong(LAST_APP_ON_START_KEY, -1);
		return value != -1 ? value : null;
	}

	public Long getLastAppOnStop() {
		long value = RatingActivity.getPreferences(getApplicationContext()).getLong(LAST_APP_ON_STOP_KEY, -1);
		return value != -1 ? value : null;
	}

	/**
	 * Example: start 1000 and stop 1500 return 1500, the end of the finished session. If no stop
	 * has been recorded, it returns the start value, which is null when neither value exists.
	 */
	public Long getLastSessionTime() {
		Long lastAppOnStart = getLastAppOnStart();
		Long lastAppOnStop = getLastAppOnStop();
		if (lastAppOnStart != null && lastAppOnStop != null) {
			// started after the last stop: the session is still running
			return lastAppOnStart > lastAppOnStop ? System.currentTimeMillis() : lastAppOnStop;
		}
		return lastAppOnStart;
	}

	public String[] getMoreAppsPackages() {
		return MoreAppsActivity.CONFIG_URLS;
	}

	public String getPrivacyPolicyUrl() {
		return "https://" + serverHost + "/public/privacy-policy.html";
	}

	/**
	 * Empty by default, which alone keeps isPromotionEnabled false.
	 */
	protected String[] getPromotionUrls() {
		return new String[] {};
	}

	/**
	 * Returns a new schedule on every call, capped by getPromotionLimit, or null when promotions
	 * are disabled.
	 */
	public PromoSchedule createPromotion() {
		if (!isPromotionEnabled()) {
			return null;
		}
		return new PromoSchedule(getPromotionLimit());
	}

	protected int getPromotionLimit() {
		return 20;
	}

	/**
	 * Builds a fresh schedule and asks it for the current offer; null when promotions are
	 * disabled.
	 */
	public PromoOffer getPromotionConfig() {
		PromoSchedule promotion = createPromotion();
		return promotion != null ? promotion.getCurrentOffer(this) : null;
	}

	public ConfigManager getPromotionResources() {
		synchronized (promotionLock) {
			if (promotionResources == null) {
				promotionResources = new ConfigManager(getApplicationContext(), getPromotionUrls(), "promotion");
			}
		}
		return promotionResources;
	}

	public PromotionListener getPromotionListener() {
		return null;
	}

	/**
	 * Tries three sources in order. First, remote config buttons, shuffled, with the first one
	 * returned. Next, buttons from createAdButtonConfig. If that list is null or empty,
	 * getDefaultAdButtons. Only the last two paths skip buttons whose package equals this app's
	 * own package. It returns null when every candidate is this app.
	 */
	public AdButton selectAdButton() {
		List<AdButton> buttons = null;
		if (isRemoteConfigEnabled()) {
			buttons = getAdButtonManager().getAdButtons();
			if (!buttons.isEmpty()) {
				Collections.shuffle(buttons);
				return buttons.get(0);
			}
		}

		AppAdButtonContent adButtonConfig = createAdButtonConfig();
		if (adButtonConfig != null) {
			buttons = adButtonConfig.getAdButtons(this);
			if (buttons == null || buttons.isEmpty()) { // use default ad
														// buttons if specified
														// in config is empty
				buttons = getDefaultAdButtons();
			}
		}

		if (buttons != null && !buttons.isEmpty()) {
			for (AdButton button : buttons) {
				if (!getApplicationInfo().packageName.equals(button.getPackageName())) {
					return button;
				}
			}
		}
		return null;
	}

	protected void initAcra() {
		ACRA.init(this, getAcraConfig());
	}

	/**
	 * Applies the minimum fetch interval and the defaults, then fetches and activates.
	 * onRemoteConfigFetched runs whether the fetch succeeded or failed, because an
	 * OnCompleteListener fires on both. It returns false, after logging, only when one of these
	 * calls throws IllegalStateException.
	 */
	protected boolean initRemoteConfig() {
		try {
			final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(getFetchIntervalSeconds())
					.build();
			remoteConfig.setConfigSettingsAsync(settings);
			remoteConfig.setDefaultsAsync(getRemoteConfigDefaults());
			remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					onRemoteConfigFetched(remoteConfig);
				}
			});
			return true;
		} catch (IllegalStateException e) {
			Logger.debug("AppLibraryApp", "initFirebaseRemoteConfig failed", e);
			return false;
		}
	}

	protected void onPreCreate() {
	}

	protected boolean shouldInitAcra() {
		return !isAcraDisabled();
	}

	protected boolean shouldPreloadContent() {
		return false;
	}

	/**
	 * Observed through ProcessLifecycleOwner, so this fires when the whole app goes to the
	 * background, not when a single activity stops. apply() writes the value asynchronously.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void appInBackground() {
		RatingActivity.getPreferences(getApplicationContext()).edit()
				.putLong(LAST_APP_ON_STOP_KEY, System.currentTimeMillis()).apply();
	}

	/**
	 * Fires when the app as a whole returns to the foreground.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void appInForeground() {
		RatingActivity.getPreferences(getApplicationContext()).edit()
				.putLong(LAST_APP_ON_START_KEY, System.currentTimeMillis()).apply();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Runs before the ACRA check, so both the ACRA hooks and onCreate run after AppSetupHelper
		// has initialized.
		AppSetupHelper.initialize(this);

		if (shouldInitAcra()) {
			initAcra();

			// A null installer name is stored as "unknown", so the preference always holds a
			// string once ACRA is enabled.
			String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
			if (installerPackageName == null) {
				installerPackageName = "unknown";
			}
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installerPackageName).apply();
		}
	}

	// Forces the AsyncTask class to be loaded
	protected void loadAsyncTaskClass() {
		// Any Throwable is swallowed, so a failed class load never stops startup.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
	}

	public boolean isAcraDisabled() {
		return false;
	}

	public boolean isRemoteConfigEnabled() {
		return false;
	}

	/**
	 * Both conditions are required: at least one promotion URL and a non-null listener.
	 */
	protected boolean isPromotionEnabled() {
		return getPromotionUrls().length > 0 && getPromotionListener() != null;
	}

	public boolean isExtraFeatureEnabled() {
		return false;
	}

	/**
	 * Logs an event with no parameters.
	 */
	@SuppressLint("MissingPermission")
	public void logAnalyticsEvent(String name) {
		FirebaseAnalytics.getInstance(this).logEvent(name, null);
	}

	public boolean isTestMode() {
		return false;
	}

	protected void onSetup() {
	}

	/**
	 * Runs from onCreate only when shouldPreloadContent returns true, which is false by default.
	 */
	public void preloadContent() {
		ContentHelper helper = createAdButtonConfig();
		if (helper != null) {
			helper.enqueueDownload(this, true, longDelayMs);
		}
	}

	/**
	 * createPromotion returns a PromoSchedule, used here through its ContentHelper type. It is
	 * null when promotions are disabled, in which case nothing is queued.
	 */
	public void preloadPromotions() {
		ContentHelper helper = createPromotion();
		if (helper != null) {
			helper.enqueueDownload(this, true, mediumDelayMs);
		}
	}

	protected CoreConfigurationBuilder getAcraConfig() {
		return buildDefaultAcraConfig();
	}

	/**
	 * Sends JSON reports through ACRA's HTTP sender to getAcraUri.
	 */
	protected CoreConfigurationBuilder buildDefaultAcraConfig() {
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(getAcraUri()).setEnabled(
				true);
		return builder;
	}

	/**
	 * A variant that sends reports with HTTP PUT and basic authentication to the given URL, for
	 * example one built by buildReportUrl.
	 */
	protected CoreConfigurationBuilder buildAcraConfig(String reportUrl, String acraUser, String acraPassword) {
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(reportUrl).setHttpMethod(
				HttpSender.Method.PUT).setBasicAuthLogin(acraUser).setBasicAuthPassword(acraPassword).setEnabled(true);
		return builder;
	}

	protected ForegroundMessageHandler createMessagingService() {
		return null;
	}

	/**
	 * The steps run in this order: onPreCreate, the AsyncTask class load, lifecycle observer
	 * registration, messaging service creation, onSetup, content and promotion preloads, then
	 * remote config. messagingService is assigned before onSetup, so an overriding onSetup can
	 * already use getMessagingService. Remote config starts only when Firebase is available and
	 * the subclass enables it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		onPreCreate();

		loadAsyncTaskClass();

		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		messagingService = createMessagingService();
		onSetup();

		if (shouldPreloadContent()) {
			preloadContent();
		}
		if (isPromotionEnabled()) {
			preloadPromotions();
		}
		if (Util.isFirebaseAvailable(getApplicationContext()) && isRemoteConfigEnabled()) {
			initRemoteConfig();
		}
	}

	/**
	 * Starts file downloads for all four managers, creating any that don't exist yet. It then
	 * listens for real-time config updates and activates each one as it arrives; listener errors
	 * are ignored. Each call adds another listener.
	 */
	protected void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig) {
		getAdButtonManager().downloadFiles(false);
		getMoreAppsManager().downloadFiles(false);
		getAdWindowManager().downloadFiles(false);
		getNativeAdsManager().downloadFiles(false);

		remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {

			@Override
			public void onError(FirebaseRemoteConfigException e) {
				// NOP
			}

			@Override
			public void onUpdate(ConfigUpdate update) {
				remoteConfig.activate();
			}
		});
	}

	protected String getAcraUri() {
		return "https://collector.tracepot.com/YOUR_TRACEPOT_APP_ID";
	}

	/**
	 * The two fallback buttons each carry their target package name, which lets selectAdButton
	 * skip the one matching the running app.
	 */
	protected List<AdButton> getDefaultAdButtons() {
		List<AdButton> buttons = new ArrayList<AdButton>();
		buttons.add(new AdButtonData(1024, AdButtonLinks.ContentType.MARKET, "market://details?id="
				+ "com.mobile.bizo.videofilters", R.drawable.ad_button_v2art, R.drawable.v2art,
				R.string.ad_button_v2art, "com.mobile.bizo.videofilters"));
		buttons.add(new AdButtonData(1025, AdButtonLinks.ContentType.MARKET, "market://details?id"
				+ "=com.mobile.bizo.reverse", R.drawable.ad_button_reverse, R.drawable.reverse,
				R.string.ad_button_reverse, "com.mobile.bizo.reverse"));
		return buttons;
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public String[] getExcludedAdPackages() {
		return AdsWindowActivity.AD_CONFIG_URLS;
	}

	public float getAdAspectRatio() {
		return 0.062f;
	}

	/**
	 * Rebuilt from serverHost on every call.
	 */
	protected String[] getAdButtonIconUrls() {
		return new String[] { "https://" + serverHost + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt" };
	}

	/**
	 * Returns a new content object on every call, capped by getAdButtonConfigLimit (10).
	 */
	public AppAdButtonContent createAdButtonConfig() {
		return new AppAdButtonContent(getAdButtonConfigLimit());
	}

	protected int getAdButtonConfigLimit() {
		return 10;
	}

	protected String[] getAdButtonBannerUrls() {
		return new String[] { "https://" + serverHost + "/zmasowany/more_apps/tattooAppAdButton.txt" };
	}

	/**
	 * Creates the directory inside the app's internal files dir if it is missing. The result of
	 * mkdirs is ignored, so an existing directory is returned unchanged.
	 */
	protected File getAdButtonFilesDir() {
		File dir = new File(getFilesDir(), "appAdButton");
		dir.mkdirs();
		return dir;
	}
}
