/*
 * Static helpers that walk a list of ads in order, skipping null entries, to find or show the
 * first usable one, plus a main-thread retry loop that keeps trying until an ad shows or the
 * timeout runs out.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicLong;

public class AdHelper {
    /**
     * Returns null when the array is null, empty or holds no ad whose canShow is true.
     */
    public static AdDisplay firstReadyAd(AdDisplay... ads) {
        if (ads != null) {
            for (AdDisplay ad : ads) {
                if (ad != null) {
                    if (ad.canShow()) return ad;
                }
            }
        }
        return null;
    }

    /**
     * Every ad before the first that accepts gets a show attempt with the same listener, so
     * earlier refusals may already have sent it callbacks such as onAdFailedToLoad.
     */
    public static boolean anyAdAccepts(AdListener2 listener, AdDisplay... ads) {
        if (ads != null) {
            boolean show;
            for (AdDisplay ad : ads) {
                show = ad != null ? ad.showWithListener(listener) : false;
                if (show) return true;
            }
        }
        return false;
    }

    public static boolean anyAdAvailable(AdDisplay... ads) {
        if (ads != null) {
            boolean shown;
            for (AdDisplay ad : ads) {
                shown = ad != null ? ad.showAd() : false;
                if (shown) return true;
            }
        }
        return false;
    }

    // Polls every 100 ms until one of the ads shows, reporting a timeout once the time is used up.
    public static void showWhenReady(Context context, AdListener2 listener, long timeout, AdDisplay... ads) {
        // Attempts always run on the main looper, whichever thread calls this.
        final Handler handler = new Handler(context.getMainLooper());
        // The extra 100 ms covers the subtraction after the first attempt: with timeout 250 the
        // counter goes from 350 to 250, 150, 50 and -50, giving attempts at about 0, 100, 200 and
        // 300 ms before onAdTimeoutReached; timeout 0 allows one attempt.
        final AtomicLong timeLeft = new AtomicLong(timeout + 100);
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdDisplay firstReadyAd = AdHelper.firstReadyAd(ads);
                boolean shown = firstReadyAd != null ? firstReadyAd.showWithListener(listener) : false;
                if (!shown) {
                    if (timeLeft.addAndGet(-100) > 0) {
                        handler.postDelayed(this, 100);
                    } else {
                        if (listener != null) listener.onAdTimeoutReached(null);
                    }
                }
            }
        });
    }
}
