// Stand-in for Firebase Analytics: com.google.firebase.analytics.FirebaseAnalytics. Events are kept in
// memory (loggedEvents, read by tests).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();
	public final List<Pair<String, Bundle>> loggedEvents = Collections.synchronizedList(new ArrayList<>());

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		loggedEvents.add(new Pair<>(name, params));
	}
}
