/*
 * Specializes the AdMob interstitial so that its isEnabled check switches ads off for full-version
 * users. Both constructors pass straight through to the superclass.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Map;

public class VideoInterstitialAd extends com.mobile.bizo.ads.AdMobInterstitialAd {
	public VideoInterstitialAd(Activity activity, String interstitialId) {
		super(activity, interstitialId);
	}
	
	public VideoInterstitialAd(Activity activity, String interstitialId, Map<Class<? extends MediationAdapter>, Bundle> networkExtras) {
		super(activity, interstitialId, networkExtras);
	}
	
	@Override
	protected boolean isEnabled() {
		// Uses the activity field inherited from the superclass to check the full-version status.
		return !UsageManager.isFullVersion(activity);
	}
}
