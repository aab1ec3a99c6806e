/*
 * Checks an unlock key against a remote key server on a background thread and reports the outcome
 * as a CopyResult carrying a KeyStatus. doInBackground derives a device id, then hashes it with
 * the key between fixed strings to make a signature. It then fetches the server's reply over HTTPS
 * and parses it. Each step that fails stores an error result, and the later steps are skipped. The
 * result reaches whichever TaskCallback is attached when onPostExecute runs, or is handed over
 * later by attachListener if none was attached then.
 */
package com.mobile.bizo.key;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.SignatureUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class KeyTask extends AsyncTask<Void, Integer, Void> implements CopyTaskController {
	
	public final static String MSG_SERVER_ERROR = "Server didn't respond. Try again later or contact us if problem persists.";
	public final static String MSG_CONNECTION_ERROR = "Could not connect with server. Check your Internet connection.";
	public final static String MSG_DEVICE_ERROR = "Your device is not supported. We are sorry.";
	public final static String MSG_HASH_ERROR = "We are unable to verify your key. Please contact us.";
	public final static String MSG_KEY_ERROR = "Your key is incorrect or inactive.";
	public final static String MSG_SOME_ITEMS_UNLOCKED = "Some items have been unlocked!";
	public final static String MSG_ALL_ITEMS_UNLOCKED = "All items are now unlocked!";
	public final static String MSG_VERIFYING = "Verifying the key...";
	/**
	 * Host used by fetchResponse. It is public and non-final, so it can be changed before a task
	 * is started.
	 */
	public static String keyServerHost = "keyserver.example";
	/**
	 * Fixed strings wrapped around the key and device id before hashing in computeSignature.
	 */
	private final static String VALID_CHARS = "SALT_PART_1_PLACEHOLDER";
	private final static String VALID_CHARS2 = "SALT_PART_2_PLACEHOLDER";
	private final static String VALID_CHARS3 = "SALT_PART_3_PLACEHOLDER";
	private TaskCallback listener;
	private Context context;
	private String appName;
	private String key;
	/**
	 * Outcome of the run. A non-null value during doInBackground means an earlier step failed.
	 */
	private CopyResult result;
	/**
	 * Text pushed as the progress message whenever a listener is attached.
	 */
	private String statusMessage = MSG_VERIFYING;

	public KeyTask(Context context, String appName, String key) {
		this(context, appName, key, null);
	}
	
	public KeyTask(Context context, String appName, String key, String statusMessage) {
		this.context = context;
		this.appName = appName;
		this.key = key;
		// Null falls back to MSG_VERIFYING, so KeyActivity can pass its optional verifying text
		// straight through.
		this.statusMessage = statusMessage != null ? statusMessage : MSG_VERIFYING;
	}
	
	/**
	 * Concatenates the three fixed strings with the key and device id in a fixed order and hashes
	 * the result. A null hash is recorded as DEVICE_ERROR, which makes doInBackground stop before
	 * any network call.
	 */
	private String computeSignature(String deviceId) {
		// Create signature
		String data = VALID_CHARS + key + VALID_CHARS2 + deviceId + VALID_CHARS3;
		
		String signature = SignatureUtils.hash(data);
		if (signature == null) {
			result = new CopyResult(true, false, MSG_DEVICE_ERROR);
			result.setStatus(KeyStatus.DEVICE_ERROR);
		}
		return signature;
	}
	
	/**
	 * Prefers the telephony id, but discards it when it is empty, has any non-alphanumeric
	 * character, or is made only of zeros. It then falls back to Build.SERIAL and finally to a
	 * random UUID of 32 hex characters.
	 */
	private String getDeviceId() {
		String id = null;
		TelephonyManager manager = (TelephonyManager)context.getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null) {
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
			Pattern pattern2 = Pattern.compile("[^0]");
			id = manager.getDeviceId();
			if (id != null && 
					(pattern.matcher(id).find() 
						|| !pattern2.matcher(id).find())) {
				id = null;
			}
		}

		if (id == null) {
			id = Build.SERIAL;
		}
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		return id;
	}
	
	/**
	 * Null becomes "nokey". The reply is trimmed and lowercased, so "OK|ALL" reads as "ok|all".
	 * "error" gives HASH_ERROR and "nokey" gives KEY_ERROR; anything else must be exactly two
	 * "|"-separated parts starting with "ok". For "ok|3, 7,x" the ids are 3 and 7, "x" is logged
	 * and skipped, and the status is SOME_ITEMS_UNLOCKED. "ok|" splits to one token because
	 * trailing empty parts are dropped, so it is a SERVER_ERROR.
	 */
	private void parseResponse(String response) {
		response = response != null ? response.trim().toLowerCase(Locale.US) : "nokey";
		
		if (response.equals("error")) {
			result = new CopyResult(true, false, MSG_HASH_ERROR);
			result.setStatus(KeyStatus.HASH_ERROR);
		} else if (response.equals("nokey")) {
			result = new CopyResult(true, false, MSG_KEY_ERROR);
			result.setStatus(KeyStatus.KEY_ERROR);
		} else {
			String[] tokens = response.split("\\|");
			if (tokens.length != 2 || !tokens[0].equals("ok")) {
				result = new CopyResult(true, false, MSG_SERVER_ERROR);
				result.setStatus(KeyStatus.SERVER_ERROR);
			} else {
				if (tokens[1].equals("all")) {
					// The hook runs on the background thread, before the result is stored.
					onAllItemsUnlocked();
					result = new CopyResult(true, true, null);
					result.setStatus(KeyStatus.ALL_ITEMS_UNLOCKED);
				} else {
					List<Integer> ids = new ArrayList<Integer>();
					String[] idsArray = tokens[1].split(",");
					for (String idText : idsArray) {
						try {
							int id = Integer.valueOf(idText.trim());
							ids.add(id);
						} catch (NumberFormatException e) {
							Logger.warn("KeyModule", "Invalid itemId: " + idText);
						}
					}
					// A list whose entries were all invalid still counts as SOME_ITEMS_UNLOCKED,
					// with an empty id list.
					onItemsUnlocked(ids);
					result = new CopyResult(true, true, null);
					result.setStatus(KeyStatus.SOME_ITEMS_UNLOCKED);
				}
			}
		}
	}
	
	/**
	 * Logs an error and returns false when the permission is not granted to this package.
	 */
	private boolean hasPermission(String permission){
	    PackageManager pm = context.getPackageManager();
	    if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	        Logger.error("KeyModuleTask", "Permission " + permission + " is required");
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Sends the app name, key, device id and signature as the n, k, i and h query parameters. An
	 * IOException is recorded as CONNECTION_ERROR and null is returned, and the stored error makes
	 * doInBackground stop.
	 */
	private String fetchResponse(String deviceId, String signature) {
		String response = null;
		try {
			String url = String.format("https://%s/keys/index.php?n=%s&k=%s&i=%s&h=%s", 
					keyServerHost, appName, key, deviceId, signature);
			response = FileDownloader.downloadText(url);
		} catch (IOException e) {
			result = new CopyResult(true, false, MSG_CONNECTION_ERROR);
			result.setStatus(KeyStatus.CONNECTION_ERROR);
		}
		return response;
	}

	public enum KeyStatus {
		SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR, SOME_ITEMS_UNLOCKED, ALL_ITEMS_UNLOCKED
	}
	
	protected abstract void onAllItemsUnlocked();
	
	protected abstract void onItemsUnlocked(List<Integer> itemIds);

	@Override
	public void cancelTask(boolean interrupt) {
		cancel(interrupt);
	}

	@Override
	public void attachListener(TaskCallback listener) {
		// A null listener detaches the task. A non-null one at once receives the status message at
		// progress 0, which makes TaskManager show its dialog. Any finished result held because
		// nobody was listening is delivered at once.
		this.listener = listener;
		if (listener != null) {
			listener.onProgress(statusMessage, 0);
			if (result != null && result.isFinished()) {
				listener.onResult(result);
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// The result field doubles as the failure flag. Each step below may store an error, and
		// the checks after it return early so later steps never run on bad input.
		String deviceId = getDeviceKey();
		
		// Create signature
		String signature = computeSignature(deviceId);
		
		if (result != null) {
			return null;
		}
		
		// Fetch response from server
		String response = fetchResponse(deviceId, signature);
		
		if (result != null) {
			return null;
		}
		
		// Parse response
		parseResponse(response);
		
		return null;
	}
	
	/**
	 * Builds a nine-character string: "35" followed by seven digits, each the length of a Build
	 * field modulo 10 (a BOARD of 12 characters contributes 2). Its hash and the hash of a second
	 * string become the two halves of a UUID, printed as 32 hex digits without dashes. The second
	 * string is the text describing Build's SERIAL field. If that lookup throws, the Wi-Fi MAC
	 * address is used when the permission is held, or a fixed string when the address is missing
	 * or empty.
	 */
	public String getDeviceKey() {
		// Create id of device to uniquely identify it
		String id = null;
		String deviceID = "35" +
				Build.BOARD.length() % 10+ Build.BRAND.length() % 10 + 
				Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + 
				Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + 
				Build.PRODUCT.length() % 10;
		
		try {
			String serial = Build.class.getField("SERIAL").toString();
			return new UUID(deviceID.hashCode(), serial.hashCode()).toString().replace("-", "");
		} catch (Exception e) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
				id = wifiManager.getConnectionInfo().getMacAddress();
			}
			if (id == null || id.length() <= 0) id = "0123456789";
			return new UUID(deviceID.hashCode(), id.hashCode()).toString().replace("-", "");
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Delivers the result once, then drops both the result and the listener. With no listener
		// attached, the result is kept for attachListener to hand over.
		if (listener != null) {
			listener.onResult(this.result);
			this.result = null;
			listener = null;
		}
	}

	@Override
	public void start() {
		// An AsyncTask can execute only once, so each key check needs a new KeyTask, as verifyKey
		// creates.
		execute((Void)null);
	}
}
