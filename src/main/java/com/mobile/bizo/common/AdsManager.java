package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.content.FirebaseContentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * House ads (ad window, more apps) from remote config entries: link, package, text, target and a
 * downloaded banner.
 */
public class AdsManager extends FirebaseContentManager {
	private static final String TAG = "AdsManager";
	private static final String BANNER = "banner";

	public AdsManager(Context context, String directoryName, String configPrefix) {
		super(context, directoryName, configPrefix);
		setFileFields(BANNER);
	}

	/**
	 * Entries of this app and entries whose banner is not downloaded yet are left out.
	 */
	public List<AdButtonLinks> getAds() {
		List<AdButtonLinks> result = new ArrayList<AdButtonLinks>();
		for (Map<String, String> entry : loadEntries()) {
			try {
				String link = entry.get("link");
				String packageName = entry.get("package");
				if (TextUtils.isEmpty(packageName)) {
					packageName = getIdFromUrl(link);
				}
				File banner = getLocalFile(entry.get(BANNER));
				if (context.getPackageName().equals(packageName) || banner == null || !fileExists(BANNER, banner)) {
					continue;
				}
				AdButtonLinks ad = new AdButtonLinks(packageName, parseLinkType(link), link,
						banner.getAbsolutePath(), entry.get("text"));
				ad.setOpenTarget(parseOpenMode(entry.get("target")));
				result.add(ad);
			} catch (Throwable t) {
				Logger.debug(TAG, "Failed to create ad data", t);
			}
		}
		return result;
	}
}
