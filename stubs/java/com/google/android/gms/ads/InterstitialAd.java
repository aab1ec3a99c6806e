// Stand-in for Google Mobile Ads (play-services-ads): the old com.google.android.gms.ads.InterstitialAd.
// Never fills: every load reports onAdFailedToLoad(int) (no fill) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null) adListener.onAdFailedToLoad(3);
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
