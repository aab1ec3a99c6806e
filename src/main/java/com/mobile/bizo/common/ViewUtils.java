package com.mobile.bizo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.security.SecureRandom;

/**
 * Small static helpers for views, dialogs, intents and the app's process.
 */
public class ViewUtils {

	public interface ConsentCallback<T> {
		void onResult(T result, Exception e);
	}

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * FLAG_IMMUTABLE (API 23+) when immutable, else FLAG_MUTABLE (API 31+); 0 where the flag does
	 * not exist.
	 */
	public static int getPendingIntentFlags(boolean immutable) {
		if (immutable) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
	}

	/**
	 * Sets the listener, ignoring clicks made within delayMillis of this call (e.g. right after a
	 * dialog appears).
	 */
	public static void setClickListener(View view, final View.OnClickListener listener, final int delayMillis) {
		final long start = SystemClock.uptimeMillis();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.uptimeMillis() - start >= delayMillis) {
					listener.onClick(v);
				}
			}
		});
	}

	/** Centres the message text of a created or shown dialog. */
	public static void applyDialogStyle(AlertDialog dialog) {
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setGravity(Gravity.CENTER);
		}
	}

	/** The label look used on the menu screens: a soft black shadow behind the text. */
	public static void applyDefaultStyle(TextView view) {
		view.setShadowLayer(5f, 0f, 0f, Color.BLACK);
	}

	/** Gives the text colours the alpha (0..1). */
	public static void setDimAlpha(TextView view, float alpha) {
		view.setTextColor(view.getTextColors().withAlpha(Math.round(alpha * 255)));
	}

	/** Keeps the text size at scale times the view's height, whenever the view is laid out. */
	public static void setTextScale(final TextView view, final float scale) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				float size = (bottom - top) * scale;
				if (size > 0 && Math.abs(view.getTextSize() - size) >= 1) {
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		});
	}

	public static String getProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null && manager.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
				if (info.pid == Process.myPid()) {
					return info.processName;
				}
			}
		}
		return null;
	}

	public static boolean isMainProcess(Context context) {
		return context.getPackageName().equals(getProcessName(context));
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Whether Google Play installed this app. */
	public static boolean isInstalledFromMarket(Activity activity) {
		return "com.android.vending".equals(activity.getPackageManager().getInstallerPackageName(activity.getPackageName()));
	}

	/** Whether some app opens market:// links. */
	public static boolean isMarketAvailable(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		return intent.resolveActivity(activity.getPackageManager()) != null;
	}

	/** Whether one of the app's activities is started (visible). */
	public static boolean isActivityActive() {
		return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Random letters and digits. */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
}
