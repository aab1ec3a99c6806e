/*
 * Runs the WorkManager sync workers for users' content, trailers and example videos against the
 * local server and checks what each one stores, sends or posts. startWorkManager installs a
 * WorkManagerImpl delegate on a validated network, and stopWorkManager removes it after each test.
 * runEnqueued finds the unfinished run of a unique work name and advances the main looper until it
 * ends. serve writes the files the workers fetch under server.root/content-sync, and
 * BrokenServerApp points the users' content URL at a path the test makes fail.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.UsersContentEndpoint;

/** Sync workers scheduled by the code's own helpers: users' content, trailers and example videos, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class ContentSyncTest {
	/** Its users' content server answers every request with an error. */
	public static class BrokenServerApp extends RunConfigApp {
		@Override
		public String getServerUrl() {
			// The test registers a handler on "/broken" that answers 500.
			return "https://" + server.httpsHost() + "/broken";
		}
	}

	static void serve(String name, String text) throws Exception {
		// Served at content-sync/name, the address RunConfigApp.contentUrl and the workers read
		// from.
		File file = new File(RunConfigApp.server.root, "content-sync/" + name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/** WorkManager as the manifest's startup provider would set it up (Robolectric creates no manifest providers), on a validated network. */
	static void startWorkManager(Application app) {
		// Marks the active network as validated, so work that requires a connection is allowed to
		// run.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		// Setting the process name makes WorkManager treat this as its default process.
		Configuration config = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
		// setDelegate makes WorkManager.getInstance return this instance for the test's app.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
	}

	@After
	public void stopWorkManager() {
		// Clears the delegate, so the next test's getInstance does not return the previous app's
		// instance.
		WorkManagerImpl.setDelegate(null);
	}

	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			// Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time
			// for the worker threads. That gives about 30 s of looper time, enough for delayed
			// work to become due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Lets WorkManager run the work just enqueued under this name (after its delay) and waits for its end. */
	static void runEnqueued(Context app, String workName) throws Exception {
		WorkManager wm = WorkManager.getInstance(app);
		// Takes the first unfinished run; if nothing is enqueued under this name, get() throws
		// NoSuchElementException.
		UUID pending = wm.getWorkInfosForUniqueWork(workName).get().stream()
				.filter(info -> !info.getState().isFinished()).findFirst().get().getId();
		await(() -> {
			try {
				WorkInfo info = wm.getWorkInfoById(pending).get();
				// A run whose info is gone counts as finished.
				return info == null || info.getState().isFinished();
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so failures from the futures
				// are wrapped.
				throw new IllegalStateException(e);
			}
		});
		// The worker schedules its next run right after it finishes.
		Thread.sleep(500);
	}

	@Test
	public void usersContentSyncSendsLikesStoresFilmsAndSendsReports() throws Exception {
		RunConfigApp app = (RunConfigApp) RuntimeEnvironment.getApplication();
		startWorkManager(app);
		UsersContentEndpoint server = RunConfigApp.usersContent;
		// The endpoint's lists are static and outlive each test, so they are emptied first.
		server.films.clear();
		server.likes.clear();
		server.reports.clear();
		server.films.add(new UsersContentEndpoint.Film("old1", "ch", "Old", "", "2020-01-01"));
		// The title field arrives as "Fun &amp;amp; games" and is read back through getVideoUrl as
		// "Fun & games": the entity is unescaped twice, "&amp;amp;" to "&amp;" to "&". Setting
		// trick to 1 makes the stored film featured.
		UsersContentEndpoint.Film fresh = new UsersContentEndpoint.Film("new1", "ch", "Fun &amp;amp; games", "", "2024-01-01");
		fresh.trick = 1;
		server.films.add(fresh);
		VideoDatabaseHelper db = app.getUsersContentDb();
		// A local copy of old1 that is liked and reported but not yet sent, so the sync must send
		// both.
		db.saveVideos(Collections.singletonList(new VideoInfo("old1", "ch", "Old", "", 0, false, "2020-01-01", false)));
		db.setLiked("old1", true);
		db.setReported("old1", true);
		// A successful sync must change the last-update value, so the value before it is kept for
		// comparison.
		String lastUpdate = db.getLastUpdate();

		// The menu requests the sync as it starts.
		Robolectric.buildActivity(RunConfigApp.Menu.class).setup();
		runEnqueued(app, "UsersContentHelper");

		assertEquals(1, (int) server.likes.get("old1"));
		assertEquals(1, (int) server.reports.get("old1"));
		assertTrue(db.isLikeSent("old1"));
		assertTrue(db.isReportSent("old1"));
		List<VideoInfo> videos = db.getVisibleVideos(false, false);
		assertEquals(2, videos.size());
		// Row order is not fixed, so the new film is picked by its getTitle value.
		VideoInfo stored = videos.get(0).getTitle().equals("new1") ? videos.get(0) : videos.get(1);
		assertEquals("Fun & games", stored.getVideoUrl());
		assertTrue(stored.isFeatured());
		assertFalse(lastUpdate.equals(db.getLastUpdate()));
	}

	@Test
	@Config(application = BrokenServerApp.class)
	public void usersContentServerErrorLeavesDatabase() throws Exception {
		RunConfigApp app = (RunConfigApp) RuntimeEnvironment.getApplication();
		startWorkManager(app);
		RunConfigApp.server.handle("/broken", exchange -> StubServer.send(exchange, 500, "down"));
		VideoDatabaseHelper db = app.getUsersContentDb();
		db.saveVideos(Collections.singletonList(new VideoInfo("old1", "ch", "Old", "", 0, false, "2020-01-01", false)));
		db.setLiked("old1", true);
		String lastUpdate = db.getLastUpdate();

		// Requested directly, with no menu started. After the 500, the stored video, the last
		// update and the unsent like all stay as they were.
		new UsersContentDownloadHelper().requestDownload(app);
		runEnqueued(app, "UsersContentHelper");

		assertEquals(1, db.getVisibleVideos(false, false).size());
		assertEquals(lastUpdate, db.getLastUpdate());
		assertFalse(db.isLikeSent("old1"));
	}

	@Test
	public void trailersAndExamplesDownloadThroughTheirWorkers() throws Exception {
		RunConfigApp app = (RunConfigApp) RuntimeEnvironment.getApplication();
		startWorkManager(app);
		// A single English trailer whose video URL points at content-sync/t1.mp4.
		serve("trailers.json", "[{\"name\":\"t1\",\"lang\":\"en\",\"video\":\"" + RunConfigApp.contentUrl("t1.mp4") + "\"}]");
		serve("examples.json", "[{\"id\":\"a\"},{\"id\":\"b\"}]");

		ExtraTrailersContent trailers = app.getTrailerConfig();
		trailers.requestDownload(app);
		runEnqueued(app, "ExtraTrailersContentHelper");
		assertEquals("en", trailers.loadTrailers(app).get(0).getLang());
		assertEquals(1, trailers.getTrailersForLanguage(app).size());
		// The trailers' video entry downloads nothing (its accepts() is false): the menu keeps its own clip.
		assertNull(trailers.findExistingTrailer(app));

		// A failed download keeps what was stored.
		new File(RunConfigApp.server.root, "content-sync/trailers.json").delete();
		// Resetting the last download time lets the second request fetch again, as the count of
		// two GETs below shows.
		trailers.saveLastDownloadTime(app, 0);
		trailers.requestDownload(app);
		runEnqueued(app, "ExtraTrailersContentHelper");
		assertEquals(2, Collections.frequency(RunConfigApp.server.requests, "GET /content-sync/trailers.json"));
		// The second fetch fails on the deleted file, and the one stored trailer remains.
		assertEquals(1, trailers.loadTrailers(app).size());

		ExampleVideosNotifier examples = new ExampleVideosNotifier();
		examples.requestDownload(app);
		// The examples worker's unique work name is the class's canonical name.
		runEnqueued(app, ExampleVideosNotifier.class.getCanonicalName());
		assertEquals(2, ExampleVideosNotifier.getDownloadedCount(app));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Two downloaded examples post one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// The same count again posts nothing.
		nm.cancelAll();
		// Resetting the time forces another download, but the unchanged count of two posts
		// nothing.
		examples.saveLastDownloadTime(app, 0);
		examples.requestDownload(app);
		runEnqueued(app, ExampleVideosNotifier.class.getCanonicalName());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
