package com.mobile.bizo.content;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.mobile.bizo.common.SerializationUtils;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.Logger;

import java.util.concurrent.TimeUnit;

/**
 * A helper class used to manage downloading of web content through a ConfigManager provided by
 * its ContentLoader. Downloads are run by a worker scheduled with WorkManager.<br>
 * <br>
 * There are a few options available:<br>
 * - download interval - the smallest amount of time needed to pass between two successful downloads.<br>
 * - download age - no download is due if more time than <b>getMaxAge()</b> passed since the last
 * session.<br>
 * - retry interval - delay of the download scheduled after an unsuccessful one.<br>
 * - config version - a version value stored with the helper.
 */
public class ContentHelper implements Parcelable {

    // one day
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    
    // 8 hours
    public static final long RETRY_INTERVAL_MILLIS = 8 * 60 * 60 * 1000;
    
    /**
     * Also the initial configVersion value.
     */
    public static final int DEFAULT_HELPER_ID = 123421;

    public static final String PREFERENCES_PREFIX = "contentPreferences_";
    
    private static final long VERSION = 1L;

    private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";
    
    private static final String LAST_APP_VERSION_KEY = "lastSuccessAppVersionCode";
    
    /**
     * Minimum gap between successful downloads, compared against the stored last download time.
     */
    private long downloadInterval = DAY_MILLIS;
    
    private long retryInterval = RETRY_INTERVAL_MILLIS;

    private int configVersion = DEFAULT_HELPER_ID;

    /**
     * Part of the preferences file name, so helpers with different ids keep separate download
     * times, e.g. 123421 uses "contentPreferences_123421".
     */
    protected int helperId;
    
    private ContentLoader managerProvider;
    
    private ContentHelperCallback callback;

    public ContentHelper(int helperId, ContentLoader managerProvider) {
        super();

        this.helperId = helperId;
        this.managerProvider = managerProvider;
    }
    
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_PREFIX + this.helperId, Context.MODE_PRIVATE);
    }

    /**
     * Builds the work request that runs the helper's worker when a network connection is available.
     */
    protected WorkRequest.Builder<?, ?> buildWorkRequest(Context context, boolean disableNotification) {
        // The whole helper, including loader, intervals and callback, is parceled and Base64
        // encoded so the worker can rebuild it.
        Data inputData = new Data.Builder()
                .putString(ContentDownloadingService.HELPER_EXTRA_KEY, Base64.encodeToString(SerializationUtils.marshall(this), Base64.DEFAULT))
                .putBoolean(ContentDownloadingService.DISABLE_NOTIFICATION_KEY, disableNotification)
                .build();

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        return new OneTimeWorkRequest.Builder(getServiceClass())
                .setInputData(inputData)
                .addTag(getWorkName())
                .setConstraints(constraints);
    }

    protected boolean dispatchDownloadingJob(Context context, long requestDelay, boolean disableNotification) {
        WorkRequest.Builder<?, ?> builder = buildWorkRequest(context, disableNotification);
        // Delays below one second are raised to 1000 ms; e.g. 0 waits 1000 ms, an 8-hour retry
        // keeps 28,800,000 ms.
        builder.setInitialDelay(Math.max(1000, requestDelay), TimeUnit.MILLISECONDS);

        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) builder.build();

        try {
            // The same name and REPLACE are used every time, so a new dispatch replaces a pending
            // one of the same helper class.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(getWorkName(), ExistingWorkPolicy.REPLACE, workRequest);

            return true;
        } catch (IllegalStateException e) {
            Logger.debug("ContentHelper", getClass().getSimpleName() + ": dispatchDownloadingJob failed", e);
            return false;
        }
    }
    
    /**
     * @return maximum time (in milliseconds) since the last session for which downloads are still
     * due. Returns <b>5 * DAY_MILLIS</b> by default.
     */
    public Long getMaxAge() {
        // 5 days = 432,000,000 ms. Returning null turns off the session-age check in
        // isDownloadDue.
        return 5 * DAY_MILLIS; 
    }

    /**
     * @return callback used by the helper to handle the downloaded entries.
     */
    public ContentHelperCallback getCallback() {
        return callback;
    }
    
    /**
     * @return the ConfigManager provided by the helper's loader.
     */
    public ConfigManager getConfigManager(Application app) {
        return managerProvider.getConfigManager(app);
    }

    /**
     * @return the helper's worker class. Required for scheduling downloading jobs.
     */
    protected Class<? extends ListenableWorker> getServiceClass() {
        return ContentDownloadingService.class;
    }

    protected String getWorkName() {
        // Distinct per helper class, so each subclass gets its own unique work.
        return getClass().getCanonicalName();
    }

    /**
     * @return the helper's config version. Returns <b>DEFAULT_HELPER_ID</b> by default.
     */
    public int getConfigVersion() {
        return configVersion;
    }
    
    /**
     * @return the code of the app's version used in the last successful download.
     */
    protected int getLastSuccessAppVersionCode(Context context) {
        // 0 until a successful download has been stored.
        return getPreferences(context).getInt(LAST_APP_VERSION_KEY, 0);
    }

    /**
     * @return <b>true</b> if more time has passed since last successful download than a download
     * interval, unless <b>getMaxAge()</b> has been exceeded since the last session.
     */
    public boolean isDownloadDue(Context context) {
        long timeNow = System.currentTimeMillis();

        Long maxAge = getMaxAge();
        // Skipped when getMaxAge() is null, the application is not an AppLibraryApp or no session
        // is recorded yet. E.g. last session 6 days ago with the 5-day default: not due.
        if(maxAge != null) {
            Context applicationContext = context.getApplicationContext();
            if(applicationContext instanceof AppLibraryApp && ((AppLibraryApp) applicationContext).getLastSessionTime() != null) {
                if(timeNow - ((AppLibraryApp) applicationContext).getLastSessionTime() >= maxAge) {
                    return false;
                }
            }
        }
        
        // A missing time reads as 0, so a helper that never downloaded is due on its first check.
        return timeNow - getPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0) >= downloadInterval; 
    }

    protected void storeAppVersionCode(Context context) {
        getPreferences(context).edit()
                .putInt(LAST_APP_VERSION_KEY, ViewUtils.getAppVersionCode(context))
                .apply();
    }

    public void saveLastDownloadTime(Context context, long time) {
        getPreferences(context).edit()
                .putLong(LAST_DOWNLOAD_TIME_KEY, time)
                .apply();
    }

    /**
     * Schedules the next download. When <b>notify</b> is true (a successful download), the download
     * time and app version are stored and the download interval is used, otherwise the retry interval.
     */
    public void scheduleDownload(Context context, boolean notify) {
        long timeNow = System.currentTimeMillis();
        // Success waits downloadInterval (default one day), failure retryInterval (default 8
        // hours).
        long timeOffset = notify ? downloadInterval : retryInterval;
        if(notify) {
            saveLastDownloadTime(context, timeNow);
            storeAppVersionCode(context);
        }
        
        // Scheduled runs never disable the notification.
        dispatchDownloadingJob(context, timeOffset, false);
    }

    /**
     * Called by workers that download on their own when they are done; schedules the next run.
     */
    public void onDownloadFinished(Context context, boolean success) {
        scheduleDownload(context, success);
    }

    /**
     * Sets the configuration version.
     */
    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }
    
    /**
     * Sets the callback used to handle the download result.
     */
    public void setCallback(ContentHelperCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Sets the retry interval.
     */
    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }
    
    /**
     * Sets the download interval.
     */
    public void setDownloadInterval(long downloadInterval) {
        this.downloadInterval = downloadInterval;
    }

    /**
     * Dispatches the download request.
     */
    public void requestDownload(Context context) {
        requestDownloadWithFlag(context, false);
    }

    /**
     * Dispatches the download request with <b>disableNotification</b> flag.
     */
    public void requestDownloadWithFlag(Context context, boolean disableNotification) {
        // Even immediate requests wait the one-second minimum.
        enqueueDownload(context, disableNotification, 1000);
    }

    public void enqueueDownload(Context context, boolean disableNotification, long delay) {
        dispatchDownloadingJob(context, delay, disableNotification);
    }

    /**
     * Requests the download on an activity's start when one is due.
     */
    public void showPromoIfNeeded(Activity activity) {
        if (isDownloadDue(activity)) {
            requestDownload(activity);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor; the loader is written with Java
        // serialization.
        dest.writeInt(this.helperId);
        dest.writeSerializable(this.managerProvider);
        dest.writeLong(this.downloadInterval);
        dest.writeLong(this.retryInterval);
        dest.writeInt(this.configVersion);
        dest.writeParcelable(this.callback, 0);
    }

    protected ContentHelper(Parcel in) {
        // Reads fields in writeToParcel order.
        this.helperId = in.readInt();
        this.managerProvider = (ContentLoader) in.readSerializable();
        this.downloadInterval = in.readLong();
        this.retryInterval = in.readLong();
        this.configVersion = in.readInt();
        this.callback = in.readParcelable(ContentHelperCallback.class.getClassLoader());
    }

    public static final Creator<ContentHelper> CREATOR = new Creator<ContentHelper>() {
        public ContentHelper createFromParcel(Parcel source) {
            return new ContentHelper(source);
        }

        public ContentHelper[] newArray(int size) {
            return new ContentHelper[size];
        }
    };
}
