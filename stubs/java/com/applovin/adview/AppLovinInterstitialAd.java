// Stand-in for the AppLovin SDK: com.applovin.adview.AppLovinInterstitialAd. Its dialog shows nothing.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			// Unlike the SDK, listeners are dropped and never called.
			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
			}

			@Override
			public void setAdClickListener(AppLovinAdClickListener listener) {
			}

			@Override
			public void showAndRender(AppLovinAd ad) {
			}
		};
	}
}
