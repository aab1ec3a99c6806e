package com.mobile.bizo.ads;

public abstract class AbstractAdManager implements IAdManager {
	protected long adLoadedTimeMs;
	
	public void onResume() {
		if(getCurrentTimeMs() - adLoadedTimeMs > getStaleAdTimeMs()) {
			loadAd();
		}
	}
	
	public void onPause() {
	}
	
	public void onDestroy() {
	}

    /**
     * Override to enable/disable ads.
     */
	protected boolean isAdsEnabled() {
		return true;
	}
	
	protected long getStaleAdTimeMs() {
		return 3000 * 1000; // time in ms after which we consider ad stale (50 minutes)
	}
	
	protected long getCurrentTimeMs() {
		return System.currentTimeMillis();
	}
	
	public void onAdLoaded() {
		adLoadedTimeMs = getCurrentTimeMs();
	}
}
