/*
 * Wraps one named preferences file of a chosen package with typed getters and setters. The file is
 * resolved once in the constructor, and each setter commits a single key.
 */
package com.mobile.bizo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * SharedPreferences of the given app (this one or another installed one), opened through its
 * package context. A missing package throws a RuntimeException.
 */
public class AppPreferences {
	private final SharedPreferences prefs;

	public AppPreferences(Context context, String packageName, String prefsName) {
		try {
			// Flags 0 give a plain package context; getSharedPreferences on it opens that
			// package's preferences file.
			prefs = context.createPackageContext(packageName, 0).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putLong(String key, long value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following get already sees the value, but a crash before the write may lose it.
		prefs.edit().putLong(key, value).apply();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
