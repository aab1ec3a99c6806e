// Stand-in for Play Core (feature delivery): com.google.android.play.core.splitcompat.SplitCompat.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
	public static boolean install(Context context) {
		return true;
	}
}
