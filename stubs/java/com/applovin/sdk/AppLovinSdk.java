// Stand-in for the AppLovin SDK: com.applovin.sdk.AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private static final AppLovinSdk instance = new AppLovinSdk();
	private final AppLovinAdService adService = new AppLovinAdService();

	public static AppLovinSdk getInstance(Context context) {
		return instance;
	}

	/**
	 * Empty here, unlike the SDK's initialization.
	 */
	public static void initializeSdk(Context context) {
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
