// Stand-in for Firebase Crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics. Keys and
// exceptions are kept in memory (read by tests).
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
	public final Map<String, String> customKeys = new ConcurrentHashMap<>();
	public final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCustomKey(String key, String value) {
		customKeys.put(key, value);
	}

	public void recordException(Throwable throwable) {
		recordedExceptions.add(throwable);
	}
}
