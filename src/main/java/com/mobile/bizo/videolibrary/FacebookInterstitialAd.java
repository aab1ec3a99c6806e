/*
 * Wraps an Audience Network interstitial as a BaseAd. Construction starts a load, and
 * showWithListener shows a loaded ad and stores the caller's listener. The load callbacks forward
 * clicks, openings, closes and load errors to that stored listener. The isLoading flag is set by
 * loadAd and cleared by the load, error and dismiss callbacks, so that a new load is not started
 * while one is pending. A dismissal triggers the next load, and reset drops the context, which
 * stops any further loads.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.BaseAd;

public class FacebookInterstitialAd extends BaseAd {
  protected String placementId;
  protected InterstitialAd interstitialAd;
  protected Context context;
  private AdListener2 listener;
  
  /**
   * True from loadAd until onAdLoaded, onError or onInterstitialDismissed runs; checked so that a
   * second load is not started meanwhile.
   */
  private boolean isLoading;

  public FacebookInterstitialAd(Context context, String placementId) {
    this.context = context;
    this.placementId = placementId;
    
    loadAd();
  }

  @Override
  public String getName() {
    return "fb";
  }

  /**
   * If isEnabled is false the listener gets onAdDisabled. If no ad is loaded it gets onAdFailedToLoad,
   * and a load starts unless one is already in flight.
   */
  @Override
  public boolean showWithListener(AdListener2 listener) {
    if (!isEnabled()) {
      if (listener != null) {
        listener.onAdDisabled(this);
      }

      return false;
    } else if (!canShow()) {
      if (listener != null) {
        listener.onAdFailedToLoad(this);
      }

      if (!isLoading) {
        loadAd();
      }

      return false;
    }

    // Stored before show so that the display, click and dismiss callbacks of this ad reach this
    // listener.
    this.listener = listener;
    return interstitialAd.show();
  }

  @Override
  public void reset() {
    // With context null, later loadAd calls return false without creating a new ad.
    context = null;
    if (interstitialAd != null) {
      interstitialAd.destroy();
      interstitialAd = null;
    }

    super.reset();
  }

  @Override
  public boolean canShow() {
    // Throwable is caught so that a null interstitialAd, for example after reset, reads as not
    // loaded.
    try {
      return interstitialAd.isAdLoaded();
    } catch (Throwable t) {
    }

    return false;
  }

  @Override
  public boolean showAd() {
    return showWithListener(null);
  }
  
  @Override
  public synchronized boolean loadAd() {
    if(!isLoading && context != null) {
      isLoading = true;
      
      // The previous ad object is destroyed before it is replaced, so its resources are released.
      if (this.interstitialAd != null) {
        interstitialAd.destroy();
      }
  
      this.interstitialAd = new InterstitialAd(this.context, this.placementId);
  
      // Create the listener for the interstitial ad.
      InterstitialAd.InterstitialLoadAdConfig config = this.interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
  
        @Override
        public void onAdClicked(Ad ad) {
          if (listener != null) {
            listener.onAdClicked(FacebookInterstitialAd.this);
          }
        }
  
        @Override
        public void onAdLoaded(Ad ad) {
          isLoading = false;
          markShown();
        }
  
        @Override
        public void onError(Ad ad, AdError error) {
          isLoading = false;
          if (listener != null) {
            listener.onAdFailedToLoad(FacebookInterstitialAd.this);
          }
        }
  
        @Override
        public void onInterstitialDismissed(Ad ad) {
          isLoading = false;
          if (listener != null) {
            listener.onAdClosed(FacebookInterstitialAd.this);
          }
  
          // Starts the next load right away so that an ad can be ready for the next show.
          loadAd();
        }
  
        @Override
        public void onInterstitialDisplayed(Ad ad) {
          if (listener != null) {
            listener.onAdOpened(FacebookInterstitialAd.this);
          }
        }
  
        @Override
        public void onLoggingImpression(Ad ad) {
  
        }
      }).build();
  
      // Load Ad
      this.interstitialAd.loadAd(config);
      
      return true;
    }
    
    return false;
  }
}
