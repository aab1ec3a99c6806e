package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Downloads a config from the first of its URLs that answers, downloads the files its entries
 * name and keeps the entries in SharedPreferences. The config is a JSON array of flat objects (or
 * one object), keys lower-cased, as FirebaseContentManager reads them.
 */
public class ConfigManager {
	private static final String TAG = "ConfigManager";
	private static final String ENTRIES_KEY = "entries";

	public interface ConfigListener {
		/**
		 * Called before files are downloaded; the returned list is the one that gets downloaded
		 * and persisted.
		 */
		List<Map<String, String>> onEntriesObtained(ConfigManager configManager, List<Map<String, String>> entries);

		void onEntriesPersisted(ConfigManager configManager, List<Map<String, String>> entries);

		void onDownloadingFailed(ConfigManager configManager);
	}

	/**
	 * A file named by the URL an entry holds under <b>key</b>. Its local path is stored in the
	 * entry under getPreferenceKey().
	 */
	public static abstract class FileResourceEntry {
		protected final String key;
		protected final File dir;
		protected final boolean required;

		/**
		 * @param required when true, an entry whose file fails to download is left out.
		 */
		public FileResourceEntry(String key, File dir, boolean required) {
			this.key = key;
			this.dir = dir;
			this.required = required;
		}

		public abstract String getPreferenceKey();

		/**
		 * Files are named by the last part of the URL path.
		 */
		public File getFile(String url) {
			String[] split = url.split("/");
			return new File(dir, split[split.length - 1]);
		}

		public boolean accepts(Map<String, String> entry) {
			return true;
		}
	}

	/**
	 * Config URLs: the first array is tried before the second.
	 */
	public static class FileResourceConfig {
		protected final String[] urls;

		public FileResourceConfig(String[] urls, String[] fallbackUrls) {
			this.urls = new String[urls.length + fallbackUrls.length];
			System.arraycopy(urls, 0, this.urls, 0, urls.length);
			System.arraycopy(fallbackUrls, 0, this.urls, urls.length, fallbackUrls.length);
		}
	}

	protected Context context;
	protected String[] urls;
	protected boolean downloadFiles;
	protected String preferencesName;
	protected List<FileResourceEntry> fileEntries = new ArrayList<FileResourceEntry>();
	protected volatile boolean fetched;
	protected volatile boolean updateInProgress;
	protected boolean disableNotification;

	/**
	 * @param downloadFiles whether the file entries are downloaded.
	 */
	public ConfigManager(Context context, String[] urls, boolean downloadFiles, String preferencesName) {
		this.context = context;
		this.urls = urls;
		this.downloadFiles = downloadFiles;
		this.preferencesName = preferencesName;
	}

	public ConfigManager(Context context, String[] urls, String preferencesName) {
		this(context, urls, true, preferencesName);
	}

	public ConfigManager(Context context, FileResourceConfig config, String preferencesName) {
		this(context, config.urls, true, preferencesName);
	}

	public List<FileResourceEntry> getFileEntries() {
		return fileEntries;
	}

	/**
	 * @return the persisted entries, empty before the first successful download.
	 */
	public List<Map<String, String>> getEntries() {
		try {
			return parseEntries(getPreferences().getString(ENTRIES_KEY, "[]"));
		} catch (JSONException e) {
			Logger.debug(TAG, "Stored entries unreadable", e);
			return new ArrayList<Map<String, String>>();
		}
	}

	/**
	 * @return true after a successful download in this process.
	 */
	public boolean isFetched() {
		return fetched;
	}

	public boolean isUpdateInProgress() {
		return updateInProgress;
	}

	public void setUpdateInProgress(boolean updateInProgress) {
		this.updateInProgress = updateInProgress;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	public boolean isTestMode() {
		Context app = context.getApplicationContext();
		return app instanceof AppLibraryApp && ((AppLibraryApp) app).isTestMode();
	}

	/**
	 * Downloads on a new thread; the listener (may be null) is called on that thread.
	 */
	public void downloadConfig(final ConfigListener listener) {
		updateInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Map<String, String>> entries = null;
				try {
					entries = download(listener);
				} catch (Exception e) {
					Logger.debug(TAG, "Config download failed", e);
				}
				updateInProgress = false;
				if (entries == null) {
					if (listener != null) listener.onDownloadingFailed(ConfigManager.this);
					return;
				}
				fetched = true;
				if (listener != null) listener.onEntriesPersisted(ConfigManager.this, entries);
			}
		}).start();
	}

	protected List<Map<String, String>> download(ConfigListener listener) throws JSONException {
		String text = null;
		for (int i = 0; i < urls.length && text == null; i++) {
			try {
				text = readText(urls[i]);
			} catch (IOException e) {
				Logger.debug(TAG, "Config not available at " + urls[i], e);
			}
		}
		if (text == null) {
			return null;
		}
		List<Map<String, String>> entries = parseEntries(text);
		if (listener != null) {
			entries = listener.onEntriesObtained(this, entries);
		}

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : entries) {
			if (!downloadFiles || downloadEntryFiles(entry)) {
				result.add(entry);
			}
		}

		JSONArray json = new JSONArray();
		for (Map<String, String> entry : result) {
			json.put(new JSONObject(entry));
		}
		getPreferences().edit().putString(ENTRIES_KEY, json.toString()).apply();
		return result;
	}

	/**
	 * Existing files are not downloaded again.
	 * @return false when a required file could not be downloaded.
	 */
	protected boolean downloadEntryFiles(Map<String, String> entry) {
		for (FileResourceEntry fileEntry : fileEntries) {
			String url = entry.get(fileEntry.key);
			if (TextUtils.isEmpty(url) || !fileEntry.accepts(entry)) {
				continue;
			}
			File file = fileEntry.getFile(url);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				try {
					FileDownloader.downloadToFile(context, Uri.parse(url), file);
				} catch (Exception e) {
					Logger.debug(TAG, "File download failed: " + url, e);
					file.delete();
					if (fileEntry.required) {
						return false;
					}
					continue;
				}
			}
			entry.put(fileEntry.getPreferenceKey(), file.getAbsolutePath());
		}
		return true;
	}

	protected static String readText(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	protected static List<Map<String, String>> parseEntries(String text) throws JSONException {
		Object json = new JSONTokener(text).nextValue();
		JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Map<String, String> entry = new HashMap<String, String>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				entry.put(key.toLowerCase(Locale.US), object.getString(key));
			}
			entries.add(entry);
		}
		return entries;
	}
}
