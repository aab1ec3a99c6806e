/*
 * Lists other apps as tappable banners that open their links. The static helpers pick the list
 * from the application's remote ads manager when it is enabled and not empty, and otherwise from a
 * ConfigManager that is created once and shared as a static field; an empty result falls back to a
 * built-in list. The onCreate method puts each banner in a centred row whose share of the width
 * depends on orientation. Other static methods start the config download immediately or after a
 * delay on the main looper. MoreAppsFragment reuses getApps and defaultApps.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.AdButtonLinks.ContentType;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigManager.ConfigListener;
import com.mobile.bizo.common.ConfigManager.FileResourceEntry;
import com.mobile.bizo.common.StoreProduct;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mobile.bizo.videolibrary.R;

public class MoreAppsActivity extends Activity {
  /**
   * Subdirectory of the app's files directory that holds the downloaded banner file.
   */
  private static final String MORE_APPS_DIR = "more_apps";
  protected static final String PREFS_NAME = "more_apps_preferences_2";

  public static final String EXTRA_TITLE_KEY = "more_apps_title_key";
  public static final String DEFAULT_TITLE = "More apps";

  /**
   * Used when the application is not an AppLibraryApp, and by defaultConfig.
   */
  public static final String[] CONFIG_URLS = {
      "https://" + AppLibraryApp.serverHost + "/zmasowany/more_apps/config.txt",
      "https://" + AppLibraryApp.serverHost + "/zmasowany/more_apps/config.txt"
  };
  
  /**
   * Percent of each row's width given to a banner, out of the row's weight sum of 100.
   */
  private static final int PORTRAIT_WEIGHT = 80;
  private static final int LANDSCAPE_WEIGHT = 50;
  
  /**
   * Shared by every caller in the process; the first call to getOrCreateConfig decides its context
   * and URLs.
   */
  protected static ConfigManager config;

  protected LinearLayout layout = null;
  protected LinearLayout bannersLayout = null;
  protected TextFitTextView titleView = null;

  /**
   * Built-in list used when getApps gives null or an empty list; the activity argument is not
   * read.
   */
  static List<StoreProduct> defaultApps(Activity activity) {
    List<StoreProduct> products = new ArrayList<StoreProduct>();
    products.add(new StoreProduct(0, "", ContentType.MARKET, "market://details?id=com.example.teacherapp", R.raw.eteacher));
    products.add(new StoreProduct(1, "", ContentType.MARKET, "market://details?id=com.example.eyecolor", R.raw.eyecolor));
    products.add(new StoreProduct(2, "", ContentType.MARKET, "market://details?id=com.example.coloreffect", R.raw.coloreffect));
    return products;
  }

  /**
   * Returns the remote ads list only when the application is an AppLibraryApp with remote config
   * enabled and that list is not empty.
   */
  public static List<AdButtonLinks> getApps(Activity activity) {
	  AppLibraryApp appLibraryApp = null;
	  if (activity.getApplication() instanceof AppLibraryApp) {
		  appLibraryApp = (AppLibraryApp) activity.getApplication();
	  }

		if (appLibraryApp != null && appLibraryApp.isRemoteConfigEnabled()) {
			List<AdButtonLinks> apps = appLibraryApp.getMoreAppsManager().getAds();
			if (!apps.isEmpty()) {
				return apps;
			}
		}

    // Otherwise builds the list from the shared ConfigManager, passing the set with this app's own
    // package.
    return AdButtonLinks.fromConfig(appConfig(activity.getApplication()), getOwnPackages(activity));
  }

  private static ConfigManager appConfig(Application application) {
      String[] configUrls;

      if (application instanceof AppLibraryApp) {
          configUrls = ((AppLibraryApp) application).getMoreAppsPackages();
      } else {
          configUrls = CONFIG_URLS;
      }

      return getOrCreateConfig(application.getApplicationContext(), configUrls);
  }

  private static ConfigManager defaultConfig(Context ctx) {
    return getOrCreateConfig(ctx, CONFIG_URLS);
  }
  
  /**
   * Once config exists, later calls return it unchanged even when they pass different URLs or
   * another context.
   */
  private static ConfigManager getOrCreateConfig(Context context, String[] configUrls) {
      if(config == null) {
          config = new ConfigManager(context, configUrls, PREFS_NAME);
          
          File moreAppsDir = new File(context.getFilesDir(), MORE_APPS_DIR);
          // Registers a file entry named "banner" stored under the more_apps directory, with its
          // path kept under the preference key "banner_filepath".
          config.getFileEntries().add(new FileResourceEntry("banner", moreAppsDir, true) {
            @Override
            public String getPreferenceKey() {
              return "banner_filepath";
            }
          });
      }
      
      return config;
  }
  
  /**
   * Holds only the calling app's package name.
   */
  static Set<String> getOwnPackages(Activity activity) {
    Set<String> packages = new HashSet<String>();
    packages.add(activity.getPackageName());
    return packages;
  }

  @Deprecated
  public static void showDefaultIfNeeded(Context ctx) {
    // Always uses CONFIG_URLS with no listener, though a config created earlier with other URLs is
    // reused.
    showIfNeeded(defaultConfig(ctx), null);
  }

  public static boolean showAppsDialog(Application application, ConfigListener configListener) {
    return showAppsDialogDelayed(application, configListener, 0);
  }

  /**
   * With delay 0 or less, the result is that of showIfNeeded; otherwise the check is posted to the
   * main looper and true is returned at once.
   */
  public static boolean showAppsDialogDelayed(Application application, final ConfigListener configListener, long delay) {
      final ConfigManager configManager = appConfig(application);
      
      if(delay <= 0) {
          return showIfNeeded(configManager, configListener);
      } else {
          final Handler handler = new Handler(application.getMainLooper());
          handler.postDelayed(new Runnable() {
              
              @Override
              public void run() {
                  showIfNeeded(configManager, configListener);
              }
          }, delay);
          
          return true;
      }
  }
  
  /**
   * Starts a download only when the config is not fetched yet and returns true in that case;
   * nothing here shows a dialog.
   */
  private static boolean showIfNeeded(ConfigManager configManager, final ConfigListener configListener) {
      if(!configManager.isFetched()) {
          configManager.downloadConfig(configListener);
          return true;
      } else {
          return false;
      }
  }
  
  /**
   * Starts the view intent only when at least one activity resolves it, so a link with no handler
   * does nothing instead of throwing ActivityNotFoundException.
   */
  private void openUrl(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    List<ResolveInfo> acts = getPackageManager().queryIntentActivities(i, 0);
    if (acts.size() > 0) {
      startActivity(i);
    }
  }

  /**
   * getFallbackApps, getAppList and getOwnPackageSet are hooks a subclass can override; onCreate
   * reads the first two.
   */
  protected List<StoreProduct> getFallbackApps() {
    return defaultApps(this);
  }

  protected List<AdButtonLinks> getAppList() {
    return MoreAppsActivity.getApps(this);
  }

  protected Set<String> getOwnPackageSet() {
    return MoreAppsActivity.getOwnPackages(MoreAppsActivity.this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.more_apps);

    layout = (LinearLayout) findViewById(R.id.more_apps_layout);
    String title = null;
    // The title comes from the EXTRA_TITLE_KEY extra and falls back to DEFAULT_TITLE when the
    // extra or the whole bundle is missing.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      title = extras.getString(EXTRA_TITLE_KEY);
    }
    if (title == null) {
      title = DEFAULT_TITLE;
    }
    titleView = (TextFitTextView) findViewById(R.id.more_apps_title);
    titleView.setText(title);
    bannersLayout = (LinearLayout) findViewById(R.id.more_apps_bannersLayout);

    List<? extends AdButtonLinks> apps = getAppList();
    if (apps == null || apps.isEmpty()) {
      apps = getFallbackApps();
    }

    int orientation = getResources().getConfiguration().orientation;
    // Example: in landscape a 1000 px row gives the banner 50/100 of the width, 500 px; in
    // portrait it gets 800 px.
    int weight = orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_WEIGHT : PORTRAIT_WEIGHT;
    
    for (final AdButtonLinks app : apps) {
      final LinearLayout wrapper = new LinearLayout(MoreAppsActivity.this);
      bannersLayout.addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      wrapper.setOrientation(LinearLayout.HORIZONTAL);
      wrapper.setGravity(Gravity.CENTER);
      wrapper.setWeightSum(100);
      AspectRatioImageView banner = new AspectRatioImageView(MoreAppsActivity.this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
      wrapper.addView(banner, lp);
      // setImageDrawable also records the drawable, which AspectRatioImageView needs to size its
      // height.
      banner.setImageDrawable(app.getDrawable(getApplicationContext()));
      banner.setOnClickListener(new View.OnClickListener() {

       @Override
       public void onClick(View v) {
         MoreAppsActivity.this.openUrl(app.getLink());
       }
      });
    }
  }
}
