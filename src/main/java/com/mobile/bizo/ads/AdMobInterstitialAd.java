/*
 * Wraps one Google Mobile Ads interstitial: it loads a single ad into interstitialAd, shows it on
 * the held Activity and forwards full-screen events to an optional ShowCallback. interstitialAd is
 * non-null exactly while a loaded ad waits (canShow) and is cleared on dismissal or show failure,
 * after which autoReload starts the next load. The loading flag blocks overlapping loads and is
 * polled by showAdWhenLoaded, while the other show methods go through showAdInternal. markShown on
 * load and show feeds the BaseAd cooldown.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdapter;

import com.mobile.bizo.common.CommonDialogActivity;

import java.util.Map;

public class AdMobInterstitialAd extends BaseAd {
    protected Activity activity;
    protected String adUnitId;
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtras;
    /**
     * When autoReload is set, the constructor starts a load and every dismissal or failed show
     * starts another.
     */
    protected boolean autoReload, enabled;
    private InterstitialAd interstitialAd;
    /**
     * True from a successful load request until its load callback runs; loadAd refuses to start
     * another meanwhile.
     */
    private boolean loading;
    /**
     * Set when the ad actually covers the screen and cleared on dismissal or show failure.
     */
    private boolean showing;

    public AdMobInterstitialAd(Activity activity, String adUnitId) {
        this(activity, adUnitId, null);
    }

    public AdMobInterstitialAd(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> networkExtras) {
        this(activity, adUnitId, networkExtras, true);
    }

    public AdMobInterstitialAd(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> networkExtras, boolean autoReload) {
        this.activity = activity;
        this.networkExtras = networkExtras;
        this.autoReload = autoReload;
        this.adUnitId = adUnitId;
        if (autoReload) loadAd();
        this.showing = false;
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (networkExtras != null) {
            for (Map.Entry<Class<? extends MediationAdapter>, Bundle> adapterExtras : networkExtras.entrySet()) {
                builder.addNetworkExtrasBundle(adapterExtras.getKey(), adapterExtras.getValue());
            }
        }
        // && binds tighter than ||, so non-personalized ads are requested when there is no
        // activity, when GDPR applies and personalized ads were not accepted, or when the user is
        // not an adult.
        if (activity == null ||
                CommonDialogActivity.isGdprRequired(activity) && !CommonDialogActivity.isPersonalizedAdsAccepted(activity) ||
                !CommonDialogActivity.isAdult((activity))) {
            Bundle bundle = null;
            if (networkExtras != null) {
                // The AdMob bundle already in networkExtras is reused so its other extras go
                // along; putString changes that same Bundle object, so "npa" stays in it for later
                // requests.
                bundle = networkExtras.get(AdMobAdapter.class);
            }
            if (bundle == null) bundle = new Bundle();
            // Request non-personalized ads.
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    /**
     * Outcomes: disabled reports onAdDisabled and returns false; a loaded ad is shown and returns
     * true; with nothing loaded, a window shows its default ad and returns true, otherwise a
     * callback gets onAdFailedToLoad and false is returned.
     */
    private boolean showAdInternal(AdsWindowActivity adsWindow, final boolean exitOnDismiss, final ShowCallback callback) {
        if (adsWindow != null && callback != null) {
            throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
        }
        if (isEnabled()) {
            if (canShow()) {
                final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        showing = false;
                        interstitialAd = null;
                        if (callback != null) callback.onAdClosed(AdMobInterstitialAd.this);
                        if (exitOnDismiss) {
                            // Closing the ad ends the whole process when the caller asked for it,
                            // so no reload is started.
                            System.exit(0);
                        } else {
                            if (autoReload) loadAd();
                        }
                        // Ad state is reset before the callback runs, so a callback may call
                        // loadAd or canShow and see the ad as gone.
                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        showing = false;
                        interstitialAd = null;
                        if (callback != null) callback.onAdClosed(AdMobInterstitialAd.this);
                        if (exitOnDismiss) System.exit(0);
                        if (autoReload) loadAd();
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        showing = true;
                        if (callback != null) callback.onAdOpened(AdMobInterstitialAd.this);
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdClicked() {
                        if (callback != null) callback.onAdClicked(AdMobInterstitialAd.this);
                        super.onAdClicked();
                    }
                };
                // The callback must be attached before show so the show events reach this
                // instance.
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                boolean shown = showLoadedAd();
                if (!shown) {
                    // If the show call cannot run (no activity), a dismissal is simulated so state
                    // resets, the callback gets onAdClosed and reload or exit happen; the method
                    // still returns true.
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
                return true;
            } else if (adsWindow != null) {
                adsWindow.showDefaultAd();
                // Unlike the dismissal path, this load runs even when autoReload is off.
                loadAd();
                return true;
            } else if (callback != null) {
                callback.onAdFailedToLoad(this);
            }
        } else if (callback != null) {
            callback.onAdDisabled(this);
        }
        return false;
    }

    @Override
    public String getName() {
        return "admob";
    }

    @Override
    protected boolean isCooldownElapsed() {
        // Without auto-reload and with no load in flight, the cooldown counts as elapsed only
        // while an ad is loaded; otherwise BaseAd's time check decides.
        if (!autoReload && !loading) {
            if (!canShow()) return false;
        }
        return super.isCooldownElapsed();
    }

    @Override
    public boolean showWithListener(AdListener2 listener) {
        // Adapts the AdListener2 to a ShowCallback that forwards each event; shouldShow is
        // consulted only by showAdWhenLoaded, not by the showAdInternal path taken here.
        return showAdWithCallback(new ShowCallback() {
            @Override
            public void onAdClicked(AdDisplay ad) {
                if (listener != null) listener.onAdClicked(ad);
            }

            @Override
            public void onAdClosed(AdDisplay ad) {
                if (listener != null) listener.onAdClosed(ad);
            }

            @Override
            public void onAdFailedToLoad(AdDisplay ad) {
                if (listener != null) listener.onAdFailedToLoad(ad);
            }

            @Override
            public void onAdOpened(AdDisplay ad) {
                if (listener != null) listener.onAdOpened(ad);
            }

            @Override
            public void onAdDisabled(AdDisplay ad) {
                if (listener != null) listener.onAdDisabled(ad);
            }

            @Override
            public void onAdTimeoutReached(AdDisplay ad) {
                if (listener != null) listener.onAdTimeoutReached(ad);
            }

            @Override
            public boolean shouldShow(AdDisplay ad) {
                AdMobInterstitialAd.this.markShown();
                return super.shouldShow(ad);
            }
        });
    }

    @Override
    public boolean canShow() {
        return interstitialAd != null;
    }

    @Override
    public boolean showAd() {
        return showAdInternal(null, false, null);
    }

    @Override
    public synchronized boolean loadAd() {
        // Returns false without a request when a load is pending, an ad is already loaded, the ad
        // is disabled or there is no activity; true means a request was issued, not that an ad
        // arrived.
        if (loading) return false;
        boolean loaded = canShow();
        boolean shouldLoad = !loaded && isEnabled();
        if (!shouldLoad) return false;
        if (activity != null) {
            loading = true;
            try {
                InterstitialAd.load(activity, adUnitId, buildAdRequest(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        loading = false;
                        // Loading restarts the cooldown clock, so the cooldown is measured from
                        // load time as well as from shows.
                        markShown();
                        super.onAdLoaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        loading = false;
                        super.onAdFailedToLoad(loadAdError);
                    }

                });
            } catch (Throwable t) {
                // A throwing load call must clear the flag, or every later loadAd would return
                // false.
                loading = false;
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Synchronized with loadAd, so a show never overlaps the start of a load on this instance.
     */
    protected synchronized boolean showLoadedAd() {
        if (activity != null && canShow()) {
            interstitialAd.show(activity);
            return true;
        } else {
            return false;
        }
    }

    public boolean showAdWithCallback(final ShowCallback callback) {
        return showAdInternal(null, false, callback);
    }

    public boolean showAdOptionallyExit(final boolean exit) {
        return showAdInternal(null, exit, null);
    }

    // Waits (polling every 100 ms) for a pending load to finish, giving up after the timeout.
    public void showAdWhenLoaded(final long timeout, final ShowCallback callback) {
        if (isEnabled()) {
            final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    showing = false;
                    interstitialAd = null;
                    if (autoReload) loadAd();
                    if (callback != null) callback.onAdClosed(AdMobInterstitialAd.this);
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    showing = false;
                    interstitialAd = null;
                    if (autoReload) loadAd();
                    if (callback != null) callback.onAdClosed(AdMobInterstitialAd.this);
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    showing = true;
                    if (callback != null) callback.onAdOpened(AdMobInterstitialAd.this);
                    super.onAdShowedFullScreenContent();
                }

                @Override
                public void onAdClicked() {
                    if (callback != null) callback.onAdClicked(AdMobInterstitialAd.this);
                    super.onAdClicked();
                }
            };
            // The no-argument Handler uses the calling thread's looper, so this must be called on
            // a thread that has one.
            final Handler handler = new Handler();
            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The handler belongs to this call, so clearing it cancels only this call's
                    // polling; a timeout leaves any loaded ad in place for a later show.
                    handler.removeCallbacksAndMessages(null);
                    if (callback != null) callback.onAdTimeoutReached(AdMobInterstitialAd.this);
                }
            };
            final Runnable checkRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polls only while a load is pending; once it ends, the pending timeout is
                    // cancelled and the ad is either shown or reported as failed to load.
                    if (!loading) {
                        handler.removeCallbacksAndMessages(null);
                        if (canShow()) {
                            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                            markShown();
                            boolean show = callback != null ? callback.shouldShow(AdMobInterstitialAd.this) : true;
                            // A callback that declines counts as shown, so no dismissal is
                            // simulated and the loaded ad stays available.
                            boolean shown = show ? showLoadedAd() : true;
                            if (!shown) {
                                // Mirrors showAdInternal: a show that cannot run is treated as a
                                // dismissal, though here reload starts before onAdClosed.
                                fullScreenContentCallback.onAdDismissedFullScreenContent();
                            }
                        } else {
                            if (callback != null) callback.onAdFailedToLoad(AdMobInterstitialAd.this);
                        }
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            };
            if (canShow()) {
                // An already loaded ad shows at once and no timeout is scheduled.
                checkRunnable.run();
            } else {
                // If loadAd starts nothing (for example, no activity), loading stays false and the
                // first check reports onAdFailedToLoad right away.
                loadAd();
                handler.postDelayed(timeoutRunnable, timeout);
                checkRunnable.run();
            }
        } else {
            if (callback != null) callback.onAdDisabled(this);
        }
    }

    /**
     * shouldShow lets a caller veto the show at the last moment; showAdWhenLoaded asks it after
     * the load finishes and markShown has run.
     */
    public static abstract class ShowCallback extends AdListener2 {
        public boolean shouldShow(AdDisplay ad) {
            return true;
        }
    }

    /**
     * With no loaded ad, the window's default ad is shown instead and a load is started.
     */
    public boolean showAdInWindow(AdsWindowActivity window) {
        return showAdInternal(window, false, null);
    }
}
