/*
 * Wraps one AppLovin interstitial as a BaseAd that keeps at most one loaded ad cached. The
 * constructor starts a load, loadAd fills the ad field through the SDK callback, and
 * showWithListener renders that cached ad in a dialog, forwarding display, click and close events
 * to the caller's AdListener2. Closing the ad clears the cache and starts the next load, so each
 * ad object is shown once.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.BaseAd;

public class AppLovinInterstitial extends BaseAd {
	protected Context context;
	protected AppLovinAd ad;
	protected AdListener2 listener;
	/**
	 * True while a loadNextAd request is outstanding, so neither loadAd nor showWithListener
	 * issues a second one.
	 */
	protected boolean loading;

	public AppLovinInterstitial(Context context) {
		this.context = context;
		loadAd();
	}

	@Override
	public String getName() {
        return "applovin";
	}

	@Override
	public boolean showWithListener(final AdListener2 callback) {
		if (!isEnabled()) {
			if (callback != null) {
				callback.onAdDisabled(this);
			}
			return false;
		}

		// With no cached ad the caller hears a load failure at once, and a new load starts unless
		// one is already in flight.
		if (!canShow()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			if (!loading) {
				loadAd();
			}
			return false;
		}

		// Kept so a later load failure reported in loadAd can reach the most recent caller; this
		// is the only place it is set.
		this.listener = callback;

		AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd applovinAd) {
                if (callback != null) {
                    callback.onAdOpened(AppLovinInterstitial.this);
                }
            }

            @Override
            public void adHidden(AppLovinAd applovinAd) {
                // Clearing the cached ad before loadAd is what lets the reload pass its ad != null
                // guard.
                loading = false;
                ad = null;

                if (callback != null) {
                    callback.onAdClosed(AppLovinInterstitial.this);
                }
                loadAd();
            }
        });

        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd applovinAd) {
                if (callback != null) {
                    callback.onAdClicked(AppLovinInterstitial.this);
                }
            }
        });

		dialog.showAndRender(ad);

		return true;
	}

	@Override
	public void reset() {
		context = null;
		ad = null;

		super.reset();
	}

	@Override
	public boolean canShow() {
		return ad != null;
	}

	@Override
	public boolean showAd() {
		return showWithListener(null);
	}

	@Override
	public boolean loadAd() {
		// Returns false without requesting when an ad is cached, a request is running, or reset
		// cleared the context.
		if (ad != null || loading || context == null) return false;

		loading = true;

		AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd applovinAd) {
				loading = false;
				ad = applovinAd;

				markShown();
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				loading = false;
				ad = null;

				if (listener != null) {
					listener.onAdFailedToLoad(AppLovinInterstitial.this);
				}
			}
		});

		return true;
	}
}
