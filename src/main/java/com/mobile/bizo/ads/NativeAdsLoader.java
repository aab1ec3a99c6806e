/*
 * Supplies the ad list for NativeAdsAdapter and downloads the ad config together with its files.
 * The constructor sets up a ConfigManager for the given URLs and registers three downloadable file
 * kinds, stored in a directory specific to the id. startDownload triggers the fetch, and
 * getNativeAds later reads the result, preferring ads from the application's remote-config
 * manager. getLocalAds is the bundled set the adapter falls back to.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mobile.bizo.videolibrary.R;

public class NativeAdsLoader {
    protected static final String LOCAL_DIR_NAME = "native_ads_local";
    protected static final String PREFERENCES_NAME = "native_ads_local_preferences";
    public static final String[] CONFIG_URLS = {"https://" + AppLibraryApp.serverHost
            + "/reklamyNatywne/native_ads_config.txt"};
    protected Context context;
    protected int id;
    protected ConfigManager downloader;

    /**
     * The id keeps several loaders apart: with id 2, files go to native_ads_local2 under the app's
     * files directory and settings go to native_ads_local_preferences2.
     */
    public NativeAdsLoader(Context context, int id, String[] configUrls) {
        this.context = context;
        this.id = id;
        downloader = new ConfigManager(context, configUrls, true, getPreferencesName());
        File localDir = new File(context.getFilesDir(), getLocalDirName());
        downloader.getFileEntries().add(new ConfigManager.FileResourceEntry("icon", localDir, true) {
            @Override
            public String getPreferenceKey() {
                return "icon_filepath";
            }

            @Override
            public boolean accepts(Map<String, String> entry) {
                // Icons are downloaded only for config entries that have no package key.
                return !entry.containsKey("package");
            }
        });
        downloader.getFileEntries().add(new ConfigManager.FileResourceEntry("image", localDir, true) {
            @Override
            public String getPreferenceKey() {
                return "image_filepath";
            }

            @Override
            public boolean accepts(Map<String, String> entry) {
                return true;
            }
        });
        String suffix = ConfigUtil.getSuffix();
        String imageKey = "image" + suffix;
        // Images under the key image plus the current suffix are kept under their own preference
        // key, next to the plain image.
        downloader.getFileEntries().add(new ConfigManager.FileResourceEntry(imageKey, localDir, true) {
            @Override
            public File getFile(String url) {
                File file = super.getFile(url);
                if (file == null) {
                    return null;
                }
                // Prefix the file name so variants don't overwrite each other
                return new File(file.getParentFile(), suffix + "_" + file.getName());
            }

            @Override
            public String getPreferenceKey() {
                return "image_filepath" + suffix;
            }

            @Override
            public boolean accepts(Map<String, String> entry) {
                return true;
            }
        });
    }

    protected List<LocalNativeAd> getLocalAds() {
        List<LocalNativeAd> list = new ArrayList<>();
        // Three bundled ads: the first has an image and no description, and the second has a
        // description and no image, so NativeAdViewBuilder shows its description; the third uses
        // the shorter constructor.
        list.add(new LocalNativeAd(0, R.string.native_ad_eteacher_title, R.drawable.native_ad_eteacher_icon,
                "com.karamba.labs.et", Integer.valueOf(R.drawable.native_ad_eteacher_image), null));
        list.add(new LocalNativeAd(0, R.string.native_ad_vvc_title, R.drawable.native_ad_vvc_icon,
                "com.mobile.bizo.videovoicechanger", null, Integer.valueOf(R.string.native_ad_vvc_description)));
        list.add(new LocalNativeAd(0, R.string.native_ad_tattoo_title, R.drawable.native_ad_tattoo_icon,
                "com.mobile.bizo.tattoo.two"));
        return list;
    }

    protected List<NativeAd> getNativeAds() {
        AppLibraryApp application;
        // Remote-config ads apply only when the application object is an AppLibraryApp with remote
        // config enabled that returns a non-empty list; otherwise ads come from the downloaded
        // config.
        if (context.getApplicationContext() instanceof AppLibraryApp) {
            application = (AppLibraryApp) context.getApplicationContext();
        } else {
            application = null;
        }
        if (application != null && application.isRemoteConfigEnabled()) {
            List<NativeAd> list = application.getNativeAdsManager().getNativeAds();
            if (!list.isEmpty()) {
                return list;
            }
        }
        return NativeAd.fromConfig(downloader, getExcludedPackages());
    }

    protected Set<String> getExcludedPackages() {
        Set<String> set = new HashSet<>();
        // Only the app's own package name is put in the excluded set.
        set.add(context.getPackageName());
        return set;
    }

    public boolean startDownload(ConfigManager.ConfigListener listener) {
        // Returns false while an update is already running, without starting anything or calling
        // the listener.
        if (!downloader.isUpdateInProgress()) {
            downloader.downloadConfig(listener);
            return true;
        }
        return false;
    }

    protected String getLocalDirName() {
        return LOCAL_DIR_NAME + id;
    }

    protected String getPreferencesName() {
        return PREFERENCES_NAME + id;
    }
}
