package com.mobile.bizo.ads;

/**
 * Ad callback with possibility to easily override only methods that should be
 * overriden.
 */
public abstract class AdCallback {
	public void onAdOpened(IAdManager adManager) {
	}

	public void onAdClosed(IAdManager adManager) {
	}

	public void onAdFailedToLoad(IAdManager adManager) {
	}

	public void onTimeoutReached(IAdManager adManager) {
	}

	public void onAdsDisabled(IAdManager adManager) {
	}
}
