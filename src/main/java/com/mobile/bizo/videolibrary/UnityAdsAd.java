/*
 * Adapts a Unity Ads placement to the BaseAd interface. Loading starts in the constructor and
 * again after each show ends or is refused, and the loading flag stops a second request while one
 * is pending. showWithListener displays an ad only once a load has finished, and it forwards
 * Unity's show callbacks to the AdListener2.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.BaseAd;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsAd extends BaseAd {

	/**
	 * Cleared when a show finishes or fails, so each loaded ad is shown once before the next load.
	 */
	private boolean loaded;
	private boolean loading;

	protected Activity activity;
	protected String placementId;

	public UnityAdsAd(Activity activity, String placementId) {
		this.activity = activity;
		this.placementId = placementId;
		loadAd();
	}

	@Override
	public String getName() {
		return "unity";
	}

	@Override
	public boolean showWithListener(final AdListener2 listener){
		if(!isEnabled()) {
			if(listener != null) {
				// When isEnabled is false, no load is attempted.
				listener.onAdDisabled(this);
			}
			return false;
		}

		if(canShow() && activity != null){
			UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
				@Override
				public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
					loaded = false;

					if(listener != null) {
						listener.onAdClosed(UnityAdsAd.this);
					}

					// A failed show still reports onAdClosed, so listeners get one close event per
					// show attempt.
					loadAd();
				}

				@Override
				public void onUnityAdsShowStart(String placementId) {
					if(listener != null) {
						listener.onAdOpened(UnityAdsAd.this);
					}
				}

				@Override
				public void onUnityAdsShowClick(String placementId) {
					if(listener != null) {
						listener.onAdClicked(UnityAdsAd.this);
					}
				}

				@Override
				public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
					loaded = false;

					if(listener != null) {
						listener.onAdClosed(UnityAdsAd.this);

						// onAdRewardGranted follows onAdClosed only for the COMPLETED state, not for
						// other completion states.
						if(unityAdsShowCompletionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
							listener.onAdRewardGranted(UnityAdsAd.this);
						}
					}

					loadAd();
				}
			});
			return true;
		} else {
			// With nothing loaded, a new load is requested and the listener hears
			// onAdFailedToLoad, even though that request may still succeed later.
			loadAd();
			if(listener != null) {
				listener.onAdFailedToLoad(this);
			}
		}
		
		return false;
	}

	@Override
	public void reset() {
		// With activity null, loadAd and showWithListener do nothing from here on, since nothing
		// in this class sets it again.
		activity = null;

		super.reset();
	}

	@Override
	public boolean canShow() {
		return loaded;
	}

	@Override
	public boolean showAd() {
		return showWithListener(null);
	}

	@Override
	public boolean loadAd() {
		boolean result = false;

		// Skips the request when one is already pending, an ad is loaded, ads are disabled, no
		// activity is set, or the SDK is not initialized. The result is true only when a request
		// was issued.
		if(!loading && !canShow() && isEnabled() && activity != null && UnityAds.isInitialized()) {
			loading = true;

			try {
				UnityAds.load(placementId, new IUnityAdsLoadListener() {
					@Override
					public void onUnityAdsAdLoaded(String placementId) {
						loaded = true;
						loading = false;
						markShown();
					}

					@Override
					public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
						loaded = false;
						loading = false;
					}
				});
				result = true;
			} catch (Throwable e) {
				// Clearing loading on any thrown error lets a later call try again instead of
				// staying blocked.
				loading = false;
			}
		}

		return result;
	}

}
