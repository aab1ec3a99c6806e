/*
 * A WorkManager worker that restores a ContentHelper from its input data and downloads the config
 * through the helper's ConfigManager when a download is due. The helper arrives Base64-encoded
 * under HELPER_EXTRA_KEY, as ContentHelper.buildWorkRequest writes it. If the helper can't be
 * restored, the work fails. After that point, each branch sets the future to success, either
 * directly or from the ConfigListener, and then calls scheduleDownload. It passes true only after
 * entries were persisted, so the download interval applies then and the retry interval applies
 * otherwise.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import com.mobile.bizo.common.SerializationUtils;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.ConfigManager.ConfigListener;
import com.mobile.bizo.common.Logger;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends ListenableWorker {
    public static final String HELPER_EXTRA_KEY = "contentHelper";

    public static final String DISABLE_NOTIFICATION_KEY = "disableNotification";

    protected Data inputData;

    public ContentDownloadingService(Context appContext, WorkerParameters params) {
        super(appContext, params);
        inputData = params.getInputData();
    }

    /**
     * Returns null in four cases: the extras are null; unmarshalling throws with an
     * InvalidClassException or ClassNotFoundException cause; unmarshalling throws a
     * BadParcelableException; or getConfigManager throws. Any other runtime exception from
     * unmarshalling propagates.
     */
    protected ContentHelper extractContentHelper(Data extras) {
        ContentHelper contentHelper = null;
        if(extras != null) {
            try {
                String data = extras.getString(HELPER_EXTRA_KEY);
                byte[] bytes = Base64.decode(data != null ? data : "", Base64.DEFAULT);
                contentHelper = SerializationUtils.unmarshall(bytes, getCreator());
            } catch(RuntimeException e) {
                if(e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException || e instanceof BadParcelableException) {
                    Logger.debug(getLogTag(), "extractContentHelperFromExtras exception", e);
                    contentHelper = null;
                } else
                    throw e;
            }

            // Probes the deserialized loader once here, so that startWork can call
            // getConfigManager later without a guard.
            try {
                if(contentHelper != null) {
                    contentHelper.getConfigManager((Application) getApplicationContext());
                }
            } catch(Throwable t) {
                Logger.debug(getLogTag(), "extractContentHelperFromExtras exception", t);
                contentHelper = null;
            }
        }

        return contentHelper;
    }

    /**
     * Subclasses that marshal a ContentHelper subclass override this with that subclass's creator,
     * so the matching type is rebuilt.
     */
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return ContentHelper.CREATOR;
    }

    protected String getLogTag() {
        return "ContentDownloadingService";
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        final Context context = getApplicationContext();
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        final ContentHelper helper = extractContentHelper(this.inputData);

        // Failure is returned and no next run is scheduled, because no helper exists to schedule
        // one.
        if(helper == null) {
            Logger.debug(getLogTag(), "No ContentHelper in job's extras, aborting");
            future.set(ListenableWorker.Result.failure());
            return future;
        }

        ConfigManager config = helper.getConfigManager((Application) getApplicationContext());
        // Missing input data or a missing key both leave notifications enabled.
        config.setDisableNotification(this.inputData != null ? this.inputData.getBoolean(DISABLE_NOTIFICATION_KEY, false) : false);
        final ContentHelperCallback callback = helper.getCallback();

        // When no download is due, nothing is fetched and the next run is queued after the retry
        // interval, which is 8 hours by default.
        if(helper.isDownloadDue(context)) {
            // In test mode the run counts as success but is rescheduled like a failure, after the
            // retry interval.
            if(!config.isTestMode()) {
                config.downloadConfig(new ConfigListener() {
                    @Override
                    public void onEntriesPersisted(ConfigManager configManager,
                                                   List<Map<String, String>> entries) {
                        Logger.error("test", getLogTag() + " onConfigEntriesPersisted");
                        if(callback != null)
                            callback.onEntriesPersisted(getApplicationContext(), configManager, entries);
                        // scheduleDownload(true) stores the current time and app version code,
                        // then queues the next run after the download interval, one day by
                        // default.
                        future.set(ListenableWorker.Result.success());
                        helper.scheduleDownload(context, true);
                    }

                    @Override
                    public void onDownloadingFailed(ConfigManager configManager) {
                        Logger.error("test", getLogTag() + " onConfigDownloadingFailed");
                        if(callback != null)
                            callback.onDownloadingFailed(getApplicationContext(), configManager);
                        // A failed download still reports success to WorkManager; the retry comes
                        // from the rescheduled work after the retry interval.
                        future.set(ListenableWorker.Result.success());
                        helper.scheduleDownload(context, false);
                    }

                    @Override
                    public List<Map<String, String>> onEntriesObtained(
                            ConfigManager configManager, List<Map<String, String>> entries) {
                        Logger.error("test", getLogTag() + " onConfigEntriesObtained");
                        // The callback may filter or replace the entries, and the returned list
                        // goes back to the ConfigManager; without a callback the entries pass
                        // unchanged.
                        if(callback != null)
                            return callback.onEntriesObtained(getApplicationContext(), configManager, entries);
                        else
                            return entries;
                    }
                });
            } else {
                future.set(ListenableWorker.Result.success());
                helper.scheduleDownload(context, false);
            }
        } else {
            future.set(ListenableWorker.Result.success());
            helper.scheduleDownload(context, false);
        }

        // On the download path, the future stays pending until a listener callback sets it.
        return future;
    }
}
