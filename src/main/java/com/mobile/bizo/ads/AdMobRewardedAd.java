/*
 * Loads an AdMob rewarded ad for the held activity, shows it, and passes its events on to an
 * AdListener2. The constructor starts the first load. loadAd keeps the ad in rewardedAd, and
 * showRewardedAd displays it, then clears it and loads a fresh one once it closes or fails to
 * show. The listener field is shared: showRewardedAd sets it, and the load callbacks report to
 * whatever it holds at that moment. After reset the activity is null, so later loads and shows do
 * nothing.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.mobile.bizo.common.CommonDialogActivity;

import java.util.Map;

public class AdMobRewardedAd extends BaseAd {

    protected Activity activity;
    protected RewardedAd rewardedAd;
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtras;
    protected String adUnitId;
    protected boolean loading;

    protected AdListener2 listener;

    public AdMobRewardedAd(Activity activity, String adUnitId) {
        this(activity, adUnitId, null);
    }

    public AdMobRewardedAd(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> networkExtras) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.networkExtras = networkExtras;
        loadAd();
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Add extra params
        if (networkExtras != null) {
            for (Map.Entry<Class<? extends MediationAdapter>, Bundle> entry : networkExtras.entrySet()) {
                builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
            }
        }

        // Request non-personalized ads when consent or age requirements are not met
        if (activity == null || CommonDialogActivity.isGdprRequired(activity) && !CommonDialogActivity.isPersonalizedAdsAccepted(activity) || !CommonDialogActivity.isAdult(activity)) {
            // Reusing the caller's AdMob bundle keeps any AdMob extras already added by the loop,
            // with npa put into that same bundle.
            Bundle bundle = networkExtras != null ? networkExtras.get(AdMobAdapter.class) : null;
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return builder.build();
    }

    @Override
    public String getName() {
        return "admob";
    }

    @Override
    public boolean showWithListener(final AdListener2 listener) {
        // The listener hears onAdDisabled and nothing is loaded or shown.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onAdDisabled(this);
            }

            return false;
        }

        // Forwards every event and tolerates a null listener, which is what showAd() passes.
        return showRewardedAd(new AdListener2() {
            @Override
            public void onAdClicked(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdClicked(sender);
                }
            }

            @Override
            public void onAdClosed(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdClosed(sender);
                }
            }

            @Override
            public void onAdFailedToLoad(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdFailedToLoad(sender);
                }
            }

            @Override
            public void onAdOpened(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdOpened(sender);
                }
            }

            @Override
            public void onAdDisabled(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdDisabled(sender);
                }
            }

            @Override
            public void onAdRewardGranted(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdRewardGranted(sender);
                }
            }

            @Override
            public void onAdLoaded(AdDisplay sender) {
                if (listener != null) {
                    listener.onAdLoaded(sender);
                }
            }
        });
    }

    @Override
    public void reset() {
        // Both loadAd and showRewardedAd return false while activity is null, so after reset this
        // instance stops loading and showing.
        activity = null;
        super.reset();
    }

    @Override
    public boolean canShow() {
        // Ready depends only on a loaded ad, not on the enabled state.
        return isAdLoaded();
    }

    @Override
    public boolean showAd() {
        return showWithListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void loadIfCooldownElapsed() {
        super.loadIfCooldownElapsed();
    }

    @Override
    public synchronized boolean loadAd() {
        // Returns false when a request is already in flight, an ad is already held, ads are
        // disabled or there is no activity. Because of this, a second call while loading starts no
        // duplicate request.
        if (loading || canShow() || !isEnabled() || activity == null) return false;

        loading = true;

        try {
            // The load is asynchronous. Returning true only means the request started, and the
            // outcome arrives in this callback.
            RewardedAd.load(activity, adUnitId, buildAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;

                    // Clearing the flag lets a later loadAd start again.
                    loading = false;

                    markShown();

                    // Unlike the callback that showRewardedAd installs before showing, this one
                    // neither clears rewardedAd nor reloads.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            if (listener != null) {
                                listener.onAdClicked(AdMobRewardedAd.this);
                            }

                            super.onAdClicked();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (listener != null) {
                                listener.onAdClosed(AdMobRewardedAd.this);
                            }

                            super.onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            if (listener != null) {
                                // A failed show is reported to the listener as a close.
                                listener.onAdClosed(AdMobRewardedAd.this);
                            }

                            super.onAdFailedToShowFullScreenContent(adError);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            if (listener != null) {
                                listener.onAdOpened(AdMobRewardedAd.this);
                            }

                            super.onAdShowedFullScreenContent();
                        }
                    });

                    if (listener != null) {
                        // The listener is whatever setListener last stored. It is null for the
                        // load started by the constructor unless one was set before the result
                        // arrived.
                        listener.onAdLoaded(AdMobRewardedAd.this);
                    }

                    super.onAdLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Clearing the ad and the flag after a failure lets the next loadAd retry.
                    rewardedAd = null;

                    loading = false;

                    if (listener != null) {
                        listener.onAdFailedToLoad(AdMobRewardedAd.this);
                    }

                    super.onAdFailedToLoad(loadAdError);
                }
            });

            return true;
        } catch (Throwable t) {
            // If starting the request throws, the flag is reset so loading does not stay true for
            // good.
            loading = false;
        }

        return false;
    }

    public boolean isAdLoaded() {
        // rewardedAd is cleared after a failed load, a dismissal and a failed show, so this turns
        // false after each use.
        return rewardedAd != null;
    }

    /**
     * The context is ignored. Each lifecycle hook maps onto BaseAd behaviour.
     */
    public void onDestroy(Context context) {
        reset();
    }

    public void onPause(Context context) {
        onStop();
    }

    public void onResume(Context context) {
        loadIfCooldownElapsed();
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    /**
     * Sets the listener first so that a load started here reports onAdLoaded or onAdFailedToLoad
     * to it. When no ad is ready, this starts a load and returns false, so the caller has to call
     * again after loading.
     */
    public boolean showRewardedAd(final AdListener2 listener) {
        if (activity == null) return false;

        setListener(listener);

        if (!isAdLoaded()) {
            loadAd();
            return false;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onAdClicked(AdMobRewardedAd.this);
                }

                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The ad must be cleared before loadAd, because loadAd refuses while canShow() is
                // true.
                rewardedAd = null;

                if (listener != null) {
                    listener.onAdClosed(AdMobRewardedAd.this);
                }

                loadAd();

                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show is handled like a dismissal: the ad is dropped, the listener hears
                // a close, and a reload starts.
                rewardedAd = null;

                if (listener != null) {
                    listener.onAdClosed(AdMobRewardedAd.this);
                }

                loadAd();

                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (listener != null) {
                    listener.onAdOpened(AdMobRewardedAd.this);
                }

                super.onAdShowedFullScreenContent();
            }
        });
        // The reward comes through this separate callback, apart from the close event.
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (listener != null) {
                    listener.onAdRewardGranted(AdMobRewardedAd.this);
                }
            }
        });

        // True means show was requested, not that the ad appeared. A failed display arrives later
        // through onAdFailedToShowFullScreenContent.
        return true;
    }


}
