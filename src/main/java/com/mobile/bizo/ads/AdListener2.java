package com.mobile.bizo.ads;

/**
 * Ad events reported by AdDisplay implementations; override only those needed.
 */
public abstract class AdListener2 {
	public void onAdLoaded(AdDisplay ad) {
	}

	public void onAdOpened(AdDisplay ad) {
	}

	public void onAdClosed(AdDisplay ad) {
	}

	public void onAdFailedToLoad(AdDisplay ad) {
	}

	public void onAdDisabled(AdDisplay ad) {
	}

	public void onAdClicked(AdDisplay ad) {
	}

	public void onAdRewardGranted(AdDisplay ad) {
	}

	public void onAdTimeoutReached(AdDisplay ad) {
	}
}
