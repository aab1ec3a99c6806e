/*
 * Acts as the sync callback for ExampleVideosNotifier. It passes obtained entries through
 * unchanged. After they are persisted, it records their count, posts the downloaded notification
 * when the count grew and raises the dialog flag. It holds no state, so its Parcelable methods
 * write and read nothing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.content.ContentHelperCallback;

import java.util.List;
import java.util.Map;

public class ExampleVideosSyncListener implements ContentHelperCallback {
	public static final Parcelable.Creator<ExampleVideosSyncListener> CREATOR = new Parcelable.Creator<ExampleVideosSyncListener>() {
		@Override
		public ExampleVideosSyncListener createFromParcel(Parcel source) {
			return new ExampleVideosSyncListener(source);
		}

		@Override
		public ExampleVideosSyncListener[] newArray(int size) {
			return new ExampleVideosSyncListener[size];
		}
	};
	
	@Override
	public List<Map<String, String>> onEntriesObtained(Context context, ConfigManager config, List<Map<String, String>> entries) {
		return entries;
	}

	@Override
	public void onEntriesPersisted(Context context, ConfigManager config, List<Map<String, String>> entries) {
		// The old count is read before setDownloadedCount replaces it. For example, old 4 and new
		// 6 post the notification, while new 4 or fewer does not.
		int oldDownloadedCount = ExampleVideosNotifier.getDownloadedCount(context);
		int downloadedCount = entries.size();
		ExampleVideosNotifier.setDownloadedCount(context, downloadedCount);
		if(downloadedCount > oldDownloadedCount) {
			ExampleVideosNotifier.showDownloadedNotification(context);
		}
		// Set after every persist, whether or not the count grew.
		ExampleVideosNotifier.setDialogShown(context, true);
	}
	
	@Override
	public void onDownloadingFailed(Context context, ConfigManager config) {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * There are no fields to write, which matches the Parcel constructor reading nothing.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public ExampleVideosSyncListener() {
	}

	public ExampleVideosSyncListener(Parcel in) {
	}
}
