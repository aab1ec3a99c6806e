/*
 * Gives an ad button whose icon, text and ad window data come from this app's resources rather
 * than downloaded files. The parent's URL, file and text fields are passed as null, and each
 * override reads its resource id instead.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.StoreProduct;

/**
 * A built-in ad button whose icon, banner and text are resources of this app.
 */
public class AdButtonData extends AdButton {
    protected int iconRes;
    protected int bannerRes;
    protected int textRes;

    public AdButtonData(int id, AdButtonLinks.ContentType type, String link, int iconRes, int bannerRes, int textRes,
            String packageName) {
        super(id, null, null, type, link, null, null, packageName, null, null);
        this.iconRes = iconRes;
        this.bannerRes = bannerRes;
        this.textRes = textRes;
    }

    @Override
    public boolean isValid() {
        // Always true, because the parent check would fail while iconFile is null.
        return true;
    }

    @Override
    public Bitmap loadIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), iconRes);
    }

    @Override
    public String getText(Context context, boolean fallback) {
        // The fallback flag is ignored, since the resource text always exists.
        return context.getString(textRes);
    }

    @Override
    public AdButtonLinks getLinks() {
        return new StoreProduct(0, packageName, type, link, bannerRes, textRes);
    }
}
