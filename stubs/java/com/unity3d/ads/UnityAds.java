// Stand-in for Unity Ads: com.unity3d.ads.UnityAds. initialize completes at once; every load reports
// onUnityAdsFailedToLoad (NO_FILL) and every show onUnityAdsShowFailure (NOT_READY), on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
	private static boolean initialized;

	/**
	 * gameId and testMode are ignored.
	 */
	public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener initializationListener) {
		initialized = true;
		post(() -> initializationListener.onInitializationComplete());
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void load(String placementId, IUnityAdsLoadListener listener) {
		post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill"));
	}

	public static void show(Activity activity, String placementId, IUnityAdsShowListener showListener) {
		post(() -> showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Not ready"));
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Empty here, unlike the real enum with INTERNAL_ERROR and others, so no failure value exists.
	 */
	public enum UnityAdsInitializationError {
	}

	public enum UnityAdsLoadError {
		NO_FILL
	}

	public enum UnityAdsShowError {
		NOT_READY
	}

	public enum UnityAdsShowCompletionState {
		COMPLETED
	}
}
