/*
 * Keeps a rolling debug log: each log or e call writes to logcat, then appends a timestamped line
 * to a stored text that is trimmed to the newest maxLines lines. Subclasses change where that text
 * lives by overriding load and save.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the last maxLines log lines in SharedPreferences, which are attached to crash reports.
 */
public class DebugLogger {
	private static final String TAG = "DebugLogger";
	private static final String KEY_LOG = "log";

	protected final Context context;
	protected final String prefsName;
	protected final int maxLines;

	public DebugLogger(Context context, String prefsName, int maxLines) {
		this.context = context;
		this.prefsName = prefsName;
		this.maxLines = maxLines;
	}

	public void log(String message) {
		Log.d(TAG, message);
		append(message);
	}

	public void e(String message) {
		Log.e(TAG, message);
		append(message);
	}

	/**
	 * Synchronized so two threads cannot load the same old text and drop each other's line.
	 * Example: with maxLines 3 and stored "a\nb\nc\n", appending "d" gives four lines, and b, c
	 * and the new line are kept. A message with its own newlines counts as several lines.
	 */
	protected synchronized void append(String message) {
		String[] lines = (load() + System.currentTimeMillis() + " " + message + "\n").split("\n");
		StringBuilder text = new StringBuilder();
		for (int i = Math.max(0, lines.length - maxLines); i < lines.length; i++) {
			text.append(lines[i]).append('\n');
		}
		save(text.toString());
	}

	protected String load() {
		return getPrefs().getString(KEY_LOG, "");
	}

	protected void save(String text) {
		getPrefs().edit().putString(KEY_LOG, text).apply();
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
