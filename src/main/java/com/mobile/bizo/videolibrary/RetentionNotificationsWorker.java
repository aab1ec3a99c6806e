/*
 * Runs one check for retention reminders and then schedules the next daily run. It stops early
 * when reminders are disabled, no rules are configured or notifications are blocked. Otherwise it
 * adds the time elapsed since the last run to a running total. If enough hours have passed since
 * the last reminder, it shows the first applicable rule and records it. Every path ends by calling
 * scheduleDaily and reporting success.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class RetentionNotificationsWorker extends ListenableWorker {
  protected androidx.work.Data inputData;

  public RetentionNotificationsWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
    inputData = parameters.getInputData();
  }

  @SuppressLint("RestrictedApi")
  @Override
  public ListenableFuture<ListenableWorker.Result> startWork() {
    final Context context = getApplicationContext();

    // The work happens synchronously inside startWork, so the future is already completed by the
    // time it is returned.
    final SettableFuture<ListenableWorker.Result> result = SettableFuture.create();

    List<RetentionNotificationsManager.ReminderRule> rules = ((VideoLibraryApp) getApplicationContext()).getRetentionRules();
    if(!RetentionNotificationsManager.isEnabled(context) || rules == null || !RetentionNotificationsManager.areNotificationsAllowed(context)) {
      // Rescheduling on the early exit as well keeps the daily chain alive, so that turning
      // reminders on later takes effect.
      RetentionNotificationsManager.scheduleDaily(context);
      result.set(ListenableWorker.Result.success());
      return result;
    }

    long timestamp = UsageManager.getRetentionLastUpdate(context);
    // A zero timestamp means no previous run is recorded, so nothing is added; Math.max drops
    // negative gaps caused by the clock moving backwards.
    if(timestamp > 0) {
      UsageManager.addRetentionTimeElapsed(context, Math.max(0, System.currentTimeMillis() - timestamp));
    }
    // Converts the reminder interval from hours to milliseconds, e.g. 24 hours gives 86,400,000
    // ms.
    float minDelay = RetentionNotificationsManager.getReminderHours(context) * 60f * 60f * 1000f;
    if(System.currentTimeMillis() - UsageManager.getRetentionLastShow(context) >= minDelay) {
      // Rules are tried in list order and at most one notification is shown per run, the first
      // whose isApplicable is true.
      for(RetentionNotificationsManager.ReminderRule rule : rules) {
        if(rule.isApplicable(context)) {
          RetentionNotificationsManager.showNotification(context, rule);
          UsageManager.addRetentionIdShown(context, rule.name);
          UsageManager.setRetentionLastShow(context, System.currentTimeMillis());
          break;
        }
      }
    }
    // This is stored whether or not a notification was shown, so the next run measures elapsed
    // time from now.
    UsageManager.setRetentionLastUpdate(context, System.currentTimeMillis());

    RetentionNotificationsManager.scheduleDaily(context);
    result.set(ListenableWorker.Result.success());
    return result;

  }
}
