/*
 * Exercises three shared helpers against the local HTTP server that RunConfigApp serves from
 * server.root: FileDownloader for text and files, TextFitTextView sized alone and through
 * TabLabelStyler, and TaskManager running a KeyTask. The download test writes files under
 * server.root and fetches them through url(). It checks progress reports, the bytes received, and
 * that the output file is removed when the completion listener rejects it or the file is missing.
 * The task tests show a progress dialog, then either detach and re-attach to receive the held
 * result, or cancel from the dialog; finish() drives the real background thread and the main
 * looper until the task is done.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextPaint;

import com.mobile.bizo.key.CopyResult;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskManager;
import com.mobile.bizo.videolibrary.RunConfigApp;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class FoundationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Any file written under RunConfigApp.server.root is served at url(its relative path).
	 */
	private String url(String path) {
		return "http://" + RunConfigApp.server.httpHost() + "/" + path;
	}

	@Test
	public void downloadsTextAndFilesAndStopsOnRequest() throws Exception {
		// Multibyte characters check that the download is decoded as UTF-8 on the way back; a
		// single-byte charset would garble them.
		Files.write(new File(RunConfigApp.server.root, "hello.txt").toPath(), "zażółć".getBytes("UTF-8"));
		assertEquals("zażółć", FileDownloader.downloadText(url("hello.txt")));

		// The last byte is set so the check on the written file proves the tail arrived, not only
		// the length; 100000 bytes is enough to produce more than one progress report, as the next
		// asserts require.
		byte[] data = new byte[100000];
		data[99999] = 7;
		Files.write(new File(RunConfigApp.server.root, "big.bin").toPath(), data);
		File out = new File(context.getCacheDir(), "big.bin");
		List<Long> progress = new ArrayList<>();
		FileDownloader.downloadToFile(context, Uri.parse(url("big.bin")), out,
				(uri, file, done, total) -> { assertEquals(100000, total); progress.add(done); }, null);
		assertTrue(progress.size() > 1);
		assertEquals(100000L, (long) progress.get(progress.size() - 1));
		assertEquals(7, Files.readAllBytes(out.toPath())[99999]);

		// A completion listener that does not accept the download discards it: the file is deleted.
		try {
			// The listener is handed the HTTP status 200. Returning false rejects the download, so
			// downloadToFile throws IOException and the file is removed.
			FileDownloader.downloadToFile(context, Uri.parse(url("big.bin")), out, null, (uri, file, status) -> {
				assertEquals(200, status);
				return false;
			});
			fail();
		} catch (IOException expected) {
		}
		assertFalse(out.exists());

		try {
			// A missing file must also throw and must not leave a partial output file behind.
			FileDownloader.downloadToFile(context, Uri.parse(url("missing.bin")), out);
			fail();
		} catch (IOException expected) {
		}
		assertFalse(out.exists());
		try {
			FileDownloader.downloadText(url("missing.txt"));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textFitsItsBoundsAndAGroupSharesTheSmallestSize() {
		String text = "This label is much too long to fit in its narrow bounds";
		TextFitTextView alone = label(text);
		float size = alone.getTextSize();
		// The fitted size lies strictly between MIN_SIZE and 14, so the long text was shrunk but
		// did not fall to the floor.
		assertTrue(size > TextFitTextView.MIN_SIZE && size < 14);
		assertTrue(width(alone, size) <= 200);
		// Fitting is tight: the chosen size fits the 200 px width, but 1.2 times that size would
		// not.
		assertTrue(width(alone, size * 1.2f) > 200);

		TextFitTextView shortLabel = label("Short");
		TextFitTextView longLabel = label(text);
		assertTrue(shortLabel.getTextSize() > size);
		// The null entry in the group is tolerated. Both labels end up within 0.01 of the size the
		// long label fitted on its own.
		new TabLabelStyler().styleGroup(shortLabel, null, longLabel);
		assertEquals(size, shortLabel.getTextSize(), 0.01f);
		assertEquals(size, longLabel.getTextSize(), 0.01f);
	}

	private TextFitTextView label(String text) {
		TextFitTextView view = new TextFitTextView(context, null);
		view.setText(text);
		// Laying the view out at 200 by 60 gives it the bounds the text is fitted to.
		view.layout(0, 0, 200, 60);
		return view;
	}

	private static float width(TextFitTextView view, float size) {
		// Measures on a copy of the view's paint, so changing its size does not resize the view.
		TextPaint paint = new TextPaint(view.getPaint());
		paint.setTextSize(size);
		return paint.measureText(view.getText().toString());
	}

	/**
	 * Keeps only delivered results; cancellation and progress are ignored, so an empty list means
	 * no result was delivered.
	 */
	private static class Recorder implements TaskCallback {
		final List<CopyResult> results = new ArrayList<>();

		@Override
		public void onResult(CopyResult result) {
			results.add(result);
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onProgress(String status, Integer value) {
		}
	}

	/**
	 * Either unlock hook fails the test, because neither key used here may unlock anything.
	 */
	private static KeyTask keyTask(Context context, String key) {
		return new KeyTask(context, "app", key) {
			@Override
			protected void onAllItemsUnlocked() {
				fail();
			}

			@Override
			protected void onItemsUnlocked(List<Integer> itemIds) {
				fail();
			}
		};
	}

	/**
	 * Polls for up to 300 rounds of 100 ms, about 30 s. The task's background work runs on a real
	 * thread, and idling the main looper delivers its completion; the final assert fails if the
	 * time runs out.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		for (int i = 0; i < 300 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void aDetachedTaskHandsItsResultToTheNextAttach() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder callback = new Recorder();
		TaskManager manager = new TaskManager(activity, callback);
		KeyTask task = keyTask(context, "K-DETACH");
		manager.start(task);
		// start shows the progress dialog and marks the manager as running.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(manager.isRunning());
		// E.g. the activity is recreated while the key is checked.
		manager.detach();
		// The task completes while detached, so its result must be held back rather than handed to
		// the callback.
		finish(task);
		// The key reached the server's key store, so the check did run.
		assertTrue(RunConfigApp.keys.keys.contains("K-DETACH"));
		assertTrue(callback.results.isEmpty());

		// Attaching again hands over the held result exactly once, dismisses the dialog and ends
		// the running state.
		manager.attach(task);
		assertEquals(1, callback.results.size());
		CopyResult result = callback.results.get(0);
		assertEquals(KeyTask.KeyStatus.KEY_ERROR, result.getStatus());
		assertFalse(result.isSuccess());
		assertFalse(dialog.isShowing());
		assertFalse(manager.isRunning());
	}

	@Test
	public void cancelStopsTheTaskAndLaterProgressIsIgnored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder callback = new Recorder();
		TaskManager manager = new TaskManager(activity, callback, 100);
		KeyTask task = keyTask(context, "K-CANCEL");
		manager.start(task);
		manager.onProgress(null, 30);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(30, dialog.getProgress());
		// The dialog's negative button cancels the task and resets the shown progress to 0.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertEquals(0, dialog.getProgress());
		// Progress reported after cancelling is ignored, so the dialog stays at 0.
		manager.onProgress("late", 50);
		assertEquals(0, dialog.getProgress());
		// The cancelled task still finishes, but the callback must receive no result.
		finish(task);
		assertTrue(callback.results.isEmpty());
	}
}
