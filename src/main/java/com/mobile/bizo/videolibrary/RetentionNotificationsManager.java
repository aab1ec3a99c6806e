/*
 * Decides when and how to show retention reminder notifications. Scheduling goes through
 * WorkManager: scheduleDaily and scheduleSoon enqueue one unique RetentionNotificationsWorker job,
 * each call replacing any pending one. ReminderRule checks usage data kept by UsageManager and
 * today's calendar to decide whether a reminder applies. showNotification then posts it with a tap
 * action that opens the app's launcher activity.
 */
package com.mobile.bizo.videolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RetentionNotificationsManager {
    private static final String CHANNEL_ID = "DailyReminders";
    public static final long ONE_DAY_MILLIS = 24 * 3600 * 1000;

    public static boolean isEnabled(Context context) {
        return ConfigUtil.getBoolean(context, VideoLibraryApp.RETENTION_NOTIFICATIONS_ENABLED_KEY, Boolean.FALSE);
    }

    public static boolean isReminderDue(Context context) {
        // With the fixed 24 from getReminderHours, this adds 24 * 3600 * 1000 = 86,400,000 ms to
        // the stored timestamp and compares the current time against it.
        return System.currentTimeMillis() >= UsageManager.getRetentionLastUpdate(context) + getReminderHours(context) * 60f * 60f * 1000f;
    }

    protected static float getReminderHours(Context context) {
        return 24;
    }

    public static final int NOTIFICATION_ID = 30;

    /**
     * Every non-null condition must hold for the rule to apply; a null hours, weekday or monthDay
     * is not checked.
     */
    public static class ReminderRule {
        public final String name;
        protected int textRes;
        protected Float hours;
        protected Integer weekday;
        protected Integer monthDay;
        protected boolean shownOnce;

        public ReminderRule(String name, int textRes, Float hours, Integer weekday, Integer monthDay, boolean shownOnce) {
            this.name = name;
            this.textRes = textRes;
            this.hours = hours;
            this.weekday = weekday;
            this.monthDay = monthDay;
            this.shownOnce = shownOnce;
        }

        /**
         * Rules made here depend only on elapsed time and fire once: with hours 48, isApplicable
         * stays false until 172,800,000 ms have elapsed, and again once the name is in the shown
         * set.
         */
        public static ReminderRule create(String name, int textRes, float hours) {
            return new ReminderRule(name, textRes, hours, null, null, true);
        }

        public boolean isApplicable(Context context) {
            if (shownOnce && UsageManager.getRetentionIdsShown(context).contains(name)) {
                return false;
            }

            if (hours != null && UsageManager.getRetentionTimeElapsed(context) < hours * 60f * 60f * 1000f) {
                return false;
            }

            Calendar calendar = Calendar.getInstance();

            // weekday is compared with Calendar.DAY_OF_WEEK, so it uses Calendar's numbering,
            // where Sunday is 1.
            if (weekday != null && calendar.get(Calendar.DAY_OF_WEEK) != weekday) {
                return false;
            }

            if (monthDay != null && calendar.get(Calendar.DAY_OF_MONTH) != monthDay) {
                return false;
            }

            return true;
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }
    }

    public static boolean areNotificationsAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void scheduleDaily(Context context) {
        scheduleJob(context, ONE_DAY_MILLIS);
    }

    public static void scheduleSoon(Context context) {
        scheduleJob(context, 1000L);
    }

    /**
     * The delay is raised to at least one second, so scheduleSoon's 1000 ms is already the floor.
     * Enqueuing under a fixed unique name with REPLACE keeps only one pending job. Returns false
     * when WorkManager throws IllegalStateException.
     */
    protected static boolean scheduleJob(Context context, long delayMillis) {
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().build();
        androidx.work.OneTimeWorkRequest work = new androidx.work.OneTimeWorkRequest.Builder(RetentionNotificationsWorker.class)
                .setConstraints(constraints)
                .addTag("RetentionNotificationsWorker")
                .setInitialDelay(Math.max(1000L, delayMillis), TimeUnit.MILLISECONDS)
                .build();
        try {
            androidx.work.WorkManager.getInstance(context).enqueueUniqueWork("RetentionNotificationsWorker", androidx.work.ExistingWorkPolicy.REPLACE, work);
            return true;
        } catch (IllegalStateException e) {
            Logger.debug("RetentionNotificationsManager", "dispatchJob failed", e);
        }
        return false;
    }

    public static void showNotification(Context context, ReminderRule rule) {
        // use launch activity intent
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code and notification id both use NOTIFICATION_ID, so each new reminder updates
        // the same pending intent and replaces the previous notification rather than stacking.
        PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | ViewUtils.getPendingIntentFlags(true));

        int sdkVersion = Build.VERSION.SDK_INT;

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_silhouette_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(rule.getText(context))
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);



        notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating it on every call does not
        // duplicate an existing channel with the same id.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.retention_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notifBuilder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
    }
}
