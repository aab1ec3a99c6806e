// Stand-in for Facebook Audience Network (com.facebook.ads): InterstitialAd. Never fills: every load
// reports onError (no fill) on the main looper; nothing is shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener adListener;

	/**
	 * Context and placement id are ignored, unlike the real SDK, which requests ads for that
	 * placement.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
		return new InterstitialAdLoadConfigBuilder() {
			@Override
			public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
				adListener = listener;
				return this;
			}

			@Override
			public InterstitialLoadAdConfig build() {
				return new InterstitialLoadAdConfig() {
				};
			}
		};
	}

	public void loadAd(InterstitialLoadAdConfig config) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null) adListener.onError(this, new AdError(1001, "No fill"));
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
		adListener = null;
	}

	public interface InterstitialLoadAdConfig {
	}

	public interface InterstitialAdLoadConfigBuilder {
		InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);

		InterstitialLoadAdConfig build();
	}
}
