package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import stubserver.UsersContentEndpoint;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContentSyncTest.App.class)
public class ContentSyncTest {
	/** An app with users' content on (the hook a real app overrides). */
	public static class App extends RunConfigApp {
		@Override
		public boolean isUsersContentEnabled() {
			return true;
		}
	}

	@Test
	public void usersContentSync() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		UsersContentEndpoint server = RunConfigApp.usersContent;
		server.films.clear();
		UsersContentEndpoint.Film old = new UsersContentEndpoint.Film("old1", "ch", "Old", "", "2020-01-01");
		UsersContentEndpoint.Film fresh = new UsersContentEndpoint.Film("new1", "ch", "New &amp;amp; fun", "", "2024-01-01");
		fresh.featured = 1;
		server.films.add(old);
		server.films.add(fresh);
		VideoDatabaseHelper db = app.getUsersContentDb();
		db.saveVideos(java.util.Collections.singletonList(new VideoInfo("old1", "ch", "Old", "", 0, false, "2020-01-01", false)));
		db.setLiked("old1", true);
		db.setReported("old1", true);
		String before = db.getLastUpdate();

		System.out.println("PROC " + android.app.Application.getProcessName() + " / " + app.getApplicationInfo().processName);
		android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		androidx.work.Configuration config = new androidx.work.Configuration.Builder().setMinimumLoggingLevel(android.util.Log.VERBOSE).setDefaultProcessName(android.app.Application.getProcessName()).build();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(app, config,
				new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor())));
		new UsersContentDownloadHelper().requestDownload(app);
		List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UsersContentHelper").get();
		System.out.println("INFOS " + infos);
		for (int i = 0; i < 300 && !db.isReportSent("old1"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		System.out.println("INFOS2 " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("UsersContentHelper").get());
		System.out.println("VIDEOS " + db.getVisibleVideos(false, false).size() + " last " + db.getLastUpdate() + " likes " + server.likes + " reports " + server.reports);
		assertTrue(db.isLikeSent("old1"));
	}
}
