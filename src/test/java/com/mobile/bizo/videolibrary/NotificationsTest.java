/*
 * Checks the two notification workers that the menu schedules, and the dual-promo notification.
 * `run` builds `WorkerParameters` by hand and creates the worker through its (`Context`,
 * `WorkerParameters`) constructor. It then starts the worker, idles the main looper and returns
 * the text of the first posted notification, after cancelling all notifications so each result
 * reflects a single run. `workers` installs a `WorkManager` instance, then drives the workers
 * through Remote Config test values and the retention timestamps in `UsageManager`; its finally
 * block resets both. `dualPromo` sends the promo's content intent twice: before the sibling
 * package exists and after it is registered as installed.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.notifications.FRCNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class NotificationsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

	/** Runs a worker as WorkManager does and returns the text of what it posted, or null. */
	private String run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
		manager.cancelAll();
		// Each run gets a fresh random id; the input `Data` is the only argument that differs
		// between calls.
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
		// Needs a public constructor taking (`Context`, `WorkerParameters`); reflection throws
		// otherwise.
		ListenableWorker w = worker.getConstructor(android.content.Context.class, WorkerParameters.class).newInstance(app, params);
		// The returned future is not awaited; the test reads whatever has been posted once the
		// main looper has been idled.
		w.startWork();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// Only the first notification is read; null means nothing was posted, which is what the
		// `assertNull` checks rely on.
		return posted.isEmpty() ? null : posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void workers() throws Exception {
		// WorkManager as the manifest's startup provider sets it up (Robolectric runs no providers).
		Configuration config = new Configuration.Builder().build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
		try {
			// The menu schedules both workers; below they are run directly.
			Robolectric.buildActivity(VideoEditor.class).setup();
			WorkManager work = WorkManager.getInstance(app);
			// Each worker is registered as unique work under its own name, so these lookups find
			// the menu's scheduling.
			assertFalse(work.getWorkInfosForUniqueWork(FRCNotificationService.TAG).get().isEmpty());
			assertFalse(work.getWorkInfosForUniqueWork("RetentionNotificationsWorker").get().isEmpty());

			Data frc = new Data.Builder().putString(FRCNotificationService.PARAM_LABEL_KEY, "notification").build();
			// The body text is what `run` returns as the notification's `EXTRA_TEXT`.
			FirebaseRemoteConfig.setTestValue("notification", "{\"id\":3,\"title\":\"Hi\",\"body\":\"New filters\"}");
			FirebaseRemoteConfig.setTestValue(VideoLibraryApp.RETENTION_NOTIFICATIONS_ENABLED_KEY, "true");
			assertEquals("New filters", run(FRCNotificationService.class, frc));
			// A second run with the same config posts nothing: that notification is shown only
			// once.
			assertNull(run(FRCNotificationService.class, frc));

			// Retention: nothing while notifications are off; then the first rule that applies, once a day, each once.
			shadowOf(manager).setNotificationsEnabled(false);
			assertNull(run(RetentionNotificationsWorker.class, Data.EMPTY));
			shadowOf(manager).setNotificationsEnabled(true);
			// With notifications allowed, the first rule that applies posts text equal to the
			// fallback channel label; running again at once posts nothing because of the daily
			// limit.
			assertEquals(app.getString(R.string.fcm_fallback_notification_channel_label), run(RetentionNotificationsWorker.class, Data.EMPTY));
			assertNull(run(RetentionNotificationsWorker.class, Data.EMPTY));
			long day = RetentionNotificationsManager.ONE_DAY_MILLIS;
			// Moving the last show back a full day clears the daily limit. A last update 3 hours
			// ago makes a different rule apply, whose text is the retention channel string.
			UsageManager.setRetentionLastShow(app, System.currentTimeMillis() - day);
			UsageManager.setRetentionLastUpdate(app, System.currentTimeMillis() - 3 * 3600000L);
			assertEquals(app.getString(R.string.retention_notification_channel), run(RetentionNotificationsWorker.class, Data.EMPTY));
			// Another day back with the same timestamps posts nothing, because that rule has
			// already been shown once.
			UsageManager.setRetentionLastShow(app, System.currentTimeMillis() - day);
			assertNull(run(RetentionNotificationsWorker.class, Data.EMPTY));
		} finally {
			// Empty values plus `activate` keep these flags from reaching later tests; clearing
			// the delegate drops the `WorkManager` set up here.
			FirebaseRemoteConfig.setTestValue("notification", "");
			FirebaseRemoteConfig.setTestValue(VideoLibraryApp.RETENTION_NOTIFICATIONS_ENABLED_KEY, "");
			FirebaseRemoteConfig.getInstance().activate();
			WorkManagerImpl.setDelegate(null);
		}
	}

	@Test
	public void dualPromo() throws Exception {
		DualPromoManager.PromoApp sibling = ((VideoLibraryApp) app).getDualPromoHelper().launchPromo();
		// The promo notification is fetched by the id it is posted under.
		Notification n = shadowOf(manager).getNotification(1381);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());

		// Not installed: the store page.
		ComponentName store = new ComponentName("store", "store.Details");
		// Registers an activity for VIEW intents on market: Uris, so the content intent's store
		// link resolves.
		packages.addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		packages.addIntentFilterForActivity(store, market);
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// With the sibling not installed, the intent opens the store details page for the
		// sibling's package name.
		assertEquals(Uri.parse("market://details?id=" + sibling.packageName), shadowOf(app).getNextStartedActivity().getData());

		// Installed (the sibling marks itself so when its menu starts): the sibling app.
		PackageInfo info = new PackageInfo();
		info.packageName = sibling.packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = sibling.packageName;
		// Places the sibling's data directory beside this app's, so the sibling's package context
		// has storage of its own.
		info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), sibling.packageName).getPath();
		packages.installPackage(info);
		ComponentName main = new ComponentName(sibling.packageName, sibling.packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		// Marks the sibling as installed through a `DualPromoManager` bound to the sibling's
		// context, as the sibling would itself.
		new DualPromoManager(app.createPackageContext(sibling.packageName, 0)).setInstalled(true);
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The same pending intent now launches the sibling's launcher activity, so the choice is
		// made when the intent is sent, not when the notification was posted.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}
}
