/*
 * Gives a native ad from resource ids instead of downloaded paths. The parent gets only the
 * package name, with the URL, texts and paths left null, and each getter resolves its own resource
 * through the given Context. The image and description are optional and come back null when no id
 * was given.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A built-in native ad for an app, with its texts and pictures in resources.
 */
public class LocalNativeAd extends NativeAd {
    protected int titleRes;
    protected int iconRes;
    protected Integer imageRes;
    protected Integer descriptionRes;

    public LocalNativeAd(int id, int titleRes, int iconRes, String packageName) {
        this(id, titleRes, iconRes, packageName, null, null);
    }

    public LocalNativeAd(int id, int titleRes, int iconRes, String packageName, Integer imageRes, Integer descriptionRes) {
        // With a null URL, the parent's getUrl falls back to the market page of packageName.
        super(packageName, null, null, null, null, null);
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.imageRes = imageRes;
        this.descriptionRes = descriptionRes;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(titleRes);
    }

    @Override
    public String getDescription(Context context) {
        return descriptionRes != null ? context.getString(descriptionRes) : null;
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getDrawable(iconRes);
    }

    @Override
    public Drawable getImage(Context context) {
        return imageRes != null ? context.getDrawable(imageRes) : null;
    }
}
