package com.mobile.bizo.videolibrary;

import android.app.Activity;

/**
 * Notes when the first screen of this process was created; PromoBaseActivity attaches each one.
 */
public class AppLifecycleTracker {
	protected static long appStartTime;

	public void attach(Activity activity) {
		if (appStartTime == 0) {
			appStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Seconds since the first attach in this process.
	 */
	public static long getAppStartDuration() {
		return (System.currentTimeMillis() - appStartTime) / 1000;
	}
}
