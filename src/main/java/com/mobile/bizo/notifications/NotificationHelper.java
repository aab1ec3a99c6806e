package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.videolibrary.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class NotificationHelper {

	/**
	 * Returns null for a null uri, a failed download, or a file whose bounds cannot be decoded.
	 * Otherwise the image is decoded downsampled.
	 */
	private static Bitmap downloadBitmap(Context context, Uri uri) {
		if (uri == null)
			return null;

		// A random name keeps concurrent downloads from writing to the same cache file.
		File f = new File(context.getCacheDir(), UUID.randomUUID().toString());
		try {
			FileDownloader.downloadToFile(context, uri, f);
		} catch (IOException e) {
			f.delete();
			return null;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		// Non-positive values mean the file is not a decodable image.
		BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			f.delete();
			return null;
		}

		opts.inJustDecodeBounds = false;
		// The sample size comes from the real dimensions and the 512 * 1024 = 524288 limit.
		opts.inSampleSize = BitmapUtils.SampleSize.calculate(opts.outWidth, opts.outHeight, 512 * 1024L);

		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		f.delete();
		return bitmap;
	}

	/**
	 * Resolves the channel ID to be used when displaying the notification. Uses
	 * the given {@code candidateChannelId} from the notification message if
	 * it's not empty and the channel registered in the app; otherwise uses the
	 * default channel (from metadata string, if available, otherwise
	 * {@code fcm_fallback_notification_channel}).
	 * On pre-Oreo devices, always return {@code null}.
	 *
	 * @return the channel to display the notification with.
	 */
	private static String resolveChannelId(Context context, String candidateChannelId) {
		// Channels exist only from Android O, so null means the builder gets no channel.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
			return null;

		Bundle defaults = new Bundle();
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// An app targeting below 26 is not bound to channels, so no channel is resolved.
			if (applicationInfo.targetSdkVersion < android.os.Build.VERSION_CODES.O)
				return null;

			if (applicationInfo.metaData != null)
				defaults = applicationInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// The candidate is used only if it is already registered. An unknown id falls through to
		// the defaults.
		if (!TextUtils.isEmpty(candidateChannelId) && notificationManager.getNotificationChannel(candidateChannelId) != null)
			return candidateChannelId;

		// Get the default channel from the manifest meta-data
		String manifestDefaultChannelId = defaults.getString("com.google.firebase.messaging.default_notification_channel_id");
		// The manifest default likewise has to be registered already before it is used.
		if (!TextUtils.isEmpty(manifestDefaultChannelId) && notificationManager.getNotificationChannel(manifestDefaultChannelId) != null)
			return manifestDefaultChannelId;

		// One last shot, create FCM's default channel, if needed
		if (notificationManager.getNotificationChannel("fcm_fallback_notification_channel") == null) {
			// Look up the channel label string resource
			int channelLabelRes = context.getResources().getIdentifier(
					"fcm_fallback_notification_channel_label",
					"string", context.getPackageName());

			NotificationChannel channel = new NotificationChannel(
					"fcm_fallback_notification_channel",
					context.getString(channelLabelRes),
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// By this point the fallback channel either existed or was just created.
		return "fcm_fallback_notification_channel";
	}

	/**
	 * Resolves the small icon: the named drawable or mipmap, then the default icon
	 * from the manifest meta-data, then the app icon, then the system default icon.
	 *
	 * @param iconName name of the icon resource
	 */
	private static int resolveSmallIcon(Context context, String iconName) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		Bundle metaData = new Bundle();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (info.metaData != null)
				metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// Will use a default value
		}

		// A drawable with the given name is preferred over a mipmap with the same name.
		if (!TextUtils.isEmpty(iconName)) {
			int namedIcon = resources.getIdentifier(iconName, "drawable", packageName);
			// A non-zero id is kept only if the resource actually loads.
			if (namedIcon != 0 && hasDrawable(resources, namedIcon))
				return namedIcon;

			namedIcon = resources.getIdentifier(iconName, "mipmap", packageName);
			if (namedIcon != 0 && hasDrawable(resources, namedIcon))
				return namedIcon;
		}

		// Zero means the manifest sets no default icon.
		int fallbackIcon = metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0);
		if (fallbackIcon != 0 && hasDrawable(resources, fallbackIcon))
			return fallbackIcon;

		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			fallbackIcon = applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			// Will use a default value
		}

		if (fallbackIcon != 0 && hasDrawable(resources, fallbackIcon))
			return fallbackIcon;

		// Used when no named, manifest or app icon resolves to a loadable drawable.
		return android.R.drawable.sym_def_app_icon;
	}

	/**
	 * Returns false only on NotFoundException. Any other exception from getDrawable propagates to
	 * the caller.
	 */
	private static boolean hasDrawable(Resources resources, int resourceId) {
		try {
			//noinspection deprecation
			resources.getDrawable(resourceId);
			return true;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Create a new notification with the id from input
	 *
	 * @param context The application context
	 * @param notificationId The id the be assigned for the notification, should be unique
	 * @param message The instance of RemoteMessage
	 */
	public static void showMessage(Context context, int notificationId, RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Not to create new activity on tap notification
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add some data to launch intent
		if(message.getData() != null) {
			for(Map.Entry<String, String> e : message.getData().entrySet()) {
				launchIntent.putExtra(e.getKey(), e.getValue());
			}
		}

		// Wrap the intent; it carries the latest message's data
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | ViewUtils.getPendingIntentFlags(true));

		// The channel id is null below Android O.
		String channelId = resolveChannelId(context, notification.getChannelId());
		Bitmap largeIcon = downloadBitmap(context, notification.getImageUrl());
		String messageBody = notification.getBody();

		// BigTextStyle is used when no image was downloaded, and BigPictureStyle when one was.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId).setSmallIcon(
				resolveSmallIcon(context, notification.getIcon())).setContentTitle(
				notification.getTitle()).setContentText(messageBody).setLargeIcon(largeIcon).setStyle(
				largeIcon == null ?
						new NotificationCompat.BigTextStyle().bigText(messageBody) :
						new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon((Bitmap) null)).setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pendingIntent);

		// Registers channelId here if it is not registered yet, using the fallback label as its name.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
			NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.fcm_fallback_notification_channel_label), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}
		// The millisecond tag keeps each call distinct even when callers pass the same
		// notificationId.
		notificationManager.notify(String.valueOf(System.currentTimeMillis()), notificationId, notificationBuilder.build());
	}
}
