/*
 * Shows a full-screen dialog that alternates between a preloaded ad and a promotion for
 * featureName, and stores the time and kind of the last showing in shared preferences. An AdSlot
 * starts loading its AdView when it is constructed; showFor later takes the loaded view, moves it
 * into the dialog, and records which content was shown. Views exist only after onCreate, which the
 * first show() triggers, so showFor has to call show() before it touches any container.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.widget.TextFitTextView;

/**
 * Full-screen dialog that shows either a loaded ad or a promotion text,
 * throttled so it appears at most once per minIntervalMs unless forced.
 */
public class FloatingAdDialog extends Dialog {
    public static final String PREFS_NAME = "UsagePreferences";
    protected static final String KEY_LAST_SHOW_TIME = "lastShowTime";
    protected static final String KEY_LAST_SHOW_TYPE = "lastShowType";
    protected static final String TYPE_AD = "Ad";
    protected static final String TYPE_PRO = "Pro";
    protected AdSlot adLoader;
    protected String featureName;
    protected long minIntervalMs;
    protected ViewGroup adContainer;
    protected ViewGroup proContainer;
    protected TextFitTextView proText;
    protected View confirmButton;
    protected View dismissButton;
    protected OnConfirmListener confirmListener;

    public FloatingAdDialog(Context context, AdSlot adLoader, String featureName, long minIntervalMs) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.adLoader = adLoader;
        this.featureName = featureName;
        this.minIntervalMs = minIntervalMs;
    }

    public OnConfirmListener getConfirmListener() {
        return confirmListener;
    }

    /**
     * With nothing stored yet the last type reads as the promotion, so the first unforced call
     * with a loaded ad shows the ad.
     */
    protected String getLastShowType() {
        return getPrefs().getString(KEY_LAST_SHOW_TYPE, TYPE_PRO);
    }

    protected SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing timestamp reads as 0, so the first check passes. Example: minIntervalMs 60000,
     * last 1000000, now 1050000 gives 50000 < 60000, so false.
     */
    protected boolean isIntervalElapsed() {
        long last = getPrefs().getLong(KEY_LAST_SHOW_TIME, 0L);
        return System.currentTimeMillis() - last >= minIntervalMs;
    }

    protected boolean wasLastShownAd() {
        return TYPE_AD.equals(getLastShowType());
    }

    protected boolean wasLastShownPro() {
        return TYPE_PRO.equals(getLastShowType());
    }

    public void setConfirmListener(OnConfirmListener l) {
        confirmListener = l;
    }

    protected void recordShowTime() {
        getPrefs().edit().putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis()).apply();
    }

    protected void saveShowType(String type) {
        getPrefs().edit().putString(KEY_LAST_SHOW_TYPE, type).apply();
    }

    /**
     * Shows the dialog if force is set or at least minIntervalMs has passed since it was
     * last shown. Without force an ad is shown when the promotion was shown last; with
     * force, when an ad was shown last. Returns true if the dialog was actually shown.
     */
    public boolean showFor(boolean force) {
        if (!force && !isIntervalElapsed()) return false;

        // Taking the ad detaches it from any earlier parent even when the promotion ends up being
        // shown.
        AdView taken = (adLoader != null) ? adLoader.takeAdView() : null;
        boolean showAd = taken != null && (force ? wasLastShownAd() : wasLastShownPro());
        // Without an ad the promotion is the only content, and its text is built from featureName,
        // so an empty name means nothing is shown.
        if (!showAd && TextUtils.isEmpty(featureName)) return false;

        // show() runs onCreate on first use, which assigns adContainer and proContainer; before
        // that they are null.
        show();
        if (showAd) {
            // Clicking the ad closes the dialog, through AdSlot's onAdClicked callback.
            adLoader.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            adContainer.addView(taken);
        }
        adContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
        proContainer.setVisibility(showAd ? View.GONE : View.VISIBLE);
        // The type and time are saved only after a real showing, so calls that return false do not
        // reset the interval.
        saveShowType(showAd ? TYPE_AD : TYPE_PRO);
        recordShowTime();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.floating_ad_dialog);

        adContainer = (ViewGroup) findViewById(R.id.floating_ad_ad_container);
        proContainer = (ViewGroup) findViewById(R.id.floating_ad_pro_container);

        proText = (TextFitTextView) findViewById(R.id.floating_ad_pro_text);
        // The feature name fills the format argument of the promotion string, and the text is set
        // once here when the dialog is created.
        proText.setText(getContext().getString(R.string.floating_ad_pro_text, featureName));

        confirmButton = findViewById(R.id.floating_ad_pro_confirm);
        // The listener is notified before the dialog is dismissed, so it receives a dialog that is
        // still showing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm(FloatingAdDialog.this);
                }
                dismiss();
            }
        });

        dismissButton = findViewById(R.id.floating_ad_dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnConfirmListener {
        void onConfirm(FloatingAdDialog source);
    }

    /**
     * Owns one AdView whose loading starts in the constructor. adLoaded follows the most recent
     * load callback, and that flag is what takeAdView checks.
     */
    public static class AdSlot {
        protected AdView adView;
        protected boolean adLoaded;
        protected View.OnClickListener clickListener;

        public AdSlot(Context context, String adUnit) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnit);
            AdRequest.Builder builder = new AdRequest.Builder();
            // When GDPR consent is required but personalized ads were not accepted, the AdMob
            // "npa" extra asks for non-personalized ads.
            if (CommonDialogActivity.isGdprRequired(context) && !CommonDialogActivity.isPersonalizedAdsAccepted(context)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (clickListener != null) {
                        clickListener.onClick(adView);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    // A failed load clears the flag, so takeAdView returns null and showFor falls
                    // back to the promotion.
                    adLoaded = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                }
            });
            // If loadAd throws, adView becomes null, which is why pauseAd and resumeAd check for
            // null.
            try {
                adView.loadAd(builder.build());
            } catch (Exception e) {
                adView = null;
            }
        }

        /**
         * Returns null until a load has succeeded.
         */
        public AdView takeAdView() {
            if (!adLoaded) return null;
            // A view can have only one parent, so it is removed from its previous container before
            // showFor adds it to adContainer.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            return adView;
        }

        public void pauseAd() {
            if (adView != null) {
                adView.pause();
            }
        }

        public void resumeAd() {
            if (adView != null) {
                adView.resume();
            }
        }

        public void setClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }
    }
}
