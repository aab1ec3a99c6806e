// Stand-in for the AppLovin SDK: com.applovin.sdk.AppLovinPrivacySettings.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
	public static void setHasUserConsent(boolean hasUserConsent, Context context) {
	}
}
