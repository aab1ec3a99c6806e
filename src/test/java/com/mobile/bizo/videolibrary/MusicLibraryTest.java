/*
 * Tests the music library dialog that the frame chooser's options open, against a catalogue served
 * by the shared test endpoint. Before each test, `catalogue` rebuilds two collections holding four
 * tracks and makes sure each track's media file exists, so every test starts from the same
 * catalogue and an empty usage list. Each test opens the dialog through `openMusicFromOptions` and
 * `openCatalogue`, then reads the grid through `rows` and `row`, which match visible titles to
 * child views by position. `waitFor` keeps idling the main looper until work loaded in the
 * background shows up in the grid or in the endpoint's recorded usage.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.MusicTest.idle;
import static com.mobile.bizo.videolibrary.MusicTest.openMusicFromOptions;
import static com.mobile.bizo.videolibrary.MusicTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.MusicCatalogueEndpoint;
import stubserver.MusicCatalogueEndpoint.Collection;
import stubserver.MusicCatalogueEndpoint.Track;

/** The music library dialog (EpidemicMusicDialog) from FrameChooser's options: local tab and catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class MusicLibraryTest {
	/**
	 * The endpoint is a static held by the app config, so anything one test leaves in it is seen
	 * by the next; `catalogue` clears it first.
	 */
	private final MusicCatalogueEndpoint music = RunConfigApp.music;

	@Before
	public void catalogue() throws Exception {
		Collection calm = new Collection("calm", "Calm");
		calm.tracks.add(new Track("t1", "Morning Sun", "Ann", 1, false));
		calm.tracks.add(new Track("t2", "Rain Walk", "Bob", 1, false));
		Collection action = new Collection("action", "Action");
		action.tracks.add(new Track("t3", "Fast Lane", "Cid", 1, false));
		// Gold Rush is the only track built with true as its last argument, and it is the one the
		// locked-track test expects to open the locked dialog.
		action.tracks.add(new Track("t4", "Gold Rush", "Dee", 1, true));
		// Clearing before adding leaves exactly two collections, which
		// `browseSearchAndDownloadATrack` checks as the tab count.
		music.collections.clear();
		music.usage.clear();
		music.collections.addAll(List.of(calm, action));
		for (String id : new String[] {"t1", "t2", "t3", "t4"}) {
			// Files are generated only when missing, since `makeMp3` runs an external ffmpeg
			// process; files left by an earlier run are reused.
			if (!music.mediaFile(id).isFile()) {
				MusicTest.makeMp3(music.mediaFile(id));
			}
		}
	}

	/**
	 * Reads the title view of each child the grid currently holds, in child order, so it lists
	 * only rows the grid has created views for.
	 */
	private static List<String> rows(EpidemicMusicDialog dialog) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < dialog.gridView.getChildCount(); i++) {
			titles.add(((TextView) dialog.gridView.getChildAt(i).findViewById(R.id.epidemicMusicItem_title)).getText().toString());
		}
		return titles;
	}

	private static View row(EpidemicMusicDialog dialog, String title) {
		// A title that is not shown gives index -1, for which `getChildAt` returns null.
		return dialog.gridView.getChildAt(rows(dialog).indexOf(title));
	}

	/** The catalogue's first collection is shown once the dialog has loaded it. */
	private static EpidemicMusicDialog openCatalogue(RunConfigApp.Chooser chooser) throws Exception {
		EpidemicMusicDialog dialog = chooser.libraryDialog;
		// The expected list is the "No music" row followed by the first collection's tracks in
		// insertion order; `waitFor` fails after 30 s if the catalogue never loads.
		waitFor(() -> rows(dialog).equals(List.of("No music", "Morning Sun", "Rain Walk")));
		return dialog;
	}

	private File filesDirMusic() {
		// Downloads are expected under this directory; tests compare exact file paths in it and
		// check that it is empty after a cancel.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "epidemic_music");
	}

	@Test
	public void localTabListsARecentFileAndHandsItBack() throws Exception {
		RunConfigApp.Chooser chooser = openMusicFromOptions();
		EpidemicMusicDialog dialog = openCatalogue(chooser);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.epidemicMusic_titleLocal).performClick();
		idle();
		// With no recent files yet, the local tab holds only the "No music" row.
		assertEquals(List.of("No music"), rows(dialog));

		// The file goes in the app's external files directory, so the picker result is a file Uri
		// pointing at it.
		File song = MusicTest.makeMp3(new File(chooser.getExternalFilesDir(null), "song.mp3"));
		dialog.findViewById(R.id.epidemicMusic_addMusicClickContainer).performClick();
		// Answers the picker started by the add-music click and asserts that it was started with
		// `REQUEST_MUSIC_LOCAL`.
		MusicTest.pickFile(chooser, FrameChooser.REQUEST_MUSIC_LOCAL, song);
		assertEquals(List.of("No music", "song.mp3"), rows(dialog));
		// The added file is being previewed; tapping the previewed row selects it.
		assertEquals("song.mp3", dialog.player.getTrack().title);
		// Its length, learned once it plays, is shown as 1 s.
		waitFor(() -> ((TextView) row(dialog, "song.mp3").findViewById(R.id.epidemicMusicItem_info)).getText().toString().equals("00:01"));
		// Clicking the row being previewed selects it: the dialog closes and the file lands in
		// `editorParams.music`.
		row(dialog, "song.mp3").performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(song, chooser.editorParams.music.getFile());
	}

	@Test
	public void browseSearchAndDownloadATrack() throws Exception {
		RunConfigApp.Chooser chooser = openMusicFromOptions();
		EpidemicMusicDialog dialog = openCatalogue(chooser);
		assertEquals(2, dialog.categoriesTabs.getTabCount());
		// Tab index 1 is the second collection, "Action"; clicking it reloads the grid with that
		// collection's tracks.
		dialog.categoriesTabs.getTabAt(1).view.performClick();
		waitFor(() -> rows(dialog).equals(List.of("No music", "Fast Lane", "Gold Rush")));

		dialog.findViewById(R.id.epidemicMusic_search).performClick();
		// Submitting "RAIN" still finds "Rain Walk", which belongs to the Calm collection while
		// the Action tab is selected. So the search ignores case and is not limited to the current
		// tab.
		dialog.searchInput.setQuery("RAIN", true);
		waitFor(() -> rows(dialog).equals(List.of("No music", "Rain Walk")));

		// The download control, not the row itself, starts the download; the dialog closes only
		// once the track is stored.
		row(dialog, "Rain Walk").findViewById(R.id.epidemicMusicItem_downloadContainer).performClick();
		waitFor(() -> !dialog.isShowing());
		File file = chooser.editorParams.music.getFile();
		// The stored file is named after the track id (t2), not its title, and its bytes must
		// equal the served media file.
		assertEquals(new File(filesDirMusic(), "t2.mp3"), file);
		assertArrayEquals(Files.readAllBytes(music.mediaFile("t2").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals("Rain Walk", chooser.editorParams.music.getName());
		// The use is reported to the catalogue.
		waitFor(() -> music.usage.contains("t2"));
	}

	@Test
	public void lockedTrackOffersLoginAndTheLoginButtonBuildsTheAuthorisationIntent() throws Exception {
		// Registered first, so that AppAuth finds a browser when the log-in button is clicked
		// later.
		installBrowser();
		RunConfigApp.Chooser chooser = openMusicFromOptions();
		EpidemicMusicDialog dialog = openCatalogue(chooser);
		dialog.categoriesTabs.getTabAt(1).view.performClick();
		waitFor(() -> rows(dialog).contains("Gold Rush"));
		row(dialog, "Gold Rush").findViewById(R.id.epidemicMusicItem_downloadContainer).performClick();
		waitFor(() -> dialog.lockedTrackDialog != null && dialog.lockedTrackDialog.isShowing());
		// Only the end of the message is compared, so any text before the not-logged-in part does
		// not matter.
		assertTrue(shadowOf(dialog.lockedTrackDialog).getMessage().toString()
				.endsWith(chooser.getString(R.string.epidemic_locked_track_dialog_unauth_msg)));
		// A locked track leaves neither a downloaded file nor a selected music.
		assertFalse(new File(filesDirMusic(), "t4.mp3").exists());
		assertNull(chooser.editorParams.music);
		// The negative button closes the locked-track dialog; the test then uses the library
		// dialog's own log-in button.
		dialog.lockedTrackDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		dialog.logInOutButton.performClick();
		// AppAuth wraps the browser request in its `AuthorizationManagementActivity`, started for
		// result with `REQUEST_MUSIC_PICK`; the actual request Uri is the data of the wrapped
		// intent in the "authIntent" extra.
		ShadowActivity.IntentForResult login = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(FrameChooser.REQUEST_MUSIC_PICK, login.requestCode);
		assertEquals("net.openid.appauth.AuthorizationManagementActivity", login.intent.getComponent().getClassName());
		Uri auth = ((Intent) login.intent.getParcelableExtra("authIntent")).getData();
		assertEquals("login.epidemicsound.com", auth.getHost());
		// Checks the client id from the test config, the authorisation-code response type, and a
		// redirect Uri whose scheme is the app's package name.
		assertEquals("run-client", auth.getQueryParameter("client_id"));
		assertEquals("code", auth.getQueryParameter("response_type"));
		assertEquals(chooser.getPackageName() + "://callback", auth.getQueryParameter("redirect_uri"));
	}

	/** A browser as AppAuth looks for one (VIEW http/https, BROWSABLE). */
	private static void installBrowser() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo browser = new PackageInfo();
		browser.packageName = "org.example.browser";
		browser.signatures = new Signature[] {new Signature("00")};
		pm.installPackage(browser);
		ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Browser");
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(activity, filter);
	}

	@Test
	public void cancelDuringADownloadDeletesThePartialFile() throws Exception {
		// The track's file is served in two halves, the second once the user has cancelled.
		byte[] mp3 = Files.readAllBytes(music.mediaFile("t1").toPath());
		CountDownLatch cancelled = new CountDownLatch(1);
		// Replaces the route for t1's media. It declares the full length, sends and flushes the
		// first half, then blocks on the latch for up to 10 s before sending the rest. This keeps
		// the download in progress while the test cancels it.
		RunConfigApp.server.handle("/" + MusicCatalogueEndpoint.MEDIA + "/t1.mp3", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			OutputStream out = exchange.getResponseBody();
			out.write(mp3, 0, mp3.length / 2);
			out.flush();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The remainder is length minus half the length, so an odd length still sends every
			// byte: 1001 bytes go out as 500 then 501.
			out.write(mp3, mp3.length / 2, mp3.length - mp3.length / 2);
			out.close();
		});
		try {
			RunConfigApp.Chooser chooser = openMusicFromOptions();
			EpidemicMusicDialog dialog = openCatalogue(chooser);
			row(dialog, "Morning Sun").findViewById(R.id.epidemicMusicItem_downloadContainer).performClick();
			// The download is written to a ".tmp" file beside the final name; once it holds half
			// the bytes, the first half has arrived.
			File partial = new File(filesDirMusic(), "t1.mp3.tmp");
			waitFor(() -> partial.length() >= mp3.length / 2);
			assertEquals(View.VISIBLE, dialog.downloadContainer.getVisibility());

			dialog.downloadCancelButton.performClick();
			// Counted down only after the cancel click, so the server finishes sending after the
			// client has already cancelled.
			cancelled.countDown();
			waitFor(() -> dialog.downloadContainer.getVisibility() == View.GONE);
			// After the cancel, the directory must be empty: the ".tmp" file is deleted and no
			// t1.mp3 is created.
			assertArrayEquals(new String[0], filesDirMusic().list());
			assertNull(chooser.editorParams.music);
			assertTrue(dialog.isShowing());
			// A cancel produces no toast, and the dialog stays open.
			assertNull(ShadowToast.getLatestToast());
		} finally {
			// Releases the latch if an assertion fails before the cancel, so the server thread
			// does not block for the full 10 s.
			cancelled.countDown();
		}
	}
}
