/*
 * A WorkManager worker that reuses the inherited content download logic and only supplies
 * ExtraTrailersContent.CREATOR, so downloaded content is rebuilt as ExtraTrailersContent objects.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class ExtraTrailersDownloadingService extends ContentDownloadingService {

	public ExtraTrailersDownloadingService(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return ExtraTrailersContent.CREATOR;
	}
}
