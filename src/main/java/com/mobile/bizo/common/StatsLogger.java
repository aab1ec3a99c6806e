package com.mobile.bizo.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects named values of a task; an exception report logs them with it. Keys get the prefix.
 */
public class StatsLogger {
	private static final String TAG = "StatsLogger";

	protected final String prefix;
	protected final Map<String, String> values = new LinkedHashMap<>();
	protected int timeoutMs;
	protected int sampleMs;

	public StatsLogger(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Stored only; nothing here depends on them.
	 */
	public void setLimits(int timeoutMs, int sampleMs) {
		this.timeoutMs = timeoutMs;
		this.sampleMs = sampleMs;
	}

	public synchronized void putString(String key, String value) {
		values.put(prefix + key, value);
	}

	public void putValue(String key, Object value) {
		putString(key, String.valueOf(value));
	}

	public synchronized void reportException(Throwable t) {
		Logger.error(TAG, values.toString(), t);
	}
}
