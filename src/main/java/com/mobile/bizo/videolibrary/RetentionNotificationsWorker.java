package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class RetentionNotificationsWorker extends ListenableWorker {
  protected androidx.work.d_2 inputData;

  public RetentionNotificationsWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
    inputData = parameters.d();
  }

  @SuppressLint("RestrictedApi")
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    final Context context = getApplicationContext();

    // All work is done synchronously, so the future is already set when it is returned.
    final SettableFuture<ListenableWorker.Result> result = SettableFuture.create();

    List<RetentionNotificationsManager.ReminderRule> rules = ((VideoLibraryApp) getApplicationContext()).getRetentionRules();
    // Even when reminders are off, there are no rules or notifications are blocked, the next run
    // is still scheduled so a later change takes effect.
    if(!RetentionNotificationsManager.isEnabled(context) || rules == null || !RetentionNotificationsManager.areNotificationsAllowed(context)) {
      RetentionNotificationsManager.scheduleWorker(context);
      result.set(ListenableWorker.Result.c());
      return result;
    }

    long timestamp = UsageManager.getLastOpenTime(context);
    if(timestamp > 0) {
      // Clamped to zero so a clock set backwards never stores a negative interval.
      UsageManager.setTimeSinceLastOpen(context, Math.max(0, System.currentTimeMillis() - timestamp));
    }
    // Hours to milliseconds, e.g. 24 h gives 86,400,000 ms.
    float minDelay = RetentionNotificationsManager.getMinDelayHours(context) * 60f * 60f * 1000f;
    if(System.currentTimeMillis() - UsageManager.getLastRetentionNotificationTime(context) >= minDelay) {
      // Rules are tried in list order and at most one notification is shown per run, the first
      // whose shouldShow is true.
      for(RetentionNotificationsManager.ReminderRule rule : rules) {
        if(rule.shouldShow(context)) {
          RetentionNotificationsManager.showNotification(context, rule);
          UsageManager.markReminderShown(context, rule.id);
          UsageManager.setLastRetentionNotificationTime(context, System.currentTimeMillis());
          break;
        }
      }
    }
    // Recorded on every enabled run, whether or not a notification was shown.
    UsageManager.setLastRetentionCheckTime(context, System.currentTimeMillis());

    RetentionNotificationsManager.scheduleWorker(context);
    result.set(ListenableWorker.Result.c());
    return result;

  }
}
