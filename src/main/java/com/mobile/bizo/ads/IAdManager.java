/*
 * Loads, checks and shows a fullscreen ad, optionally with a callback.
 */
package com.mobile.bizo.ads;

public interface IAdManager {
	boolean loadAd();

	boolean isAdReady();

	boolean showFullscreenAd();

	boolean showFullscreenAd(AdCallback adCallback);
}
