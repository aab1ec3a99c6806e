package com.mobile.bizo.common;

import org.acra.ACRA;

/**
 * A StatsLogger whose values go into the crash reports' custom data and whose exceptions are sent
 * as silent reports (no-ops while ACRA is not initialised).
 */
public class CustomDataLogger extends StatsLogger {

	public CustomDataLogger(String prefix) {
		super(prefix);
	}

	@Override
	public synchronized void putString(String key, String value) {
		super.putString(key, value);
		ACRA.getErrorReporter().putCustomData(prefix + key, value);
	}

	@Override
	public synchronized void reportException(Throwable t) {
		super.reportException(t);
		ACRA.getErrorReporter().handleSilentException(t);
	}
}
