// Stand-in for Play Core (feature delivery): com.google.android.play.core.splitinstall.SplitInstallManager.
// No module is installed or installable: startInstall opens a session (Task with its id) whose state
// goes to FAILED at once, reported to the registered listeners on the main looper.
package com.google.android.play.core.splitinstall;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SplitInstallManager {
	private static int lastSessionId;
	private final List<SplitInstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

	SplitInstallManager() {
	}

	public void registerListener(SplitInstallStateUpdatedListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SplitInstallStateUpdatedListener listener) {
		listeners.remove(listener);
	}

	public Set<String> getInstalledModules() {
		return Collections.emptySet();
	}

	public Task<Integer> startInstall(SplitInstallRequest request) {
		int sessionId;
		synchronized (SplitInstallManager.class) {
			sessionId = ++lastSessionId;
		}
		SplitInstallSessionState state = new SplitInstallSessionState(sessionId, SplitInstallSessionStatus.FAILED, request.moduleNames);
		new Handler(Looper.getMainLooper()).post(() -> {
			for (SplitInstallStateUpdatedListener listener : listeners) listener.onStateUpdate(state);
		});
		return Tasks.forResult(sessionId);
	}
}
