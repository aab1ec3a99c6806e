/*
 * Posts the two notifications that open the app's editor activity and keeps example-video counters
 * and flags in one private SharedPreferences file. Both notifications build a launcher intent,
 * wrap it in a PendingIntent and post it under a single notification ID on a shared channel. On
 * each write, setDownloadedCount works out the change from the stored count, and
 * ExampleVideosSyncListener reads and writes these values after each sync. Instances are
 * ContentHelper objects wired to ExampleVideosContentSource and that listener, and they can be
 * passed through a Parcel.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.content.ContentHelper;

import java.util.Locale;

@SuppressLint("NewApi")
public class ExampleVideosNotifier extends ContentHelper implements Parcelable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both notifications use this ID, so posting one replaces whichever of the two is still
	 * showing.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Serves as both the channel ID and the user-visible channel name.
	 */
	private static final String CHANNEL_ID = "New example";
	
	private static final String PREFERENCES_NAME = "exampleVideosPreferences";
	private static final String KEY_DOWNLOADED_COUNT = "exampleVideosDownloadedCount";
	private static final String KEY_DOWNLOADED_DIFF = "exampleVideosDownloadedDiff";
	private static final String KEY_SHOW_DIALOG = "showExampleVideosDownloadedDialog";
	private static final String KEY_NEW_VIDEOS_COUNT = "exampleVideosNewCount";
	private static final String KEY_SHOW_GENERIC = "showExampleVideosGenericNotification";
	private static final String KEY_EXAMPLE_VIDEO_ID = "exampleVideoId";
	
	@SuppressWarnings("deprecation")
	public static void showDownloadedNotification(Context context) {
		// The application context must be a VideoLibraryApp, or this cast throws
		// ClassCastException.
		Intent publishIntent = new Intent(context, ((VideoLibraryApp) context.getApplicationContext()).getEditorActivity());
		publishIntent.setAction(Intent.ACTION_MAIN);
		publishIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Request code 0 here and 1 in showPlayNotification keep the two PendingIntents apart, so
		// FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, publishIntent, PendingIntent.FLAG_UPDATE_CURRENT | ViewUtils.getPendingIntentFlags(true));
		int sdk = Build.VERSION.SDK_INT;
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_silhouette_icon)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(context.getString(R.string.example_videos_notification_text))
		.setContentIntent(pendingIntent)
		.setAutoCancel(true)
		.setPriority(NotificationCompat.PRIORITY_HIGH);
		
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Creating a channel again with the same ID
		// is allowed, so repeating this on every call is harmless.
		if (sdk >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			builder.setChannelId(CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	@SuppressLint("DefaultLocale")
	@SuppressWarnings("deprecation")
	public static void showPlayNotification(Context context, VideoInfo video) {
		Intent publishIntent = new Intent(context, ((VideoLibraryApp) context.getApplicationContext()).getEditorActivity());
		publishIntent.setAction(Intent.ACTION_MAIN);
		publishIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Carries the same getTitle() value that setExampleVideo stores, so the editor can load
		// that video on launch.
		publishIntent.putExtra(VideoEditor.autoloadExampleVideoIdKey, video.getTitle());
		// NEW_TASK with CLEAR_TASK clears any existing task, so the editor starts fresh and reads
		// the extra instead of resuming an older instance.
		publishIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, publishIntent, PendingIntent.FLAG_UPDATE_CURRENT | ViewUtils.getPendingIntentFlags(true));
		int sdk = Build.VERSION.SDK_INT;
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_silhouette_icon)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.example_play_notification_text), video.getVideoUrl()))
		.setContentIntent(pendingIntent)
		.setAutoCancel(true)
		.setPriority(NotificationCompat.PRIORITY_HIGH);
		
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (sdk >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			builder.setChannelId(CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	/**
	 * Every counter and flag in this class lives in this one MODE_PRIVATE file.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public static int getDownloadedCount(Context context) {
		return getPreferences(context).getInt(KEY_DOWNLOADED_COUNT, 0);
	}
	
	public static int getDownloadedDiff(Context context) {
		return getPreferences(context).getInt(KEY_DOWNLOADED_DIFF, 0);
	}
	
	/**
	 * The stored count must be read before it is overwritten. For example, stored 5 and new 8 give
	 * a diff of 3, and new 2 gives -3. commit() writes synchronously, so the next read sees the
	 * new count.
	 */
	public static void setDownloadedCount(Context context, int downloadedCount) {
		int oldDownloadedCount = getDownloadedCount(context);
		int downloadedDiff = downloadedCount - oldDownloadedCount;
		setDownloadedDiff(context, downloadedDiff);
		getPreferences(context).edit().putInt(KEY_DOWNLOADED_COUNT, downloadedCount).commit();
	}
	
	public static void setDownloadedDiff(Context context, int downloadedDiff) {
		getPreferences(context).edit().putInt(KEY_DOWNLOADED_DIFF, downloadedDiff).commit();
	}

	public static boolean shouldShowDownloadedDialog(Context context) {
		return getPreferences(context).getBoolean(KEY_SHOW_DIALOG, false);
	}
	
	/**
	 * Writes the flag that shouldShowDownloadedDialog reads, so passing true makes later checks
	 * return true.
	 */
	public static void setDialogShown(Context context, boolean shouldShow) {
		getPreferences(context).edit().putBoolean(KEY_SHOW_DIALOG, shouldShow).commit();
	}
	
	public static void setNewVideosCount(Context context, int newVideosCount) {
		getPreferences(context).edit().putInt(KEY_NEW_VIDEOS_COUNT, newVideosCount).commit();
	}

	public static void setShowGenericNotification(Context context, boolean show) {
		getPreferences(context).edit().putBoolean(KEY_SHOW_GENERIC, show).commit();
	}

	/**
	 * Stores the video's id (getTitle() holds the VideoId column).
	 */
	public static void setExampleVideo(Context context, VideoInfo video) {
		getPreferences(context).edit().putString(KEY_EXAMPLE_VIDEO_ID, video.getTitle()).commit();
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor so this class survives being passed in an
	 * Intent or Bundle.
	 */
	public static final Creator<ExampleVideosNotifier> CREATOR = new Creator<ExampleVideosNotifier>() {

		@Override
		public ExampleVideosNotifier createFromParcel(Parcel source) {
			return new ExampleVideosNotifier(source);
		}

		@Override
		public ExampleVideosNotifier[] newArray(int size) {
			return new ExampleVideosNotifier[size];
		}
	};
	
	public ExampleVideosNotifier() {
		// Hands the content source to ContentHelper along with 0.
		super(0, new ExampleVideosContentSource());
		// Registers the listener that updates the counters and posts the notification after
		// entries are persisted.
		setCallback(new ExampleVideosSyncListener());
	}
	
	public ExampleVideosNotifier(Parcel in) {
		// Delegates all state to ContentHelper(Parcel) and sets no callback itself.
		super(in);
	}	
}
