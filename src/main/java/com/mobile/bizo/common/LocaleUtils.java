package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleUtils {

	/** The device language as a lower-case ISO 639 code, e.g. "fr". */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
