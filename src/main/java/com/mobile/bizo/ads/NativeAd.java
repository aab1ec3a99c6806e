package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A house native ad: an app (with a package name) or an external page.
 */
public class NativeAd {
    protected String packageName;
    protected String url;
    protected String title;
    protected String description;
    protected String iconPath;
    protected String imagePath;

    public NativeAd(String packageName, String url, String title, String description, String iconPath, String imagePath) {
        this.packageName = packageName;
        this.url = url;
        this.title = title;
        this.description = description;
        this.iconPath = iconPath;
        this.imagePath = imagePath;
    }

    /**
     * Entry keys: package, link, title, description and the downloaded icon_filepath and
     * image_filepath (or its suffixed variant). Entries of excluded packages are left out.
     */
    public static List<NativeAd> fromConfig(ConfigManager configManager, Set<String> excludedPackages) {
        String suffix = ConfigUtil.getSuffix();
        List<NativeAd> result = new ArrayList<>();
        for (Map<String, String> entry : configManager.getEntries()) {
            String packageName = entry.get("package");
            if (packageName != null && excludedPackages.contains(packageName)) {
                continue;
            }
            String image = entry.containsKey("image_filepath" + suffix) ? entry.get("image_filepath" + suffix) : entry.get("image_filepath");
            result.add(new NativeAd(packageName, entry.get("link"), entry.get("title"), entry.get("description"),
                    entry.get("icon_filepath"), image));
        }
        return result;
    }

    public boolean isAppAd() {
        return packageName != null;
    }

    public String getTitle(Context context) {
        return title;
    }

    public String getDescription(Context context) {
        return description;
    }

    public Drawable getIcon(Context context) {
        return iconPath != null ? Drawable.createFromPath(iconPath) : null;
    }

    public Drawable getImage(Context context) {
        return imagePath != null ? Drawable.createFromPath(imagePath) : null;
    }

    /**
     * Without a link, an app ad opens its market page.
     */
    public String getUrl() {
        return url != null ? url : "market://details?id=" + packageName;
    }
}
