/*
 * Wraps one Vungle rewarded placement as a BaseAd. Construction starts a load; the load callback
 * sets adLoaded and clears loadInProgress. showWithListener plays the ad only while adLoaded is
 * set and the SDK reports it playable. When playback ends or fails, the ad is marked unloaded, the
 * listener is told it closed, and a new load begins, so each played ad is followed by another
 * load.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.BaseAd;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleRewardedAd extends BaseAd
{
    protected Activity activity;
    protected String placementId;
    /**
     * Set by the load callback and cleared when playback ends or fails; canShow also asks the SDK.
     */
    private boolean adLoaded;
    /**
     * Prevents a second load from starting while one is still pending.
     */
    private boolean loadInProgress;
    
    public VungleRewardedAd(Activity activity, String placementId)
    {
        this.activity = activity;
        this.placementId = placementId;
        // Starts loading at once; the call does nothing if the SDK is not initialized yet.
        loadAd();
    }
    
    @Override
    public String getName()
    {
        return "vungle";
    }

    @Override
    public boolean showWithListener(final AdListener2 listener)
    {
        // When isEnabled is false the caller gets onAdDisabled. When no ad is ready, a load starts
        // and the caller gets onAdFailedToLoad.
        if (isEnabled() == false)
        {
            if (listener != null)
                listener.onAdDisabled(this);
            return false;
        }
        
        
        // After reset the activity is null, so nothing plays.
        if (canShow() && activity != null)
        {
            Vungle.playAd(placementId, null, new PlayAdCallback()
            {
                @Override
                public void onAdEnd(String id, boolean completed, boolean isCTAClicked) { }
                @Override
                public void onAdRewarded(String id)
                {
                    if (listener != null)
                        listener.onAdRewardGranted(VungleRewardedAd.this);
                }
                @Override
                public void onAdStart(String id)
                {
                    if (listener != null)
                        listener.onAdOpened(VungleRewardedAd.this);
                }
                @Override
                public void onAdViewed(String id) { }
                @Override
                public void onAdEnd(String id)
                {
                    // The flag is cleared before loadAd, because a still-true canShow would make
                    // loadAd skip the reload.
                    setAdLoaded(VungleRewardedAd.this, false);
                    
                    if (listener != null)
                        listener.onAdClosed(VungleRewardedAd.this);
                    
                    loadAd();
                }
                @Override
                public void creativeId(String id) { }
                @Override
                public void onAdClick(String id)
                {
                    if (listener != null)
                        listener.onAdClicked(VungleRewardedAd.this);
                }
                @Override
                public void onAdLeftApplication(String id) { }
                // Play errors also report onAdClosed, so callers see one ending path.
                @Override
                public void onError(String id, VungleException exception)
                {
                    setAdLoaded(VungleRewardedAd.this, false);
                    
                    if (listener != null)
                        listener.onAdClosed(VungleRewardedAd.this);
                    
                    loadAd();
                }
            });
            return true;
        } else
        {
            // Starting a load here lets a later call find an ad ready.
            loadAd();
            if (listener != null)
                listener.onAdFailedToLoad(this);
        }
        
        return false;
    }

    @Override
    public void reset()
    {
        // With a null activity, both loadAd and showWithListener refuse from now on.
        activity = null;
        super.reset();
    }
    
    /**
     * Used by the SDK callbacks to update this instance's private flags.
     */
    static void setAdLoaded(VungleRewardedAd rewardedAd, boolean loaded)
    {
        rewardedAd.adLoaded = loaded;
    }
    
    static void setLoadInProgress(VungleRewardedAd rewardedAd, boolean inProgress)
    {
        rewardedAd.loadInProgress = inProgress;
    }

    @Override
    public boolean canShow()
    {
        // Both this object's flag and the SDK must agree that the placement is playable.
        return adLoaded && Vungle.canPlayAd(placementId);
    }

    @Override
    public boolean showAd()
    {
        return showWithListener(null);
    }

    @Override
    public boolean loadAd()
    {
        // Skips the load while one is running, when an ad is ready, when isEnabled is false, when
        // there is no activity, or when the SDK is not initialized.
        if (loadInProgress || canShow() || isEnabled() == false || activity == null || Vungle.isInitialized() == false)
            return false;

        // Set before calling the SDK so that a repeated call sees the load as running.
        loadInProgress = true;
        try
        {
            Vungle.loadAd(placementId, new LoadAdCallback()
            {
                @Override
                public void onAdLoad(String id)
                {
                    setAdLoaded(VungleRewardedAd.this, true);
                    setLoadInProgress(VungleRewardedAd.this, false);
                    VungleRewardedAd.this.markShown();
                }
                @Override
                public void onError(String id, VungleException exception)
                {
                    setAdLoaded(VungleRewardedAd.this, false);
                    // A failed load leaves the ad unloaded; the next loadAd or showWithListener
                    // call tries again.
                    setLoadInProgress(VungleRewardedAd.this, false);
                }
            });
            return true;
        }
        catch (Throwable t)
        {
            // If the SDK call throws, the flag is cleared so that later loads are not blocked.
            loadInProgress = false;
        }
        return false;
    }
}
