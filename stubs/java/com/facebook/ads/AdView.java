// Stand-in for Facebook Audience Network (com.facebook.ads): the banner AdView. Never fills: every
// load reports onError (no fill) on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener adListener;

	/**
	 * The placement id and size are ignored here; the SDK requests an ad of that size for that
	 * placement.
	 */
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder() {
			@Override
			public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
				adListener = listener;
				return this;
			}

			@Override
			public AdViewLoadConfig build() {
				return new AdViewLoadConfig() {
				};
			}
		};
	}

	public void loadAd(AdViewLoadConfig config) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null) adListener.onError(this, new AdError(1001, "No fill"));
		});
	}

	public void destroy() {
		adListener = null;
	}

	public interface AdViewLoadConfig {
	}

	public interface AdViewLoadConfigBuilder {
		AdViewLoadConfigBuilder withAdListener(AdListener listener);

		AdViewLoadConfig build();
	}
}
