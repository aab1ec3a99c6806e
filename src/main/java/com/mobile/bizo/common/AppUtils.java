package com.mobile.bizo.common;

public class AppUtils {

	/** Nothing in the library suppresses the example video of new users' content. */
	public static boolean isExampleVideoSuppressed() {
		return false;
	}
}
