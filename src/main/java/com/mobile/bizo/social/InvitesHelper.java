/*
 * A push message or a launch intent carrying an "invite" value passes through recordInvite, which
 * stores a true flag under that value in this class's private preferences. wasInvitationReceived
 * and wasConfirmationReceived read those flags later, and nothing in this class clears them.
 * handleRemoteMessage also shows the push's own title and body through showNotification when
 * canShowNotification allows it; subclasses can override those hooks and the icon. The dialog,
 * link and share methods stand apart from that state.
 */
package com.mobile.bizo.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.videolibrary.R;

/**
 * App invitations: the invite dialog and share link, and the pushes telling that an invitation
 * (data "invite"="invitation") or its confirmation ("invite"="confirmation") arrived; both are
 * remembered and may be shown as a notification.
 */
public class InvitesHelper {
	protected static final String INVITE_KEY = "invite";
	/**
	 * These two values are both the accepted "invite" values and the preference keys the flags
	 * live under, so renaming one stops already stored flags from being read.
	 */
	protected static final String INVITATION = "invitation";
	protected static final String CONFIRMATION = "confirmation";
	private static final String PREFS_NAME = "invites";
	/**
	 * Serves as the channel id on API 26+ and as the notification tag; with the fixed id 0, each
	 * new invite notification replaces the one before it.
	 */
	private static final String CHANNEL_ID = "invites";

	public InvitesHelper(Context context) {
	}

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return true if the message was an invitation or a confirmation
	 */
	public boolean handleRemoteMessage(Context context, RemoteMessage message) {
		// Any other or missing "invite" value returns false without touching preferences, so the
		// caller can handle the message another way.
		if (!recordInvite(context, message.getData().get(INVITE_KEY))) {
			return false;
		}
		// A data-only invite push still counts as handled (true), but nothing is shown.
		RemoteMessage.Notification notification = message.getNotification();
		if (notification != null && canShowNotification(context)) {
			showNotification(context, notification.getTitle(), notification.getBody());
		}
		return true;
	}

	/**
	 * Records an invitation or confirmation the app was started with (push data are copied into
	 * the launch intent's extras).
	 */
	public void handleInviteIntent(Activity activity, Intent intent) {
		// A launch without the extra gives null, which recordInvite rejects, so ordinary starts
		// change nothing.
		recordInvite(activity, intent.getStringExtra(INVITE_KEY));
	}

	private boolean recordInvite(Context context, String type) {
		// The constants sit on the left of equals, so a null type is simply rejected. For example,
		// "confirmation" stores confirmation=true and returns true, while "promo" returns false.
		if (!INVITATION.equals(type) && !CONFIRMATION.equals(type)) {
			return false;
		}
		// apply() writes in the background; a repeated arrival just rewrites true.
		getPreferences(context).edit().putBoolean(type, true).apply();
		return true;
	}

	public boolean wasInvitationReceived(Context context) {
		return getPreferences(context).getBoolean(INVITATION, false);
	}

	public boolean wasConfirmationReceived(Context context) {
		return getPreferences(context).getBoolean(CONFIRMATION, false);
	}

	protected int getNotificationIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	protected boolean canShowNotification(Context context) {
		return true;
	}

	protected void showNotification(Context context, String title, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels are required from API 26; creating an existing id again is allowed, so this
		// runs before every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.fcm_fallback_notification_channel_label), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, ViewUtils.getPendingIntentFlags(true));
		// Auto-cancel removes the notification once tapped, which opens the app's launch activity.
		manager.notify(CHANNEL_ID, 0, new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(getNotificationIcon(context))
				.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true).build());
	}

	/**
	 * Asks whether to invite; its positive button runs onInvite, the negative one onCancel (may be
	 * null).
	 */
	public Dialog createInviteDialog(Activity activity, boolean showReward, final Runnable onInvite, final Runnable onCancel) {
		// The dialog is only built, not shown; onInvite must be non-null because the positive
		// button runs it without a check.
		return new AlertDialog.Builder(activity).setTitle(R.string.invite_invitation_chooser_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onInvite.run();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onCancel != null) {
							onCancel.run();
						}
					}
				}).create();
	}

	/**
	 * The listener gets a completed task whose short link is the given link itself.
	 */
	public void buildInviteLink(String link, String key, String packageId, int appLaunchCount,
			OnCompleteListener<ShortDynamicLink> listener) {
		final Uri uri = Uri.parse(link);
		// The task is already complete, so the listener gets the parsed link on the main thread
		// with no network call.
		Tasks.forResult((ShortDynamicLink) new ShortDynamicLink() {
			@Override
			public Uri getShortLink() {
				return uri;
			}
		}).addOnCompleteListener(listener);
	}

	public Intent createShareIntent(Context context, Uri link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link.toString());
		// The chooser title reuses the invite dialog's title string.
		return Intent.createChooser(intent, context.getString(R.string.invite_invitation_chooser_title));
	}
}
