// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage, built from the
// message Bundle as FCM does: "gcm.n.e"="1" marks a notification whose fields are "gcm.n.title",
// "gcm.n.body", "gcm.n.android_channel_id", "gcm.n.icon", "gcm.n.image"; other keys not starting with
// "google." or "gcm." (except from, message_type, collapse_key) are the data.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public Notification getNotification() {
		return "1".equals(bundle.getString("gcm.n.e")) ? new Notification(bundle) : null;
	}

	public static class Notification {
		private final Bundle bundle;

		private Notification(Bundle bundle) {
			this.bundle = bundle;
		}

		public String getTitle() {
			return bundle.getString("gcm.n.title");
		}

		public String getBody() {
			return bundle.getString("gcm.n.body");
		}

		public String getChannelId() {
			return bundle.getString("gcm.n.android_channel_id");
		}

		public String getIcon() {
			return bundle.getString("gcm.n.icon");
		}

		public Uri getImageUrl() {
			String image = bundle.getString("gcm.n.image");
			return TextUtils.isEmpty(image) ? null : Uri.parse(image);
		}
	}
}
