/*
 * Wraps one Google Mobile Ads interstitial, which the constructor creates and starts loading. The
 * loadingStarted flag keeps requests from overlapping. It is set when a request begins and cleared
 * on failure, on a thrown error or after a show. Each show call installs its own listener on the
 * interstitial, replacing the previous one, so only the latest caller's callback hears events.
 * Loaded events call onAdLoaded, which stamps the time the base class uses in onResume to reload
 * stale ads.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

public class AdManager extends AbstractAdManager {
	protected Context context;
	protected Map networkExtrasBundles;
	InterstitialAd fullscreenAd;
	// flags
	private boolean loadingStarted;

	/**
	 * True from the interstitial's opened event until its closed event; listeners set it on their
	 * own threads, and it is read without locking.
	 */
	boolean fullscreenAdShowed;

	public AdManager(Context context, String adUnitId) {
		this(context, adUnitId, null);
	}
	
	public AdManager(Context context, String adUnitId, Map networkExtrasBundles) {
		this.context = context;
		this.networkExtrasBundles = networkExtrasBundles;
		createFullscreenAd(context, adUnitId);
		fullscreenAdShowed = false;
	}

	/**
	 * Each map key must be a Class and each value a Bundle. Any other type throws
	 * ClassCastException here, which loadAd catches as a failed load.
	 */
	private AdRequest createAdRequest() {
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		
		if(networkExtrasBundles != null) {
			for(Object o : networkExtrasBundles.entrySet()) {
				Map.Entry e = (Map.Entry)o;
				requestBuilder.addNetworkExtrasBundle((Class)e.getKey(), (Bundle)e.getValue());
			}
		}
		
		return requestBuilder.build();
	}

	// INTERNAL METHODS
	private void createFullscreenAd(Context context, String adUnitId) {
		fullscreenAd = new InterstitialAd(context);
		fullscreenAd.setAdUnitId(adUnitId);
		// Default listener with no caller callback. It stays only until a show method installs its
		// own.
		fullscreenAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				fullscreenAdShowed = false;
				// After a close, a new ad is requested at once so the next show has one ready.
				loadAd();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Clearing the flag is what lets the next loadAd call retry.
				loadingStarted = false;
			}
		});

		loadAd();
	}

	private boolean showAd(final AdsWindowActivity adsWindow, final boolean onlyDefault, final AdmobCallback callback) {
		// Passing both a window and a callback throws before anything else runs.
		if(adsWindow != null && callback != null) {
			// Not implemented right now.
			throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
		}
		
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		
		fullscreenAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				fullscreenAdShowed = false;
				loadAd();
				if (callback != null) {
					callback.onAdClosed(AdManager.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				loadingStarted = false;
				if (callback != null) {
					callback.onAdFailedToLoad(AdManager.this);
				}
			}

			@Override
			public void onAdOpened() {
				fullscreenAdShowed = true;
				if (callback != null) {
					callback.onAdOpened(AdManager.this);
				}
			}
		});

		// Order of fallbacks: show a loaded interstitial, else show the window's default ad and
		// start loading, else report failure to the callback. The method returns true only when
		// something was shown.
		if (isAdReady()) {
			showAd();
			return true;
		} else if (adsWindow != null) {
			adsWindow.showDefaultAd();
			loadAd();
			return true;
		} else if (callback != null) {
			callback.onAdFailedToLoad(this);
		}

		return false;
	}

	@Override
	public synchronized boolean loadAd() {
		// The flag stays set after a successful load until showAd clears it. So while a loaded ad
		// waits to be shown, further calls return false without requesting another.
		if(!loadingStarted) {
			loadingStarted = true;
			try {
				fullscreenAd.loadAd(createAdRequest());
				return true;
			} catch(Throwable t) {
				loadingStarted = false;
			}
		}
		
		return false;
	}

	@Override
	public boolean isAdReady() {
		try {
			return fullscreenAd.isLoaded();
		} catch (Throwable t) {	
			// any failure is treated as ad not ready
			return false;
		}
	}

	public boolean isFullscreenAdShowed() {
		return fullscreenAdShowed;
	}

	@Override
	public boolean showFullscreenAd() {
		return showAd(null, false, null);
	}

	public boolean showFullscreenAdOrAdWindow(AdsWindowActivity adsWindow) {
		return showAd(adsWindow, false, null);
	}
	
	public boolean showFullscreenAd(boolean onlyDefault) {
		return showAd(null, onlyDefault, null);
	}

	public boolean showFullscreenAd(final AdmobCallback callback) {
		return showAd(null, false, callback);
	}

	@Override
	public boolean showFullscreenAd(final AdCallback adCallback) {
		// Adapter from AdCallback to AdmobCallback; onAdLoaded always answers true, so a loaded ad
		// is shown at once.
		return showFullscreenAd(new AdmobCallback() {
			public boolean onAdLoaded(AdManager admobAdManager) {
				return true;
			}

			public void onAdOpened(AdManager admobAdManager) {
				adCallback.onAdOpened(admobAdManager);
			}

			public void onAdClosed(AdManager admobAdManager) {
				adCallback.onAdClosed(admobAdManager);
			}

			public void onAdFailedToLoad(AdManager admobAdManager) {
				adCallback.onAdFailedToLoad(admobAdManager);
			}

			public void onTimeoutReached(AdManager admobAdManager) {
				adCallback.onTimeoutReached(admobAdManager);
			}

			public void onAdsDisabled(AdManager adManager) {
				adCallback.onAdsDisabled(adManager);
			}
		});
	}

	public void showFullscreenAdAsync(long timeout, final AdmobCallback callback) {
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return;
		}
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, such as the main thread.
		final Handler handler = new Handler();
		final Runnable timeoutRunnable = new Runnable() {
			public void run() {
				// On timeout the listener is removed, so an ad that loads later is not shown and
				// this callback gets no further events.
				fullscreenAd.setAdListener(null);
				if (callback != null) {
					callback.onTimeoutReached(AdManager.this);
				}
			}
		};
		handler.postDelayed(timeoutRunnable, timeout);
		com.google.android.gms.ads.AdListener listener = new com.google.android.gms.ads.AdListener() {
			// Guards against showing twice, since onAdLoaded can be called both directly below and
			// by the SDK.
			private boolean adLoaded = false;
			
			private void stopTimeout() {
				handler.removeCallbacks(timeoutRunnable);
			}

			@Override
			public synchronized void onAdLoaded() {
				if (!adLoaded) {
					adLoaded = true;
					AdManager.this.onAdLoaded();
					stopTimeout();
					// Example: with timeout 5000 and a load at 3000 ms, the timeout is cancelled
					// first and the callback's answer decides whether the ad appears.
					boolean showAdIfNotCanceled = true;
					if (callback != null) {
						showAdIfNotCanceled = callback.onAdLoaded(AdManager.this);
					}
					if (showAdIfNotCanceled) {
						showAd();
					}
				}
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				loadingStarted = false;
				stopTimeout();
				if (callback != null) {
					callback.onAdFailedToLoad(AdManager.this);
				}
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdOpened() {
				fullscreenAdShowed = true;
				if (callback != null) {
					callback.onAdOpened(AdManager.this);
				}
				super.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				fullscreenAdShowed = false;
				// Detaching here means the reload started next reports to no listener.
				fullscreenAd.setAdListener(null);
				loadAd();
				if (callback != null) {
					callback.onAdClosed(AdManager.this);
				}
				super.onAdClosed();
			}
		};
		fullscreenAd.setAdListener(listener);
		// An ad already loaded gets no new loaded event from the SDK, so the listener is invoked
		// directly.
		if (isAdReady()) {
			listener.onAdLoaded();
		} else {
			loadAd();
		}
	}

	protected synchronized void showAd() {
		fullscreenAd.show();
		// Clearing the flag after showing lets loadAd request a fresh ad.
		loadingStarted = false;
	}

	public static interface AdmobCallback {
		/**
		 * In case of successful getting an ad.
		 * 
		 * @return True if ad should be shown, false otherwise.
		 */
		public boolean onAdLoaded(AdManager admobAdManager);

		public void onAdOpened(AdManager admobAdManager);

		public void onAdClosed(AdManager admobAdManager);

		public void onAdFailedToLoad(AdManager admobAdManager);

		public void onTimeoutReached(AdManager admobAdManager);

		public void onAdsDisabled(AdManager adManager);
	}
}
