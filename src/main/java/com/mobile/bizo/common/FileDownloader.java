/*
 * Fetches a URL's body into memory or into a file, and builds intents for viewing links. Both
 * downloads open a connection with 30-second connect and read timeouts and pass it to copy, which
 * rejects HTTP error statuses, streams the body while reporting progress, then asks the completion
 * listener. downloadToFile removes the partial file on any IOException from that path.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads over HTTP(S) and opens links. A failed request (e.g. a missing file) throws an
 * IOException.
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	private static final int TIMEOUT_MS = 30000;

	public interface ProgressListener {
		/**
		 * totalBytes is the Content-Length, which is -1 when the server does not send it;
		 * downloadFile is null for text downloads.
		 */
		void onProgress(Uri uri, File downloadFile, long downloadedBytes, long totalBytes);
	}

	/**
	 * Asked once the whole file is read, with the HTTP status; false discards the download.
	 */
	public interface CompletionListener {
		boolean accept(Uri uri, File downloadFile, int downloadStatus);
	}

	public static String downloadText(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Uri uri = Uri.parse(url);
		copy(open(uri), uri, null, out, null, null);
		// Bytes are decoded as UTF-8 whatever charset the server states.
		return out.toString("UTF-8");
	}

	public static void downloadToFile(Context context, Uri uri, File file) throws IOException {
		downloadToFile(context, uri, file, null, null);
	}

	/**
	 * The file is deleted when the download fails or is stopped.
	 */
	public static void downloadToFile(Context context, Uri uri, File file, ProgressListener progressListener,
			CompletionListener completionListener) throws IOException {
		// The file is created or truncated before the request is sent, so it exists even if the
		// connection then fails.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(open(uri), uri, file, out, progressListener, completionListener);
			out.close();
		} catch (IOException e) {
			out.close();
			// This also discards a download the completion listener rejected, since that rejection
			// is an IOException thrown from copy.
			file.delete();
			throw e;
		}
	}

	private static URLConnection open(Uri uri) throws IOException {
		URLConnection connection = new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static void copy(URLConnection connection, Uri uri, File file, OutputStream out,
			ProgressListener progressListener, CompletionListener completionListener) throws IOException {
		// Stays 0 for non-HTTP connections (e.g. file: URLs), so the completion listener then sees
		// status 0.
		int status = 0;
		if (connection instanceof HttpURLConnection) {
			// getResponseCode sends the request; a status of 400 or more (e.g. 404) becomes an
			// IOException before any byte is written.
			status = ((HttpURLConnection) connection).getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + uri);
			}
		}
		long total = connection.getContentLength();
		long done = 0;
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if (progressListener != null) {
					progressListener.onProgress(uri, file, done, total);
				}
			}
		} finally {
			in.close();
		}
		// Runs only after the whole body is written and the input is closed; for a file, the
		// output stream is still open until downloadToFile closes it.
		if (completionListener != null && !completionListener.accept(uri, file, status)) {
			throw new IOException("Download not accepted: " + uri);
		}
	}

	public static void openUrl(Activity activity, String url) {
		openIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openIntent(Activity activity, Intent intent) {
		// When no app handles the intent, only a warning is logged and the caller gets no signal.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.warn(TAG, "No activity for " + intent, e);
		}
	}

	/**
	 * Opens the page in the Facebook app when it is installed, else in the browser.
	 */
	public static Intent createFacebookIntent(Activity activity, String pageId) {
		// Uses the app's own page link when that package is installed, else the web page for
		// pageId.
		if (isInstalled(activity, "com.facebook.katana")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
	}

	public static Intent createInstagramIntent(Activity activity, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Pinning the package makes the link open in that app when it is installed; otherwise any
		// handler may take it.
		if (isInstalled(activity, "com.instagram.android")) {
			intent.setPackage("com.instagram.android");
		}
		return intent;
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
