package com.mobile.bizo.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.AdButtonLinks.ContentType;
import com.mobile.bizo.common.AdButtonLinks.OpenTarget;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads content entries stored as json in Firebase Remote Config parameters whose keys start with
 * a given prefix, parses them into string maps and downloads files referenced by the configured
 * file fields into a local directory.
 */
@SuppressWarnings("unused")
public class FirebaseContentManager {

    /**
     * One thread shared by all instances, so downloads from every manager run one at a time in
     * submission order.
     */
    protected static ExecutorService executor = Executors.newSingleThreadExecutor();

    protected Context context;

    protected String directoryName;

    protected String configPrefix;

    /**
     * Empty until setFileFields is called, so no files are mapped or downloaded before then.
     */
    protected String[] fileFields = new String[0];

    /**
     * Main constructor.
     *
     * @param context application's context.
     * @param directoryName name used for the download directory.
     * @param configPrefix prefix of the remote config keys holding the entries.
     */
    public FirebaseContentManager(Context context, String directoryName, String configPrefix) {
        this.context = context;
        this.directoryName = directoryName;
        this.configPrefix = configPrefix;
    }

    /**
     * Parses an open target name from the config.
     * Default open target is WINDOW.
     * @param target string parameter form config - corresponding values of OpenTarget enum
     * @return an open target object.
     */
    protected static OpenTarget parseOpenMode(String target) {
        // default when the value is empty or unknown
        OpenTarget openTarget = OpenTarget.WINDOW;

        if (!TextUtils.isEmpty(target)) {
            try {
                // Locale.US keeps upper-casing independent of the device locale; unknown names
                // fall back to WINDOW.
                openTarget = OpenTarget.valueOf(target.toUpperCase(Locale.US));
            } catch (Throwable t) {
                // do nothing here
            }
        }

        return openTarget;
    }

    /**
     * Returns the map key under which the local path of a downloaded file field is stored.
     * @param key the file field
     * @return the key prefixed with "downloaded_".
     */
    public String getDownloadedKey(String key) {
        return "downloaded_" + key;
    }

    /**
     * Returns a local file referenced by given remote url. Files are referenced by last part of url path.
     * @param url a remote url path to retrieve the file reference
     * @return a file or null if there was an error.
     */
    public File getLocalFile(String url) {
        try {
            String[] split = url.split("/");
            String fileName = split[split.length - 1];
            return new File(getDownloadDirectory(), fileName);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns an id defined in the direct URL (represented as id param).
     * @param url a direct url part
     * @return an id of the url, or null if not found.
     */
    protected String getIdFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            return uri.getQueryParameter("id");
        }
        return null;
    }

    /**
     * A main parsing method, retrieves config entries from firebase and creates a list of string maps.
     * @return a list of string maps representing entries from Firebase Remote Config.
     */
    public List<Map<String, String>> loadEntries() {
        List<Map<String, String>> entries = new ArrayList<>();
        // Every config key starting with configPrefix contributes entries; keys with empty values
        // are skipped.
        for (String key : FirebaseRemoteConfig.getInstance().getKeysByPrefix(configPrefix)) {
            String json = FirebaseRemoteConfig.getInstance().getString(key);
            if (TextUtils.isEmpty(json)) {
                continue;
            }

            // might be array of jsons or single json object
            try {
                // Tried as an array first, then as one object. If an array element is not an
                // object, the object parse also fails and only the elements before it are kept.
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    entries.add(jsonToMap(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException notAnArray) {
                try {
                    entries.add(jsonToMap(new JSONObject(json)));
                } catch (JSONException e) {
                    Logger.debug("FirebaseContentManager", "Failed to parse json", e);
                }
            }
        }

        return entries;
    }

    /**
     * Calculates a directory for downloading files. Directory name is FCM_ + provided directory name
     * @return a directory for downloads
     */
    protected File getDownloadDirectory() {
        File downloadDirectory = new File(context.getFilesDir(), "FCM_" + directoryName);
        // Creates the directory on every lookup so it exists before downloads; the result is
        // ignored.
        downloadDirectory.mkdirs();
        return downloadDirectory;
    }

    /**
     * Returns MARKET for urls starting with "market", WEBPAGE otherwise.
     * @param url a string representing a link destination URL
     * @return the content type of the link
     */
    protected ContentType parseLinkType(String url) {
        if (url.startsWith("market")) {
            return ContentType.MARKET;
        } else {
            return ContentType.WEBPAGE;
        }
    }

    /**
     * Determines whether a given field is already downloaded or not. This method doesn't verify
     * the actual file contents, it only checks for a file's existence.
     * @param key a config entry key of the downloaded File object
     * @param file the actual File object from the config entry
     * @return true if the file exists and false otherwise.
     */
    protected boolean fileExists(String key, File file) {
        return file.exists();
    }

    /**
     * Converts a flat json object into a map<key:value> object with lowercase keys
     * @param json a json object to convert
     * @return a map<string, string> representing the json.
     */
    public Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> keyValues = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            try {
                // Keys are lowercased with Locale.US, so fileFields must be lowercase to
                // match; values come back as strings. Keys differing only in case overwrite each
                // other.
                keyValues.put(key.toLowerCase(Locale.US), json.getString(key));
            } catch (JSONException ignored) {
            }
        }

        // add "downloaded" file fields
        for (String field : fileFields) {
            // A missing field gives a null url, so no "downloaded_" key is added. Otherwise the
            // path is added whether or not the file exists yet.
            File downloadedFile = getLocalFile(keyValues.get(field));
            if (downloadedFile != null) {
                keyValues.put(getDownloadedKey(field), downloadedFile.getAbsolutePath());
            }
        }

        return keyValues;
    }

    /**
     * Sets the fields for files that should be downloaded.
     * This method needs to be called before files will be downloaded properly.
     * @param fileFields a list of config fields that will be downloaded in a batch
     * @return self for chaining.
     */
    public FirebaseContentManager setFileFields(String... fileFields) {
        // The passed array is kept as is; later changes to it affect later downloads.
        this.fileFields = fileFields;
        return this;
    }

    /**
     * Downloads all missing files referenced by previously set files fields.
     */
    @SuppressWarnings("ConstantConditions")
    protected void downloadAllFiles() {
        // Entries are read on the calling thread; only the downloads run on the executor.
        final List<Map<String, String>> entryList = loadEntries();

        executor.submit(new Runnable() {
            @Override
            public void run() {
                for (Map<String, String> entry : entryList) {
                    for (String field : fileFields) {
                        File downloadFile = getLocalFile(entry.get(field));
                        // Files already present are skipped; a failed download is logged and the
                        // loop moves on.
                        if (downloadFile != null && !fileExists(field, downloadFile)) {
                            try {
                                FileDownloader.downloadToFile(context, Uri.parse(entry.get(field)), downloadFile);
                            } catch (Exception e) {
                                Logger.debug("FirebaseContentManager", "Error downloading file", e);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Downloads the files referenced in entries from Firebase Remote Config.
     * @param configForcefully if true, waits for the remote config task to complete before downloading
     */
    public void downloadFiles(boolean configForcefully) {

        if (configForcefully) {
            // Downloads start once this task completes, whether or not it succeeded.
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    downloadAllFiles();
                }
            });
        } else {
            downloadAllFiles();
        }
    }
}
