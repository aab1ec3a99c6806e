/*
 * Stores the DebugLogger text in a file instead of preferences. load reads the whole file as UTF-8
 * and save rewrites it, so append's trimming works unchanged.
 */
package com.mobile.bizo.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A DebugLogger whose lines go to the file prefsName + ".log" in the app's files folder.
 */
public class FileDebugLogger extends DebugLogger {

	public FileDebugLogger(Context context, String prefsName, int maxLines) {
		super(context, prefsName, maxLines);
	}

	protected File getFile() {
		return new File(context.getFilesDir(), prefsName + ".log");
	}

	@Override
	protected String load() {
		// A missing or unreadable file yields "", which append treats as an empty log.
		try (InputStream in = new FileInputStream(getFile())) {
			byte[] data = new byte[(int) getFile().length()];
			int read = 0, n;
			// Loops because one read may return fewer bytes than asked for; it stops early if the
			// file shrank, and only the bytes actually read are decoded.
			while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
				read += n;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	@Override
	protected void save(String text) {
		// The file is truncated and rewritten on each save; a write failure is only logged, so
		// that line is lost.
		try (FileOutputStream out = new FileOutputStream(getFile())) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.warn("FileDebugLogger", "Cannot write " + getFile(), e);
		}
	}
}
