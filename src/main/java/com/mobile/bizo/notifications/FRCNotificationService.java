/*
 * A periodic WorkManager worker that fetches and activates Firebase Remote Config, reads the JSON
 * string stored under the label in its input data, and shows one notification when that JSON's id
 * is greater than the id last saved in private shared preferences. schedule merges the label into
 * the input data and enqueues the unique periodic request with a network constraint. startWork
 * hands back a settable future that the Remote Config completion callback resolves. Title and body
 * may carry per-language variants, which are chosen when the notification is built.
 */
package com.mobile.bizo.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.LocaleUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Worker that shows a notification described by a JSON value from Firebase Remote Config.
 * The Remote Config key is passed in the input data under "notificationParamLabel".
 * JSON keys (case-insensitive): {
 *  "id": int,
 *  "title": String,
 *  "body": String,
 *  "title<suffix>": String,
 *  "body<suffix>": String,
 *  "data_<paramName>": String,
 *  ...
 * }
 *
 */
public class FRCNotificationService extends ListenableWorker {
	public static final String TAG = "FRCNotificationService";
	public static final String PARAM_LABEL_KEY = "notificationParamLabel";
	protected static final String PREFERENCES_NAME = "FRCNotificationPreferences";
	// Key for stored last showed notification id
	protected static final String LAST_SHOWED_ID_KEY = "lastShowedId";
	/**
	 * Taken from the worker parameters in the constructor and read once in startWork for the
	 * label.
	 */
	protected Data inputData;

	// Payload data for notification
	protected static class NotificationPayload {
		public NotificationPayload(int notificationId, String title, String body, Map<String, String> titleParams,
								   Map<String, String> bodyParams, Map<String, String> dataParams) {
			this.notificationId = notificationId;
			this.title = title;
			this.body = body;
			this.titleParams = titleParams;
			this.bodyParams = bodyParams;
			this.dataParams = dataParams;
		}
		// Actual fragments of notification info
		public final int notificationId;
		private final String title;
		private final String body;
		private Map<String, String> titleParams;
		private Map<String, String> bodyParams;
		public final Map<String, String> dataParams;

		// Picks the variant for the current language, then the unsuffixed one, then the default
		private String localize(Map<String, String> localized, String def) {
			String language = LocaleUtils.getLanguage();
			String value = localized.get(language);
			if(value == null)
				value = localized.get("");
			if(value == null)
				value = def;
			return value;
		}
		public String getBody() {
			return localize(bodyParams, body);
		}
		public String getTitle() {
			return localize(titleParams, title);
		}
	}

	/**
	 * Utility function for filtering received data from remote config by prefix in key
	 * return new adjusted map
	 */
	private static Map<String, String> filterByPrefix(String prefix, Map<String, String> map) {
		Map<String, String> result = new HashMap<>();
		for(Map.Entry<String, String> e : map.entrySet()) {
			if(e.getKey().startsWith(prefix)) {
				// Keys were already lowercased by parseNotification, so the lowercasing here
				// matters only for direct callers. Intent extras built from "data_" keys therefore
				// always have lowercase names.
				result.put(e.getKey().substring(prefix.length()).toLowerCase(Locale.US), e.getValue());
			}
		}
		return result;
	}
	public static boolean schedule(Context context,
									Class<? extends ListenableWorker> jobClass,
									long repeat, TimeUnit timeUnit,
									String label, String name, Data data)
	{
		// Copy the given data and add the label to it
		Data.Builder b = new Data.Builder();
		if(data != null) {
			// Caller data goes in first, so a caller value under PARAM_LABEL_KEY is overwritten by
			// the label.
			b.putAll(data);
		}
		b.putString(PARAM_LABEL_KEY, label);

		final Data newJobData = b.build();
		// Runs are deferred until a network connection exists, which the Remote Config fetch
		// needs.
		final Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

		final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(jobClass, repeat, timeUnit)
				.setInputData(newJobData)
				.addTag(name)
				.setConstraints(constraints)
				.build();
		try {
			WorkManager.getInstance(context)
					.enqueueUniquePeriodicWork(
							name,
							ExistingPeriodicWorkPolicy.REPLACE,
							request);
		} catch(IllegalStateException e) {
			Logger.error(TAG, "start failed", e);
			return false;
		}

		return true;
	}

	public FRCNotificationService(Context context, WorkerParameters params) {
		super(context, params);
		inputData = params.getInputData();
	}

	// Utility
	protected boolean isNewNotification(Context context, NotificationPayload payload) {
		// The comparison is strict and the stored default is 0. An id must be positive to show on
		// first run, and an id equal to the saved one, such as 5 after 5, is skipped.
		return payload.notificationId > getLastShowedId(context);
	}
	public int getLastShowedId(Context context) {
		return getPreferences(context).getInt(LAST_SHOWED_ID_KEY, 0);
	}
	protected String getChannelId() {
		// The channel id is the notification id as text, "398" unless a subclass overrides
		// getNotificationId.
		return String.valueOf(getNotificationId());
	}
	protected String getChannelName() {
		return "Other";
	}
	protected Intent createLaunchIntent(Context context, NotificationPayload payload) {
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Custom notification data
		final Map<String, String> data = payload.dataParams;
		if(data != null) {
			for(Map.Entry<String,String> e : data.entrySet()) {
				intent.putExtra(e.getKey(), e.getValue());
			}
		}

		return intent;
	}
	protected int getNotificationId() {
		// Every notification shares this id. They are told apart by the time-based tag passed to
		// notify, so they do not replace each other.
		return 398;
	}
	protected int getSmallIconRes() {
		return 0;
	}
	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	protected NotificationPayload parseNotification(String s) {
		try {
			final JSONObject obj = new JSONObject(s);

			final Map<String, String> data = new HashMap<>();
			// All keys are lowercased, which makes "Title", "TITLE" and "title" the same key. Of
			// keys that differ only in case, whichever the iterator yields last is kept.
			for(final Iterator<String> it = obj.keys(); it.hasNext(); ) {
				final String key = it.next();
				try {
					// getString coerces numbers and booleans to text. Values it rejects are
					// skipped instead of failing the whole parse.
					final String value = obj.getString(key);
					data.put(key.toLowerCase(Locale.US), value);
				} catch(JSONException e) {
					// ignore
				}
			}

			// A missing or non-numeric "id" makes parseInt throw, and the catch below turns that
			// into a null payload.
			final int notificationId = Integer.parseInt(data.get("id"));
			final String title = data.get("title");
			final String body = data.get("body");

			final Map<String, String> titleParams = filterByPrefix("title", data);
			final Map<String, String> bodyParams = filterByPrefix("body", data);
			final Map<String, String> dataParams = filterByPrefix("data_", data);

			// A payload without an unsuffixed title or body is rejected even when localized
			// variants exist.
			if(TextUtils.isEmpty(title))
				throw new RuntimeException("Empty title");
			if(TextUtils.isEmpty(body))
				throw new RuntimeException("Empty body");

			return new NotificationPayload(notificationId, title, body, titleParams, bodyParams, dataParams);
		} catch(Exception e) {
			Logger.error(TAG, "Failed to parse notification data", e);
			return null;
		}
	}

	public void saveLastShowedId(Context context, int notificationId) {
		getPreferences(context).edit().putInt(LAST_SHOWED_ID_KEY, notificationId).apply();
	}

	protected void showNotification(Context context, NotificationPayload payload) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. Its extras are
		// replaced by this payload's, so tapping an older notification delivers the newest data.
		PendingIntent launchIntent = PendingIntent.getActivity(
				context,
				0,
				createLaunchIntent(context, payload),
				ViewUtils.getPendingIntentFlags(true) | PendingIntent.FLAG_UPDATE_CURRENT);

		final int largeIconRes = context.getApplicationInfo().icon;

		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconRes);

		final String channelId = getChannelId();

		// Creating general notification builder
		final NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(getSmallIconRes())
				.setContentTitle(payload.getTitle())
				.setContentText(payload.getBody())
				.setContentIntent(launchIntent)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		b.setLargeIcon(icon);

		// Notification manager
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels are needed from API 26
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not duplicate it, so calling this on
			// every show is harmless.
			NotificationChannel channel = new NotificationChannel(channelId, getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);

			notificationManager.createNotificationChannel(channel);
		}
		// The current time as the tag gives each post a distinct tag/id pair, so earlier
		// notifications stay visible.
		notificationManager.notify(String.valueOf(System.currentTimeMillis()), getNotificationId(), b.build());
	}

	@Override
	@SuppressLint("RestrictedApi")
	public ListenableFuture<ListenableWorker.Result> startWork() {
		final Context context = getApplicationContext();
		final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
		// Get the label from the job's input data if possible
		final String taskLabel;
		// Null input data and a missing label both fall through to the failure result below.
		if(inputData != null) {
			taskLabel = inputData.getString(PARAM_LABEL_KEY);
		} else {
			taskLabel = null;
		}

		if(TextUtils.isEmpty(taskLabel)) {
			Logger.debug(TAG, "No label in job's extras, aborting");
			future.set(ListenableWorker.Result.failure());
		} else {
			// The listener runs whether the fetch succeeded or not. It then reads whatever value
			// is currently active, which may be one activated on an earlier run.
			FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					final String notificationInfo = FirebaseRemoteConfig.getInstance().getString(taskLabel);
					if (TextUtils.isEmpty(notificationInfo)) {
						// An empty value, an unparsable payload or an already shown id each end as
						// success and produce no notification.
						future.set(ListenableWorker.Result.success());
						return;
					}

					final NotificationPayload payload = parseNotification(notificationInfo);
					if (payload == null) {
						future.set(ListenableWorker.Result.success());
						return;
					}

					if (!isNewNotification(context, payload)) {
						future.set(ListenableWorker.Result.success());
						return;
					}

					showNotification(context, payload);
					// The id is saved only after the notification is posted, so a later run with
					// the same JSON skips it.
					saveLastShowedId(context, payload.notificationId);

					future.set(ListenableWorker.Result.success());
				}
			});
		}
		return future;
	}
}
