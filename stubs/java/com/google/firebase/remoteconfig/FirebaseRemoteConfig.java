// Stand-in for Firebase Remote Config: com.google.firebase.remoteconfig.FirebaseRemoteConfig.
// Values live in memory: defaults, plus the "server" values a test sets with setTestValue, which
// fetchAndActivate/activate make active. Tasks are real, already completed.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
	private static final Map<String, String> fetched = new ConcurrentHashMap<>();
	private final Map<String, String> defaults = new HashMap<>();
	private final Map<String, String> active = new HashMap<>();

	public static FirebaseRemoteConfig getInstance() {
		return instance;
	}

	/** Tests only: sets a value as the server would serve it. */
	public static void setTestValue(String key, String value) {
		fetched.put(key, value);
	}

	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
		for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
			defaults.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return Tasks.forResult(null);
	}

	public Task<Boolean> fetchAndActivate() {
		return activate();
	}

	public synchronized Task<Boolean> activate() {
		boolean changed = !active.equals(fetched);
		active.clear();
		active.putAll(fetched);
		return Tasks.forResult(changed);
	}

	public synchronized String getString(String key) {
		String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
		return value != null ? value : "";
	}

	public synchronized Set<String> getKeysByPrefix(String prefix) {
		Set<String> keys = new TreeSet<>();
		for (String key : defaults.keySet()) if (key.startsWith(prefix)) keys.add(key);
		for (String key : active.keySet()) if (key.startsWith(prefix)) keys.add(key);
		return keys;
	}

	/** No real-time updates arrive here. */
	public void addOnConfigUpdateListener(ConfigUpdateListener configUpdateListener) {
	}
}
