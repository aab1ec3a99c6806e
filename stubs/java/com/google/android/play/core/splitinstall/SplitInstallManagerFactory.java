// Stand-in for Play Core (feature delivery): com.google.android.play.core.splitinstall.SplitInstallManagerFactory.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
	public static SplitInstallManager create(Context context) {
		return new SplitInstallManager();
	}
}
