// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdSize (sizes in dp).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Height is fixed at 50 dp here; the real SDK picks it from the device's screen.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}

	public int getWidthInPixels(Context context) {
		return toPixels(context, width);
	}

	public int getHeightInPixels(Context context) {
		return toPixels(context, height);
	}

	private static int toPixels(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
