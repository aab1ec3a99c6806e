/*
 * Builds house native ads from the entries FirebaseContentManager loads, with icon and image
 * registered as file fields that map to local files. getNativeAds keeps an entry only when its
 * icon file exists and its package is not this app's own. A missing image just leaves the image
 * path null.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.FirebaseContentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * House native ads from remote config entries: package, link, title, description and the
 * downloaded icon and image.
 */
public class NativeAdsManager extends FirebaseContentManager {
    private static final String TAG = "NativeAdsManager";
    private static final String ICON = "icon";
    private static final String IMAGE = "image";

    public NativeAdsManager(Context context, String directoryName, String configPrefix) {
        super(context, directoryName, configPrefix);
        setFileFields(ICON, IMAGE);
    }

    /**
     * Entries of this app and entries whose icon is not downloaded yet are left out.
     */
    public List<NativeAd> getNativeAds() {
        List<NativeAd> result = new ArrayList<NativeAd>();
        for (Map<String, String> entry : loadEntries()) {
            // A failure on one entry is logged and skips only that entry, so one bad entry does
            // not empty the whole list.
            try {
                String packageName = entry.get("package");
                File icon = getLocalFile(entry.get(ICON));
                File image = getLocalFile(entry.get(IMAGE));
                if (context.getPackageName().equals(packageName) || icon == null || !fileExists(ICON, icon)) {
                    continue;
                }
                // Only the icon is required; the image path is passed only when its file exists.
                result.add(new NativeAd(packageName, entry.get("link"), entry.get("title"),
                        entry.get("description"), icon.getAbsolutePath(),
                        image != null && fileExists(IMAGE, image) ? image.getAbsolutePath() : null));
            } catch (Throwable t) {
                Logger.debug(TAG, "Failed to create native ad", t);
            }
        }
        // Keeps the order of loadEntries and is empty when no entry qualifies.
        return result;
    }
}
