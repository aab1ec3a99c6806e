/*
 * Builds a yes/no confirmation dialog whose yes button finishes the owning activity, optionally
 * carrying a medium-rectangle AdMob banner under the message. The constructor creates the ad view,
 * starts its load and builds the dialog once; show only reveals it. The owner is expected to
 * forward pause, resume and destroy from its own lifecycle to the ad view. Because destroy also
 * drops the activity, show does nothing afterwards.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ViewUtils;

public class EffectMenuDialog {
    protected AlertDialog dialog;
    protected Activity activity;

    protected AdView adView;
    protected ViewGroup adContainer;
    protected boolean adLoaded;

    public EffectMenuDialog(Activity activity, String adId) {
        this.activity = activity;
        initAd(adId);
    }

    protected void initAd(String adUnitId) {
        adContainer = null;
        // An empty or null ad unit id leaves adContainer and adView null, so the dialog is built
        // with no custom view and the lifecycle methods skip the ad.
        if (!TextUtils.isEmpty(adUnitId)) {
            adContainer = (ViewGroup) LayoutInflater.from(activity).inflate(
                    R.layout.go_to_menu_dialog, null, false);
            // Margin is 0.5% of the longer screen side, truncated: on a 1920x1080 screen 1920 *
            // 0.005 = 9.6 gives 9 pixels above and below the banner.
            int margin =  (int) (Math.max(activity.getResources().getDisplayMetrics().heightPixels, activity
                    .getResources().getDisplayMetrics().widthPixels) * 0.005f);

            adView = new AdView(activity);

            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adContainer.addView(adView);
            // The cast relies on the inflated root being a LinearLayout, whose addView gives the
            // banner LinearLayout params.
            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) adView.getLayoutParams();
            if (lp != null) {
                lp.bottomMargin = margin;
                lp.topMargin = margin;
                adView.setLayoutParams(lp);
            }

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Requests non-personalized ads by passing npa=1 to the AdMob adapter when GDPR
            // consent applies and personalized ads were not accepted.
            if (CommonDialogActivity.isGdprRequired(activity) && !CommonDialogActivity.isPersonalizedAdsAccepted(activity)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            final AdRequest adRequest = adRequestBuilder.build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adLoaded = false;
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                    adView.setVisibility(View.VISIBLE);
                }
            });

            // The banner stays hidden until onAdLoaded fires, so a failed or slow load leaves no
            // empty box in the dialog.
            adView.setVisibility(View.GONE);
            try {
                adView.loadAd(adRequest);
            } catch (Exception e) {
                // If loadAd throws, adView is dropped so pause, resume and destroy skip it; the
                // view itself stays hidden in the container.
                adLoaded = false;
                adView = null;
            }
        }

        dialog = new AlertDialog.Builder(activity).setTitle(R.string.effect_menu_dialog_title)
                .setMessage(activity.getString(R.string.effect_menu_dialog_message))
                .setPositiveButton(R.string.effect_menu_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                }).setNegativeButton(R.string.effect_menu_dialog_no, null)
                .setView(adContainer)
                .create();
    }

    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void destroy() {
        dismiss();
        if (adView != null) {
            adView.destroy();
        }
        adContainer = null;
        activity = null;
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * enableAdsSkip only toggles the ad container's visibility; the dialog is shown if not already
     * showing, and not at all after destroy nulled the activity.
     */
    public void show(boolean enableAdsSkip) {
        if (adContainer != null) {
            adContainer.setVisibility(enableAdsSkip ? View.VISIBLE : View.GONE);
        }

        if (!isShowing() && activity != null) {
            dialog.show();
            ViewUtils.applyDialogStyle(dialog);
        }
    }
}
