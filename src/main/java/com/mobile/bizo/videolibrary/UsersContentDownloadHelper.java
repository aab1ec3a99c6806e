/*
 * Reuses ExampleVideosNotifier's content source and sync listener through super(), but runs its
 * work with UsersContentDownloadingService under its own work name and reports a null max age. It
 * needs its own CREATOR and Parcel constructor so that unparceling recreates this subclass.
 */
package com.mobile.bizo.videolibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class UsersContentDownloadHelper extends ExampleVideosNotifier implements Parcelable {
	private static final long serialVersionUID2 = 1L;

	/**
	 * Without this CREATOR, unparceling would use the parent's and build an ExampleVideosNotifier
	 * instead.
	 */
	public static final Creator<UsersContentDownloadHelper> CREATOR = new Creator<UsersContentDownloadHelper>() {
		@Override
		public UsersContentDownloadHelper createFromParcel(Parcel source) {
			return new UsersContentDownloadHelper(source);
		}

		@Override
		public UsersContentDownloadHelper[] newArray(int size) {
			return new UsersContentDownloadHelper[size];
		}
	};

	public UsersContentDownloadHelper() {
		super();
	}

	public UsersContentDownloadHelper(Parcel in) {
		super(in);
	}

	@Override
	protected Class<? extends androidx.work.ListenableWorker> getServiceClass() {
		return UsersContentDownloadingService.class;
	}

	@Override
	protected String getWorkName() {
		// Differs from the parent's work name, so this work is tracked apart from the
		// example-video work.
		return "UsersContentHelper";
	}

	@Override
	public Long getMaxAge() {
		return null;
	}
}
