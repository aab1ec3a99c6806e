package com.mobile.bizo.common;

import android.os.FileObserver;

/**
 * Watches one file and hands its events to the callbacks.
 */
public class FileWatcher extends FileObserver {
	/** Changes, moves and deletion of the file. */
	public static final int EVENTS = MODIFY | ATTRIB | CLOSE_WRITE | MOVE_SELF | DELETE_SELF;

	public interface Callback {
		void onEvent(int event, String path);
	}

	/**
	 * Writes each event to the debug log under the given name.
	 */
	public static class LoggingCallback implements Callback {
		protected final DebugLogger logger;
		protected final String name;

		public LoggingCallback(DebugLogger logger, String name) {
			this.logger = logger;
			this.name = name;
		}

		@Override
		public void onEvent(int event, String path) {
			logger.log("FileWatcher " + name + " event=0x" + Integer.toHexString(event) + " path=" + path);
		}
	}

	protected final Callback[] callbacks;

	public FileWatcher(String path, int events, Callback... callbacks) {
		super(path, events);
		this.callbacks = callbacks;
	}

	@Override
	public void onEvent(int event, String path) {
		for (Callback callback : callbacks) {
			callback.onEvent(event, path);
		}
	}
}
