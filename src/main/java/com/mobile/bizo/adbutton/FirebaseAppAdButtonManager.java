/*
 * Builds AdButton objects from entries loaded by FirebaseContentManager, using the same keys as
 * AppAdButtonContent. Unlike that class, the content type is parsed from the link URL rather than
 * read from a type field, and image paths are the local files that getLocalFile returns for the
 * icon and banner URLs. An entry is kept only if its button passes isValid and its package is not
 * excluded.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.FirebaseContentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppAdButtonManager extends FirebaseContentManager {
    private static final String TAG = "FirebaseAppAdButtonManager";

    public FirebaseAppAdButtonManager(Context context,
                                      final String appAdButtonDir,
                                      final String configPrefix) {
        super(context, appAdButtonDir, configPrefix);
        setFileFields(AppAdButtonContent.ICON, AppAdButtonContent.BANNER);
    }

    /**
     * Excludes the running app's own package so it never advertises itself.
     */
    public List<AdButton> getAdButtons() {
        Set<String> exclusions = new HashSet<>();
        exclusions.add(context.getApplicationInfo().packageName);
        return getAdButtonsExcluding(exclusions);
    }

    public List<AdButton> getAdButtonsExcluding(Set<String> packagesToExclude) {
        List<AdButton> result = new ArrayList<>();
        int id = 0;
        for (Map<String, String> entry : loadEntries()) {
            try {
                String imageThumbUrl = entry.get(AppAdButtonContent.ICON);
                String imageFullUrl = entry.get(AppAdButtonContent.BANNER);
                String contentUrl = entry.get(AppAdButtonContent.LINK);
                AdButtonLinks.ContentType contentType = parseLinkType(contentUrl);
                // Paths come from getLocalFile on the download URLs, not from the icon_filepath
                // and banner_filepath fields that AppAdButtonContent reads.
                String imageThumbFile = getLocalFile(imageThumbUrl).getAbsolutePath();
                String imageFullFile = getLocalFile(imageFullUrl).getAbsolutePath();
                String packageName = entry.get(AppAdButtonContent.PACKAGE);
                // An empty or missing package falls back to the id getIdFromUrl parses from the
                // link, and that value is what the exclusion check compares.
                if (TextUtils.isEmpty(packageName)) {
                    packageName = getIdFromUrl(contentUrl);
                }
                String text = entry.get(AppAdButtonContent.TEXT);
                Map<String, String> textLanguages = AppAdButtonContent.subMapWithPrefix(
                        AppAdButtonContent.TEXT, entry);
                AdButton adButton = new AdButton(
                        id, imageThumbUrl, imageFullUrl, contentType, contentUrl,
                        imageThumbFile, imageFullFile, packageName, text, textLanguages);
                // Ids count kept buttons only, so they stay consecutive; any exception while
                // building an entry skips just that entry.
                if (adButton.isValid() && !packagesToExclude.contains(packageName)) {
                    result.add(adButton);
                    id++;
                }
            } catch (Throwable t) {
                Logger.debug(TAG, "Failed to create downloaded app ad button data", t);
            }
        }
        return result;
    }
}
