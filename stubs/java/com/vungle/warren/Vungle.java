// Stand-in for the Vungle SDK: com.vungle.warren.Vungle. init succeeds at once; no ad is ever playable:
// loadAd and playAd report onError on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

public class Vungle {
	private static boolean initialized;

	public static void init(String appId, Context context, InitCallback callback) {
		initialized = true;
		post(() -> callback.onSuccess());
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void updateConsentStatus(Consent status, String consentMessageVersion) {
	}

	public static boolean canPlayAd(String id) {
		return false;
	}

	public static void loadAd(String id, LoadAdCallback callback) {
		post(() -> callback.onError(id, new VungleException(VungleException.NO_SERVE)));
	}

	public static void playAd(String id, AdConfig settings, PlayAdCallback listener) {
		post(() -> listener.onError(id, new VungleException(VungleException.NO_SERVE)));
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public enum Consent {
		OPTED_IN, OPTED_OUT
	}
}
