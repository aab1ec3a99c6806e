/*
 * Turns ad button config entries into AdButton objects and plugs them into the ContentHelper
 * machinery. The constructor hands ContentHelper an AppAdButtonProvider as the source of the
 * ConfigManager, getWorkName and getServiceClass name the background work and its worker class,
 * and CREATOR rebuilds instances from a Parcel. loadAdButtons reads each entry's strings by the
 * key constants below, and subMapWithPrefix gathers the per-language text variants.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContent extends ContentHelper implements Parcelable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "AppAdButtonContentHelper";

    public AppAdButtonContent(int helperId) {
        super(helperId, new AppAdButtonProvider());
    }

    @Override
    protected String getWorkName() {
        return TAG;
    }

    @Override
    protected Class<? extends ListenableWorker> getServiceClass() {
        return AppAdButtonDownloadingService.class;
    }

    /**
     * Hides any button that would advertise the running app itself by excluding its own package
     * name.
     */
    public List<AdButton> getAdButtons(Application application) {
        Set<String> exclusions = new HashSet<>();
        exclusions.add(application.getApplicationInfo().packageName);
        return loadAdButtons(application, exclusions);
    }

    /**
     * Ids run 0, 1, 2 over kept buttons only, so excluded or broken entries leave no gaps: entries
     * A (kept), B (excluded), C (kept) give A id 0 and C id 1.
     */
    public List<AdButton> loadAdButtons(Application application, Set<String> packagesToExclude) {
        ConfigManager configManager = getConfigManager(application);
        List<AdButton> result = new ArrayList<>();
        int id = 0;
        for (Map<String, String> entry : configManager.getEntries()) {
            try {
                String imageThumbUrl = entry.get(ICON);
                String imageFullUrl = entry.get(BANNER);
                // A missing type makes toUpperCase throw NullPointerException and an unknown name
                // makes valueOf throw IllegalArgumentException; both are caught below and the
                // entry is skipped.
                AdButtonLinks.ContentType contentType = AdButtonLinks.ContentType
                        .valueOf(entry.get(TYPE).toUpperCase(Locale.US));
                String contentUrl = entry.get(LINK);
                String imageThumbFile = entry.get(ICON_FILEPATH);
                String imageFullFile = entry.get(BANNER_FILEPATH);
                String packageName = entry.get(PACKAGE);
                String text = entry.get(TEXT);
                // The plain "text" key also starts with the prefix, so it lands in this map under
                // an empty-string key, next to suffixes such as "de" taken from "textDE".
                Map<String, String> textLanguages = subMapWithPrefix(TEXT, entry);
                AdButton adButton = new AdButton(
                        id, imageThumbUrl, imageFullUrl, contentType, contentUrl,
                        imageThumbFile, imageFullFile, packageName, text, textLanguages);
                // The button is built before the exclusion check, so a broken excluded entry is
                // still logged as a failure.
                if (!packagesToExclude.contains(packageName)) {
                    result.add(adButton);
                    id++;
                }
            } catch (Throwable t) {
                // Any failure, including one thrown inside the AdButton constructor, drops just
                // that entry and the loop goes on.
                Logger.debug(TAG, "Failed to create downloaded app ad button data", t);
            }
        }
        return result;
    }

    public AppAdButtonContent(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<AppAdButtonContent> CREATOR = new Parcelable.Creator<AppAdButtonContent>() {
        @Override
        public AppAdButtonContent createFromParcel(Parcel parcel) {
            return new AppAdButtonContent(parcel);
        }

        @Override
        public AppAdButtonContent[] newArray(int i) {
            return new AppAdButtonContent[i];
        }
    };

    /**
     * Key names looked up in each config entry map; TEXT also serves as the prefix for
     * language-specific texts.
     */
    public static final String PACKAGE = "package";
    public static final String ICON = "icon";
    public static final String BANNER = "banner";
    public static final String TYPE = "type";
    public static final String LINK = "link";
    public static final String ICON_FILEPATH = "icon_filepath";
    public static final String BANNER_FILEPATH = "banner_filepath";
    public static final String TEXT = "text";

    // Collects entries whose key starts with the prefix, keyed by the lower-cased remainder of the key.
    static Map<String, String> subMapWithPrefix(String prefix, Map<String, String> inputMap) {
        Map<String, String> subMap = new HashMap<>();
        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            // The prefix match is case-sensitive but the suffix is lower-cased, so "textEN" and
            // "textEn" both map to "en" and whichever the HashMap iteration reaches last wins.
            if (entry.getKey().startsWith(prefix)) {
                String suffix = entry.getKey().substring(prefix.length()).toLowerCase(Locale.US);
                subMap.put(suffix, entry.getValue());
            }
        }
        return subMap;
    }
}
