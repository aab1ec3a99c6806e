package com.mobile.bizo.social;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.notifications.NotificationHelper;

/**
 * Receives push messages and hands each to the Application's handler
 * (AppLibraryApp.getMessagingService); a message no handler takes is shown as a notification.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

	public interface ForegroundMessageHandler {
		/**
		 * @return true if the message was consumed
		 */
		boolean handleMessage(RemoteMessage message);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		ForegroundMessageHandler handler = getApplication() instanceof AppLibraryApp
				? ((AppLibraryApp) getApplication()).getMessagingService() : null;
		if (handler != null && handler.handleMessage(message)) {
			return;
		}
		// A data-only message has nothing to show.
		if (message.getNotification() != null) {
			NotificationHelper.showMessage(getApplicationContext(), 1000, message);
		}
	}
}
