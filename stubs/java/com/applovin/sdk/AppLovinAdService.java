// Stand-in for the AppLovin SDK: com.applovin.sdk.AppLovinAdService. Never fills: every load reports
// failedToReceiveAd(204, no fill) on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
	public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.failedToReceiveAd(204));
	}
}
