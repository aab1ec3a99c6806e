package com.mobile.bizo.common;

import android.content.Context;

public class Util {

	/** Whether the FirebaseRemoteConfig class can be loaded. */
	public static boolean isFirebaseAvailable(Context context) {
		try {
			Class.forName("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
