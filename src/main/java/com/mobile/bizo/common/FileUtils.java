/*
 * Static file and media helpers: resolving a Uri to a path, adding a file to the media index or to
 * MediaStore, moving MediaStore entries, copying, unzipping and recursive deletion. The copying
 * helpers share copy, which moves bytes in 8 KB chunks and leaves closing the streams to the
 * caller.
 */
package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/**
	 * The file path behind a file or MediaStore Uri, or null when it has none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Asks the provider for the DATA column; a provider without it, or denied access, throws a
		// RuntimeException that is logged and turned into null, as is an empty cursor.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			Logger.debug("FileUtils", "No path for " + uri, e);
		}
		return null;
	}

	public static void scanMediaFile(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null, null);
	}

	/**
	 * Copies the file into a new video entry under relativePath (e.g. "Movies/App").
	 */
	public static Uri saveToMediaStore(Context context, File file, String relativePath, String displayName, String mimeType)
			throws IOException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are written;
		// RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need API 29 or later.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		if (uri == null) {
			throw new IOException("MediaStore insert failed for " + displayName);
		}
		try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
			if (out == null) {
				throw new IOException("No output stream for " + uri);
			}
			copy(in, out);
		} catch (IOException e) {
			// A failed copy removes the half-written entry before rethrowing, so no empty video is
			// left behind.
			resolver.delete(uri, null, null);
			throw e;
		}
		// Clearing drops the other columns, so the update only publishes the entry by resetting
		// IS_PENDING.
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * Moves the entries whose display name matches the LIKE pattern to relativePath.
	 */
	public static void moveMediaStoreEntries(Context context, Uri collection, String namePattern, String relativePath) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// LIKE wildcards apply: "%" matches any run and "_" one character, so "clip%" moves every
		// entry whose display name starts with clip.
		context.getContentResolver().update(collection, values, MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
				new String[] {namePattern});
	}

	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copy(in, out);
		}
	}

	public static boolean containsFiles(File dir) {
		String[] names = dir.list();
		return names != null && names.length > 0;
	}

	public static void unzip(File zip, File targetDir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				// Canonical paths resolve ".." and links, so an entry "../x" under /data/t becomes
				// /data/x and throws. Appending the separator stops a sibling such as /data/t2
				// from passing as inside /data/t. Entries extracted before the rejected one stay
				// on disk.
				String basePath = targetDir.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here because an archive can list files without their
				// directory entries.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// copy reads the ZipInputStream only up to the end of the current entry.
					copy(in, out);
				}
			}
		}
	}

	public static void deleteRecursively(File file) {
		// listFiles returns null for a plain file or an unreadable folder, so it is deleted
		// directly; children go first because a folder must be empty to be deleted. Failed deletes
		// are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
