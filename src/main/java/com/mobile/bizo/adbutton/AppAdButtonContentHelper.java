/*
 * Turns the ad button entries stored through the config data manager into a list of
 * AppAdButtonData, one per stored map. Entries whose package is in the filter set are dropped.
 * Entries that fail to parse are logged and skipped. Each map's keys that start with "text" are
 * also gathered, with that prefix cut off, so they travel with the button.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContentHelper extends ContentHelper implements Parcelable {
	private static final String LOG_TAG = "AppAdButtonContentHelper";
	
	public AppAdButtonContentHelper(int topMargin) {
		super(topMargin, new AppAdButtonManagerFactory());
	}
	
	public AppAdButtonContentHelper(Parcel parcel) {
		super(parcel);
	}
	
	public final List loadDownloadedAdButtons(Application application, Set filterPackages) {
		ConfigDataManager dataManager = getConfigDataManager(application);
		List result = new ArrayList();
		
		// Counts only kept entries, so the ids run 0, 1, 2 with no gaps even when entries are
		// filtered out or fail to parse.
		int i = 0;
		for(Map map : (List<Map>) dataManager.fromSharedPreferences()) {
			try {
				String icon = (String)map.get("icon");
				// A missing "type" throws NullPointerException here, and an unknown name throws
				// IllegalArgumentException from valueOf; the catch below skips that entry.
				AppData.Type type = AppData.Type.valueOf(((String)map.get("type")).toUpperCase(Locale.US));
				String link = (String)map.get("link");
				String iconFilepath = (String)map.get("icon_filepath");
				String packageName = (String)map.get("package");
				String text = (String)map.get("text");

				AppAdButtonData data = new AppAdButtonData(i, icon, type, link, iconFilepath, packageName, text, extractPrefixedEntries("text", map));
				if(!filterPackages.contains(packageName)) {
					result.add(data);
					i++;
				}
			} catch(Throwable e) {
				Log.e(LOG_TAG, "Failed to create downloaded app ad button data", e);
			}
		}
		
		return result;
	}

	/**
	 * Strips the prefix from each matching key: with prefix "text", key "text_de" becomes "_de"
	 * and the plain "text" key becomes "". Keys that are not Strings throw ClassCastException.
	 */
	private static Map extractPrefixedEntries(String prefix, Map map) {
		Map result = new HashMap();
		
		for(Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
			if(((String) e.getKey()).startsWith(prefix)) {
				result.put(((String) e.getKey()).substring(prefix.length()), e.getValue());
			}
		}
		
		return result;
	}

	public static final Parcelable.Creator CREATOR = new AppAdButtonContentHelperCreator();
}
