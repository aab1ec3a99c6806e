package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Remote-config values with a default: the default is returned when Firebase is unavailable, the
 * key has no value or the value does not parse.
 */
public class ConfigUtil {

	/** The language suffix of per-language keys, e.g. "_fr" ("text_fr", "banner_fr"). */
	public static String getSuffix() {
		return "_" + LocaleUtils.getLanguage();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		String value = getValue(context, key);
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		return "false".equalsIgnoreCase(value) ? false : defaultValue;
	}

	public static Long getLong(Context context, String key, Long defaultValue) {
		try {
			String value = getValue(context, key);
			return value != null ? Long.valueOf(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getDouble(Context context, String key, double defaultValue) {
		try {
			String value = getValue(context, key);
			return value != null ? Double.parseDouble(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getString(Context context, String key, String defaultValue) {
		String value = getValue(context, key);
		return value != null ? value : defaultValue;
	}

	/** The active value, or null when there is none ("" is how remote config reports none). */
	private static String getValue(Context context, String key) {
		if (!Util.isFirebaseAvailable(context)) {
			return null;
		}
		String value = FirebaseRemoteConfig.getInstance().getString(key);
		return value == null || value.isEmpty() ? null : value;
	}
}
