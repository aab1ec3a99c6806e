package com.mobile.bizo.adbutton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.ConfigUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * The app ad button of the main menu: a downloaded icon and text, opening its link, or the ad
 * window when a banner is downloaded.
 */
public class AdButton {
    protected AdButtonLinks.ContentType type;
    protected String link;
    protected String iconFile;
    protected String bannerFile;
    protected String packageName;
    protected String text;
    /**
     * Texts by the lower-cased rest of their key after "text".
     */
    protected Map<String, String> textLanguages;

    public AdButton(int id, String iconUrl, String bannerUrl, AdButtonLinks.ContentType type, String link,
            String iconFile, String bannerFile, String packageName, String text, Map<String, String> textLanguages) {
        this.type = type;
        this.link = link;
        this.iconFile = iconFile;
        this.bannerFile = bannerFile;
        this.packageName = packageName;
        this.text = text;
        this.textLanguages = textLanguages;
    }

    /**
     * @return true when there is a link and the icon is downloaded.
     */
    public boolean isValid() {
        return link != null && iconFile != null && new File(iconFile).exists();
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap loadIcon(Context context) {
        return iconFile != null ? BitmapFactory.decodeFile(iconFile) : null;
    }

    /**
     * @return the text under "text" + ConfigUtil's suffix, else the plain text if fallback is
     * true, else null.
     */
    public String getText(Context context, boolean fallback) {
        String localText = textLanguages != null ? textLanguages.get(ConfigUtil.getSuffix().toLowerCase(Locale.US)) : null;
        return localText != null || !fallback ? localText : text;
    }

    /**
     * @return the ad window data when the banner is downloaded, else null.
     */
    public AdButtonLinks getLinks() {
        if (bannerFile == null || !new File(bannerFile).exists()) {
            return null;
        }
        return new AdButtonLinks(packageName, type, link, bannerFile, getText(null, true));
    }

    public Intent getLinkIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
