/*
 * Shows a full-screen cross-promotion dialog and builds banner views from ads config, on top of
 * the rating activity. Static helpers start fetching a shared ConfigManager, whose file entries
 * also download banner images. Each show attempt goes through a frequency cap kept as a
 * comma-separated list of timestamps in private preferences. pickAd merges remote or config-file
 * ads with built-in promo apps and prefers one whose package is not installed. The dialog is built
 * once in onCreateDialog and refilled with the picked ad in onPrepareDialog, where an optional
 * AdListener2 is wired to the show, dismiss and click events.
 */
package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.AdButtonLinks.ContentType;
import com.mobile.bizo.common.AdButtonLinks.OpenTarget;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StoreProduct;
import com.mobile.bizo.rating.RatingActivity;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.videolibrary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base ads activity. Add ability to use AdsWindow with RatingActivity.
 */
public abstract class AdsWindowActivity extends RatingActivity implements AdDisplay {

	/**
	 * Managed-dialog id shared by showDialog, dismissDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int ADS_DIALOG_ID = 1723948104;

	/**
	 * Default config source, built from the application library's server host.
	 */
	public static final String[] AD_CONFIG_URLS = new String[] {"https://" + AppLibraryApp.serverHost + "/zmasowany/more_apps/ads_config.txt"};

	/**
	 * Created on the first call to createAdManager and reused afterwards, so the context and URLs
	 * of that first call are the ones kept for the whole process.
	 */
	private static ConfigManager sharedManager = null;

	protected static final String PREFS_NAME2 = "ads_preferences_2";
	protected static final String ADS_FILE_NAME = "ads";

	private static final String ONLY_DEFAULT_KEY = "ads_dialog_only_default";
	private static final String AD_DATA_KEY = "ads_dialog_ad_data";

	private static final String SETTINGS_PREFS = "ads_settings";

	private static final String HISTORY_KEY = "history";

	private ViewGroup dialogRoot;

	private Dialog adDialog;
	private LinearLayout contentContainer;
	private ImageView adImage;
	private TextFitTextView adText;
	private TextFitButton closeButton;
	private TextFitButton installButton;
	private TabLabelStyler buttonGroup;

	/**
	 * By default at most 2 shows within the last 10 minutes; setting null removes the cap.
	 */
	private FrequencyCap frequency = new FrequencyCap(2, Calendar.MINUTE, 10);

	private AdListener2 adListener;

	/**
	 * Allows at most maxShows shows within the last amount units of the given Calendar field.
	 */
	public static class FrequencyCap {
		public final int maxShows;
		public final int calendarField;
		public final int amount;

		public FrequencyCap(int maxShows, int calendarField, int amount) {
			this.maxShows = maxShows;
			this.calendarField = calendarField;
			this.amount = amount;
		}
	}

	/**
	 * When the application is an AppLibraryApp, its getExcludedAdPackages() result is passed on as
	 * the config URL array in place of AD_CONFIG_URLS.
	 */
	private static ConfigManager getAdManager(Application application) {
		String[] configUrls = AD_CONFIG_URLS;

		if(application instanceof AppLibraryApp) {
			configUrls = ((AppLibraryApp)application).getExcludedAdPackages();
		}

		return createAdManager(application.getApplicationContext(), configUrls);
	}

	private static ConfigManager getAdManagerFor(Context context) {
		return createAdManager(context, AD_CONFIG_URLS);
	}

	/**
	 * On the first call this registers two banner file entries stored under the "ads" folder in
	 * internal files; later calls skip all of this and ignore their arguments.
	 */
	private static ConfigManager createAdManager(Context context, final String[] configUrls) {
		if(sharedManager == null) {
			sharedManager = new ConfigManager(context, configUrls, PREFS_NAME2);

			final File parentPath = new File(context.getFilesDir(), ADS_FILE_NAME);
			// Plain banner entry, whose path is remembered under the "banner_filepath" preference
			// key.
			sharedManager.getFileEntries().add(new ConfigManager.FileResourceEntry("banner", parentPath, true) {

				@Override
				public String getPreferenceKey() {
					return "banner_filepath";
				}

			});

			// Banner variant whose key, preference key and file name carry a suffix
			final String suffix = ConfigUtil.getSuffix();
			final String keyName = "banner"+suffix;
			// Suffixed banner entry: the config key, the preference key and the stored file name
			// all carry the suffix, and accepts returns true for every map.
			sharedManager.getFileEntries().add(new ConfigManager.FileResourceEntry(keyName, parentPath, true) {

				@Override
				public File getFile(String url) {
					File file = super.getFile(url);
					if(file == null) return null;
					// Keeps the parent folder and prefixes the name, so "banner.png" becomes
					// "<suffix>_banner.png" and does not overwrite the plain banner.
					return new File(file.getParentFile(), suffix + "_" + file.getName());
				}

				@Override
				public String getPreferenceKey() {
					return "banner_filepath" + suffix;
				}

				@Override
				public boolean accepts(Map<String, String> map) {
					return true;
				}

			});
		}

		return sharedManager;
	}

	/**
	 * @param callback is called when config is fetched
	 * @return true if fetching config was started or scheduled
	 */
	public static boolean showAdNow(Application application, ConfigManager.ConfigListener callback) {
		return showAdDelayed(application, callback, 0L);
	}

	/**
	 * @param callback is called when config is fetched
	 * @return true if fetching config was started or scheduled
	 */
	public static boolean showAdDelayed(Application application, ConfigManager.ConfigListener callback, long delay) {
		final ConfigManager manager = getAdManager(application);

		// A delay of zero or less loads at once and returns whether a download was started.
		if(delay <= 0) {
			return loadIfNotLoaded(manager, callback);
		} else {
			// A delayed load is posted to the main looper, so the callback's download starts from
			// the main thread.
			Handler mainThreadHandler = new Handler(application.getMainLooper());
			mainThreadHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadIfNotLoaded(manager, callback);
				}
			}, delay);

			// Returns true as soon as the load is scheduled, even if the config turns out to be
			// fetched already when the runnable runs.
			return true;
		}
    }

	/**
	 * Starts a download only while the manager reports the config as not fetched; returns false if
	 * it is.
	 */
	private static boolean loadIfNotLoaded(ConfigManager manager, ConfigManager.ConfigListener callback) {
		if(!manager.isFetched()) {
			manager.downloadConfig(callback);
			return true;
		}
		return false;
	}

	@Deprecated
	public static void preloadAd(Context context) {
		loadIfNotLoaded(getAdManagerFor(context), null);
	}

	/**
	 * Parses the stored comma-separated millisecond timestamps, oldest first. Entries that don't
	 * parse, including the empty string found when nothing is stored yet, are logged and skipped.
	 */
	private Long[] getShowHistory() {
		String[] historyStrings = getSettings().getString(HISTORY_KEY, "").split(",");
		List<Long> historyList = new LinkedList<Long>();
		for(int i = 0; i < historyStrings.length; i++) {
			try {
				historyList.add(Long.parseLong(historyStrings[i]));
			} catch(NumberFormatException e) {
				Logger.warn("AdsWindowActivity", "Invalid ads settings history entry: " + historyStrings[i]);
			}
		}
		return historyList.toArray(new Long[historyList.size()]);
	}

	private void recordShow(int maxHistorySize) {
		Long[] history = getShowHistory();
		StringBuilder historyBuilder = new StringBuilder();

		// Keeps only the newest maxHistorySize - 1 entries, then appends the current time, so at
		// most maxHistorySize remain. With maxHistorySize 2 and history a,b,c the loop starts at
		// index 2 and the stored value becomes "c,<now>".
		for(int i = Math.max(0, history.length - maxHistorySize + 1); i < history.length; i++) {
			historyBuilder.append(history[i]);
			historyBuilder.append(",");
		}

		historyBuilder.append(System.currentTimeMillis());
		// apply() writes asynchronously, but later reads through the same SharedPreferences see
		// the new value.
		getSettings().edit().putString(HISTORY_KEY, historyBuilder.toString()).apply();
	}

	private SharedPreferences getSettings() {
		return getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Returns true when the package manager knows the package; NameNotFoundException means it is
	 * not installed.
	 */
	private boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	private boolean showDialogIfAllowed(Bundle args) {
	    if(isAdsEnabled() && isUnderFrequencyCap(frequency)) {
	    	// The show is recorded before the dialog is shown, so it counts towards the cap even
	    	// if the dialog is then dismissed at once.
	    	if(frequency != null) recordShow(frequency.maxShows);
			showDialog(ADS_DIALOG_ID, args);
			return true;
		}
		return false;
	}

	/**
	 * Counts history entries newer than now minus the cap window and stops early once maxShows is
	 * reached. With the default cap and shows 3 and 8 minutes ago, the count reaches 2 and the
	 * result is false; a null cap always allows.
	 */
	protected boolean isUnderFrequencyCap(FrequencyCap frequency) {
		if(frequency == null) return true;
		Long[] history = getShowHistory();
		Calendar calendar = Calendar.getInstance();
		calendar.add(frequency.calendarField, -frequency.amount);
		int countInterval = 0;
		for(Long historyElement : history) {
			if(historyElement > calendar.getTimeInMillis()) {
				countInterval++;
				if(countInterval >= frequency.maxShows) {
					return false;
				}
			}
		}
		return countInterval < frequency.maxShows;
	}

	/**
	 * Packages that should be excluded from the ad suggestion. Usually it should be current app package.
	 */
	protected Set<String> getExcludedPackages() {
		// A new set on each call, holding only this app's own package by default.
		Set<String> excludedPackages = new HashSet<String>();
		excludedPackages.add(getPackageName());
		return excludedPackages;
	}

	public View getBannerView() {
		// Only banner targets qualify, and remote or config-file ads are included as well as promo
		// apps.
		Pair<AdButtonLinks, Drawable> picked = pickAd(new HashSet<AdButtonLinks.OpenTarget>(Arrays.asList(OpenTarget.BANNERFULL, OpenTarget.BANNERTEXT)), false);
		final AdButtonLinks ad = picked.first;
		Drawable drawable = picked.second;

		// Null when no candidate with a drawable matched; callers must handle a missing banner.
		if(ad == null || drawable == null) {
			return null;
		}

		View result = LayoutInflater.from(this).inflate(R.layout.banner_ad_layout, null);

		ImageView imageFull = (ImageView) result.findViewById(R.id.banner_ad_image_full);
		ViewGroup mixedContent = (ViewGroup) result.findViewById(R.id.banner_ad_mixed_content);
		ImageView mixedImage = (ImageView) result.findViewById(R.id.banner_ad_mixed_image);
		TextView mixedText = (TextFitTextView) result.findViewById(R.id.banner_ad_mixed_text);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileDownloader.openUrl(AdsWindowActivity.this, ad.getLink());
			}
		};

		// BANNERFULL fills the banner with the image alone; BANNERTEXT shows the image beside the
		// ad title. Both open the ad link on click.
		if(ad.getOpenTarget() == OpenTarget.BANNERFULL) {
			mixedContent.setVisibility(View.GONE);

			imageFull.setVisibility(View.VISIBLE);
			imageFull.setImageDrawable(drawable);
			imageFull.setOnClickListener(clickListener);

		} else if(ad.getOpenTarget() == OpenTarget.BANNERTEXT) {
			mixedContent.setVisibility(View.VISIBLE);

			imageFull.setVisibility(View.GONE);

			mixedImage.setImageDrawable(drawable);
			mixedText.setText(ad.getTitle(this));

			mixedContent.setOnClickListener(clickListener);

		} else {
			return null;
		}

		return result;
	}

	/**
	 * Can be overridden to add promo apps in the ads config.
	 */
	protected List<StoreProduct> getPromoApps() {
		// Built-in products that pickAd always appends after the shuffled configured ads; the
		// second one is set to open as a full banner.
		List<StoreProduct> promo = new ArrayList<StoreProduct>();

		promo.add(new StoreProduct(0, "", ContentType.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.et));

		StoreProduct v2art = new StoreProduct(1, "", ContentType.MARKET, "market://details?id=com.mobile.bizo.videofilters", R.drawable.banner_v2art_full);
		v2art.setOpenTarget(OpenTarget.BANNERFULL);

		promo.add(v2art);

		return promo;
	}

	protected List<AdButtonLinks> getAdConfigs() {

		// Try to get config from remote config
		AppLibraryApp application = (getApplication() instanceof AppLibraryApp) ? (AppLibraryApp) getApplication() : null;
		if(application != null && application.isRemoteConfigEnabled()) {
			List<AdButtonLinks> result = application.getAdWindowManager().getAds();
			if(!result.isEmpty()) {
				return result;
			}
		}

		// Get config from the ads config file
		return AdButtonLinks.fromConfig(getAdManager(getApplication()), getExcludedPackages());
	}

	public FrequencyCap getFrequency() {
		return frequency;
	}

	protected Pair<AdButtonLinks, Drawable> pickAd(Set<AdButtonLinks.OpenTarget> allowedTargets, boolean onlyDefaultAd) {
		// With onlyDefaultAd set, only the built-in promo apps are considered.
		List<AdButtonLinks> ads = onlyDefaultAd ? new ArrayList<AdButtonLinks>() : getAdConfigs();
		Collections.shuffle(ads);

		List<StoreProduct> promo = getPromoApps();
		Collections.shuffle(promo);
		// Promo apps come after the shuffled configured ads, so they are reached only when no
		// earlier candidate ended the loop.
		ads.addAll(promo);

		Drawable resultDrawable = null;
		AdButtonLinks resultAd = null;

		// Skips ads whose open target is not allowed or that have no drawable. The latest usable
		// ad is remembered and the loop stops at the first one whose package is not installed; if
		// every usable package is installed, the last usable one is returned. Both pair members
		// may be null.
		for(AdButtonLinks ad : ads) {
			if(!allowedTargets.contains(ad.getOpenTarget())) {
				continue;
			}
			final Drawable drawable = ad.getDrawable(this);
			if(drawable != null) {
				resultAd = ad;
				resultDrawable = drawable;

				if(!isPackageInstalled(this, ad.getPackageName())) {
					break;
				}
			}
		}

		return new Pair<AdButtonLinks, Drawable>(resultAd, resultDrawable);
	}

	public void dismissAd() {
		// dismissDialog throws when this dialog id was never shown, so any error is swallowed and
		// the call does nothing.
		try {
			dismissDialog(ADS_DIALOG_ID);
		} catch(Throwable e) {
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is torn down so its window does not outlive
		// the activity.
		dismissAd();
		super.onDestroy();
	}

	protected boolean isAdsEnabled() {
		return true;
	}

	public void setFrequency(FrequencyCap frequency) {
		this.frequency = frequency;
	}

	@Override
	public boolean loadAd() {
		return false;
	}

	public boolean showDefaultAd() {
		// Passes false, so configured ads as well as promo apps are candidates.
		return showAdOnlyDefault(false);
	}

	/**
	 * forceShow skips both the enabled check and the frequency cap and records no show; otherwise
	 * the normal checks and recording apply.
	 */
	public boolean showAdData(AdButtonLinks data, boolean forceShow) {
		Bundle args = new Bundle();
		args.putSerializable(AD_DATA_KEY, data);
		if(forceShow) {
			showDialog(ADS_DIALOG_ID, args);
			return true;
		}
	    return showDialogIfAllowed(args);
	}

	public boolean showAdOnlyDefault(boolean onlyDefaultAd) {
		Bundle args = new Bundle();
		args.putBoolean(ONLY_DEFAULT_KEY, onlyDefaultAd);
	    return showDialogIfAllowed(args);
	}

	@Override
	public boolean showAd() {
		return showWithListener(null);
	}

	@Override
	public boolean showWithListener(AdListener2 listener) {
		if(!isAdsEnabled()) {
			if(listener != null) {
				listener.onAdDisabled(this);
			}
			return false;
		} else if(!canShow()) {
			if(listener != null) {
				listener.onAdFailedToLoad(this);
			}
			return false;
		}

		// Stored here and picked up by onPrepareDialog, which wires it to the dialog's show and
		// dismiss events.
		adListener = listener;
		return showDefaultAd();
	}

	@Override
	public boolean canShow() {
		return isUnderFrequencyCap(frequency);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Runs once per dialog id under the managed-dialog scheme; the views are kept in fields
		// because onPrepareDialog refills them before each show.
		if(id == ADS_DIALOG_ID) {
			dialogRoot = (ViewGroup) this.getLayoutInflater().inflate(R.layout.ads_window, null);
			contentContainer = (LinearLayout) dialogRoot.findViewById(R.id.ads_content_container);
			adImage = (ImageView) dialogRoot.findViewById(R.id.ads_image);
			adText = (TextFitTextView) dialogRoot.findViewById(R.id.ads_text);
			closeButton = (TextFitButton) dialogRoot.findViewById(R.id.ads_close);
			installButton = (TextFitButton) dialogRoot.findViewById(R.id.ads_install);

			ImageView closeIcon = (ImageView) dialogRoot.findViewById(R.id.ads_close_button);
			View.OnClickListener closeListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both the close icon and the close button dismiss the dialog without opening
					// anything.
					dismissDialog(ADS_DIALOG_ID);
				}
			};

			closeIcon.setOnClickListener(closeListener);
			this.closeButton.setOnClickListener(closeListener);

			// Full-screen theme with no title bar.
			adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			buttonGroup = new TabLabelStyler();
			buttonGroup.styleGroup(this.closeButton, this.installButton);

			return adDialog;
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		if(id == ADS_DIALOG_ID) {
			final AdButtonLinks appData;
			// An explicit AdButtonLinks is used only when it is present and its drawable loads;
			// otherwise an ad is picked among WINDOW targets, honouring the only-default flag.
			if(args != null) {
				appData = (AdButtonLinks) args.getSerializable(AD_DATA_KEY);
			} else {
				appData = null;
			}

			Drawable drawable = (appData != null) ? appData.getDrawable(this) : null;

			Logger.debug("test", "appData=" + appData + ", drawable=" + drawable);

			final boolean onlyDefault;
			final AdButtonLinks resultAd;

			if(appData == null  || drawable == null) {
				onlyDefault = (args != null) ? args.getBoolean(ONLY_DEFAULT_KEY, false) : false;

				Pair<AdButtonLinks, Drawable> picked = pickAd(new HashSet<AdButtonLinks.OpenTarget>(Arrays.asList(OpenTarget.WINDOW)), onlyDefault);
				resultAd = picked.first;
				drawable = picked.second;
			} else {
				onlyDefault = false;
				resultAd = appData;
			}

			final String link = resultAd.getLink();
			final String title = resultAd.getTitle(this);

			// The image may use at most 80% of screen width, and 70% of screen height with a title
			// or 90% without, never more than twice its natural size. For a 1080x1920 screen and a
			// 500x400 drawable with a title, maxWidth is 864, maxHeight is 800 and scale is 1.728.
			float maxWidth = getResources().getDisplayMetrics().widthPixels * 0.80f;
			maxWidth = Math.min(maxWidth, drawable.getIntrinsicWidth() * 2);
			float maxHeight = getResources().getDisplayMetrics().heightPixels * (title != null ? 0.70f : 0.90f);
			maxHeight = Math.min(maxHeight, drawable.getIntrinsicHeight() * 2);

			float scale = Math.min(maxWidth / drawable.getIntrinsicWidth(), maxHeight / drawable.getIntrinsicHeight());
			int dw = (int) (scale * drawable.getIntrinsicWidth());
			// A title adds 25% height below the image, so the example gives dw 864 and dh 864.
			int dh = (int) (scale * (title != null ? 1.25f : 1.00f) * drawable.getIntrinsicHeight());

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();

			// The content is centred by equal margins; in the example the sides get 108 and the
			// top and bottom 528 pixels each.
			int leftRight = (getResources().getDisplayMetrics().widthPixels - dw) / 2;
			params.leftMargin = params.rightMargin = leftRight;

			int topBottom = (getResources().getDisplayMetrics().heightPixels - dh) / 2;
			params.topMargin = params.bottomMargin = topBottom;

			contentContainer.setLayoutParams(params);

			adImage.setImageDrawable(drawable);

			View.OnClickListener openListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

					// The link is opened only when some activity can handle it, but the dialog is
					// dismissed in either case.
					if(getPackageManager().queryIntentActivities(openIntent, 0).size() > 0) {
						startActivity(openIntent);
					}

					dismissDialog(ADS_DIALOG_ID);

					// Reads the adListener field at click time rather than the listener captured
					// below.
					if(adListener != null) {
						adListener.onAdClicked(AdsWindowActivity.this);
					}
				}
			};

			dialogRoot.setOnClickListener(openListener);
			installButton.setOnClickListener(openListener);

			final DialogInterface.OnDismissListener dismissRestore = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					adImage.setImageDrawable(null);
				}
			};
			// By default a dismiss clears the image so the dialog does not keep holding the
			// drawable.
			dialog.setOnDismissListener(dismissRestore);

			final AdListener2 listener = adListener;
			if(listener != null) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {
						listener.onAdOpened(AdsWindowActivity.this);
					}
				});

				// One-shot dismiss handler: it reports the close, then puts back the
				// image-clearing handler for later dismissals.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						listener.onAdClosed(AdsWindowActivity.this);
						dialog.setOnDismissListener(dismissRestore);
					}
				});

				// The listener is consumed, so a later show without a new listener reports
				// nothing.
				adListener = null;
			}

			adText.setMaxSize(50f);
			adText.setText(title);
			// A null title hides the text view, matching the taller image area chosen above.
			adText.setVisibility(title != null ? View.VISIBLE : View.GONE);

			// Set on every prepare so the content is fitted to the full dialog window.
			dialog.setContentView(dialogRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The base class still prepares any other dialog ids.
		super.onPrepareDialog(id, dialog, args);
	}

}
