/*
 * Runs a watchdog on the main looper. While checks keep running, it moves forward each second a
 * wake-up alarm that would start EditorCleanService with the editor's process id, so the alarm
 * fires only once no check has run for about 3.5 seconds. start begins the loop, and cancel ends
 * both the loop and any pending alarm.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mobile.bizo.common.ViewUtils;

public class EditorCleanAlarmHandler extends Handler {
	private static final int WHAT_CHECK = 0;

	private static final long CHECK_INTERVAL_MS = 1000;
	private static final long TIMEOUT_MS = 3500;

	protected Context context;
	protected int editorPid;

	public EditorCleanAlarmHandler(Context context, int editorPid) {
		super(Looper.getMainLooper());
		this.context = context;
		this.editorPid = editorPid;
	}

	/**
	 * The fixed request code and intent make every call yield a matching PendingIntent, which lets
	 * each new alarm replace the previous one and lets cancel find it.
	 */
	protected PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, EditorCleanService.class);
		intent.putExtra(EditorCleanService.EXTRA_EDITOR_PID, editorPid);
		return PendingIntent.getService(context, 78523, intent, PendingIntent.FLAG_UPDATE_CURRENT | ViewUtils.getPendingIntentFlags(false));
	}

	public void start() {
		// Cancelling first keeps a repeated start from running two check loops at once.
		cancel();
		sendEmptyMessage(WHAT_CHECK);
	}

	public void cancel() {
		removeMessages(WHAT_CHECK);
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(createPendingIntent(context));
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == WHAT_CHECK) {
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIMEOUT_MS, createPendingIntent(context));
			sendEmptyMessageDelayed(WHAT_CHECK, CHECK_INTERVAL_MS);
		}
	}

}
