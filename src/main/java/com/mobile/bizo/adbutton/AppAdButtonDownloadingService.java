/*
 * Runs the shared content download flow as a WorkManager worker, adding only the creator that
 * rebuilds AppAdButtonContent from a parcel.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Worker of AppAdButtonContent: the shared content download flow, rebuilding AppAdButtonContent.
 */
public class AppAdButtonDownloadingService extends ContentDownloadingService {

    public AppAdButtonDownloadingService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        // Tells the parent flow which content type to restore.
        return AppAdButtonContent.CREATOR;
    }
}
