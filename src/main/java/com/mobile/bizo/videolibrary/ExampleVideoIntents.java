/*
 * Reads an example video id from an intent's extras and checks whether a push message carries one.
 * If it does, a notification is shown for it unless the application reports its frame chooser as
 * visible. Both methods look up the same key.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationHelper;

public class ExampleVideoIntents {
	public static final String exampleVideoIdExtra = "example_yt_video_id";

	public static String getExampleVideoIdFromIntent(Context context, Intent intent) {
		if(intent != null && intent.getExtras() != null) {
			return intent.getStringExtra(exampleVideoIdExtra);
		}
		return null;
	}

	/**
	 * Returns true whenever the data holds a non-empty id and the application cast succeeds, even
	 * if the notification was suppressed. Returns false for a null message or data, a missing or
	 * empty id, or a thrown exception.
	 */
	public static boolean handleExampleVideoMessage(Context context, RemoteMessage message) {
		if(message != null && message.getData() != null && !TextUtils.isEmpty(message.getData().get(exampleVideoIdExtra))) {
			try {
				if (!((VideoLibraryApp)context.getApplicationContext()).isFrameChooserVisible()) {
					NotificationHelper.showMessage(context, 1000, message);
				}
				return true;
			} catch (Exception e) {
				// the Application may not be a VideoLibraryApp, or the call may throw
			}
		}
		return false;
	}
}
