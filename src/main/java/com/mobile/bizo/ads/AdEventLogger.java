/*
 * Listens for ad lifecycle events and turns selected ones into analytics events. Each handler
 * first calls the matching AdListener2 method, then logs only if that event's flag is set. The
 * event name joins the event type, the placement given at construction and a label for the kind of
 * AdDisplay that raised it. The name is sent through the AppLibraryApp reached from the context's
 * application context.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

public class AdEventLogger extends AdListener2 {

    protected Context context;
    protected String placement;

    protected boolean logOpened;
    protected boolean logClosed;
    protected boolean logFailed;
    protected boolean logTimeout;
    protected boolean logDisabled;
    protected boolean logClicked;
    protected boolean logRewardGranted;

    /**
     * The defaults log opened, closed, clicked and reward-granted events but not failed, timeout
     * or disabled ones.
     */
    public AdEventLogger(Context context, String placement) {
        this(context, placement, true, true, false, false, false, true, true);
    }

    public AdEventLogger(Context context, String placement, boolean logOpened, boolean logClosed, boolean logFailed, boolean logTimeout, boolean logDisabled, boolean logClicked, boolean logRewardGranted) {
        this.context = context;
        this.placement = placement;
        this.logOpened = logOpened;
        this.logClosed = logClosed;
        this.logFailed = logFailed;
        this.logTimeout = logTimeout;
        this.logDisabled = logDisabled;
        this.logClicked = logClicked;
        this.logRewardGranted = logRewardGranted;
    }

    @Override
    public void onAdClicked(AdDisplay displayWindow) {
        // super runs before logging in every handler, so the base listener's behaviour is kept
        // whether or not the flag is on.
        super.onAdClicked(displayWindow);
        if(logClicked) logEvent("adClicked", displayWindow);
    }

    @Override
    public void onAdClosed(AdDisplay displayWindow) {
        super.onAdClosed(displayWindow);
        if(logClosed) logEvent("adClosed", displayWindow);
    }

    @Override
    public void onAdFailedToLoad(AdDisplay displayWindow) {
        super.onAdFailedToLoad(displayWindow);
        if(logFailed) logEvent("adFailedToLoad", displayWindow);
    }

    @Override
    public void onAdOpened(AdDisplay displayWindow) {
        super.onAdOpened(displayWindow);
        if(logOpened) logEvent("adOpened", displayWindow);
    }

    @Override
    public void onAdDisabled(AdDisplay displayWindow) {
        super.onAdDisabled(displayWindow);
        if(logDisabled) logEvent("adDisabled", displayWindow);
    }

    @Override
    public void onAdRewardGranted(AdDisplay displayWindow) {
        super.onAdRewardGranted(displayWindow);
        if(logRewardGranted) logEvent("adRewardGranted", displayWindow);
    }

    @Override
    public void onAdTimeoutReached(AdDisplay displayWindow) {
        super.onAdTimeoutReached(displayWindow);
        if(logTimeout) logEvent("adTimeoutReached", displayWindow);
    }

    /**
     * The type label is the BaseAd's getName(), "local" for the in-app dialog activity, or
     * "unknown" for anything else. For example, a close of the dialog with placement "menu" logs
     * "adClosed_menu_local". The context's application context must be an AppLibraryApp, or the
     * cast throws ClassCastException.
     */
    protected void logEvent(String type, AdDisplay displayWindow) {
        String adType;
        if(displayWindow instanceof BaseAd) adType = ((BaseAd) displayWindow).getName();
        else if(displayWindow instanceof AdsWindowActivity) adType = "local";
        else adType = "unknown";

        ((AppLibraryApp) context.getApplicationContext()).logAnalyticsEvent(type + "_" + placement + "_" + adType);
    }
}
