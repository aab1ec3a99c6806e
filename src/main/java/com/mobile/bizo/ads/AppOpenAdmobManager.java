/*
 * Loads and shows AdMob app-open ads when the app comes to the foreground. The constructor
 * registers for activity callbacks, which track the activity to show in, and for process lifecycle
 * events, whose ON_START triggers a show attempt. A show happens only when the device matches the
 * tablet flag, enough hours have passed since the last show saved in preferences, an optional
 * condition agrees and a loaded ad is fresh. A failed attempt starts loading instead, and after an
 * ad is dismissed or fails to show the next one is loaded.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;

import java.util.Date;

public class AppOpenAdmobManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Extra gate consulted before each show; returning false blocks the ad.
     */
    public static interface ShowCondition {
        boolean canShow();
    }

    protected static final String TAG = "AppOpenAdmobManager";

    /**
     * A loaded ad older than 4 hours is treated as not loaded, and by default two shows must be at
     * least 4 hours apart.
     */
    protected static final int MAX_AD_AGE_HOURS = 4;
    protected static final float MIN_HOURS_BETWEEN_SHOWS = 4;

    private static final String PREFS_NAME = "appOpenAdmob_preferences";

    private static final String LAST_SHOW_KEY = "lastShow";

    protected String adUnitId;
    protected boolean isTabletAd;
    protected ShowCondition condition;
    /**
     * The activity the ad is shown in; set on start and resume and cleared when any activity is
     * destroyed.
     */
    protected Activity currentActivity;

    protected AppOpenAd.AppOpenAdLoadCallback loadCallback;

    /**
     * The app open ad.
     */
    protected AppOpenAd loadedAd = null;

    /**
     * Wall-clock time of the last successful load, used for the ad age check.
     */
    protected long loadedAtMillis = 0;

    protected AppLibraryApp application = null;
    /**
     * Static, so an ad showing from one manager makes every instance reload instead of showing.
     */
    protected static boolean isShowing = false;

    public AppOpenAdmobManager(AppLibraryApp application, String adUnitId, boolean isTabletAd) {
        this.application = application;
        this.adUnitId = adUnitId;
        this.isTabletAd = isTabletAd;

        // Both registrations are made on the application and the process, so they last as long as
        // the process.
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private int getOrientation() {
        // Tablet ads are requested in landscape, phone ads in portrait.
        return isTabletAd ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
    }

    private AdRequest buildRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isLoadedWithin(long hours) {
        // Check if ad was loaded less than the given number of hours ago.
        long dateDifference = (new Date()).getTime() - this.loadedAtMillis;
        long numMilliSecondsPerHour = 3600000;

        // An ad loaded 5 hours ago with hours = 4 gives 18,000,000 ms, not below 14,400,000, so
        // the result is false.
        return dateDifference < (numMilliSecondsPerHour * hours);
    }

    /**
     * Request an ad.
     */
    public void load() {

        // Do not load ad if there is an unused ad.
        if (isLoaded()) {
            return;
        }

        // A fresh unused ad blocks a new request; a stale one is replaced by the load result.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            /**
             * Called when an app open ad has loaded.
             *
             * @param ad the loaded app open ad.
             */
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                AppOpenAdmobManager.this.loadedAd = ad;
                // The load time is recorded with the ad so isLoaded() can drop it after
                // MAX_AD_AGE_HOURS.
                AppOpenAdmobManager.this.loadedAtMillis = (new Date()).getTime();
            }

            /**
             * Called when an app open ad has failed to load.
             *
             * @param loadAdError the error.
             */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Failures are only logged; the next blocked show attempt requests again.
                Logger.error(TAG, "Ad failed to load: " + loadAdError.toString());
            }
        };

        AdRequest request = buildRequest();
        AppOpenAd.load(
                application,
                adUnitId,
                request,
                getOrientation(),
                loadCallback);
    }

    protected float getHoursSinceLastShow() {
        long lastShow = getPrefs().getLong(LAST_SHOW_KEY, 0);
        // With no saved time the stored value is 0, giving a very large number of hours so the
        // first show is allowed. A show 2 hours ago gives 7,200,000 ms / 1000 / 3600 = 2.0.
        return (System.currentTimeMillis() - lastShow) / 1000f / 3600f;
    }

    protected SharedPreferences getPrefs() {
        return application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isLoaded() {
        // Requires both a held ad and a load time within MAX_AD_AGE_HOURS.
        return loadedAd != null && isLoadedWithin(MAX_AD_AGE_HOURS);
    }

    public void setCondition(ShowCondition condition) {
        this.condition = condition;
    }

    protected void saveLastShowTime() {
        // Called when the ad is actually displayed, so attempts that fail to show do not start the
        // waiting period.
        getPrefs().edit().putLong(LAST_SHOW_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * Show the ad if one isn't already showing.
     */
    public boolean show(final FullScreenContentCallback callback) {
        // Uses the default 4-hour spacing between shows.
        return showIfAllowed(callback, MIN_HOURS_BETWEEN_SHOWS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }

    /**
     * Shows an ad when the application starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // ON_START from the process lifecycle fires when the app as a whole comes to the
        // foreground.
        show(null);
    }

    public boolean showIfAllowed(final FullScreenContentCallback callback, float minHoursBetweenShows) {

        // Each manager serves only devices whose tablet status matches its own flag, so a phone
        // manager does nothing on tablets.
        if(ViewUtils.isTablet(application) != isTabletAd) {
            return false;
        }

        if(getHoursSinceLastShow() < minHoursBetweenShows) {
            return false;
        }

        if(condition != null && !condition.canShow()) {
            return false;
        }

        // If an ad is showing or no ad is available yet, load the ad.
        if (isShowing || !isLoaded()) {
            // A blocked show still starts loading, so an ad is likely ready for the next
            // foreground event.
            load();
            return false;
        }

        // Wraps the caller's callback so the manager's own state is updated before the caller is
        // notified.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isLoaded() returns false.
                        AppOpenAdmobManager.this.loadedAd = null;
                        // Clearing the ad and the showing flag and then loading readies the next
                        // ad.
                        isShowing = false;

                        load();

                        if (callback != null) {
                            callback.onAdDismissedFullScreenContent();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failed show drops the ad and reloads, but leaves isShowing and the
                        // last-show time unchanged.
                        AppOpenAdmobManager.this.loadedAd = null;
                        load();

                        if (callback != null) {
                            callback.onAdFailedToShowFullScreenContent(adError);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowing = true;
                        // Saving the time here starts the minimum gap measured by
                        // getHoursSinceLastShow.
                        saveLastShowTime();
                        if (callback != null) {
                            callback.onAdShowedFullScreenContent();
                        }
                    }
                };

        loadedAd.setFullScreenContentCallback(fullScreenContentCallback);
        // Shown in the activity last started or resumed.
        loadedAd.show(currentActivity);
        return true;
    }

}
