// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.FirebaseMessaging.
// getToken gives a fixed token through a completed Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forResult("stand-in-fcm-token");
	}
}
