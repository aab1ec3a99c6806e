// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdListener, with the
// old onAdFailedToLoad(int) and the newer onAdFailedToLoad(LoadAdError).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdFailedToLoad(LoadAdError adError) {
	}

	public void onAdImpression() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
