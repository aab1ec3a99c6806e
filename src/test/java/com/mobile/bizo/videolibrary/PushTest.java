package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Push messages through AppFirebaseMessagingService and VideoLibraryApp's handler chain. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	private final AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

	/** Delivers a notification message with the given fields; returns what it posted, or null. */
	private Notification push(String... data) {
		manager.cancelAll();
		Bundle b = new Bundle();
		b.putString("gcm.n.e", "1");
		b.putString("gcm.n.title", "Hello");
		for (int i = 0; i < data.length; i += 2) {
			b.putString(data[i], data[i + 1]);
		}
		service.onMessageReceived(new RemoteMessage(b));
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	private static Intent opened(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushes() throws Exception {
		long before = System.currentTimeMillis();
		assertEquals("48", opened(push(PromoHelper.promoDurationHoursKey, "48")).getStringExtra(PromoHelper.promoDurationHoursKey));
		assertTrue(UsageManager.getPromoEndTime(app) >= before + 48 * 3600000L);

		assertEquals("v42", opened(push(ExampleVideoIntents.exampleVideoIdExtra, "v42")).getStringExtra(ExampleVideoIntents.exampleVideoIdExtra));
		// While a video is being saved the example push is taken and not shown; a plain message still is.
		FrameChooser.editorTask = new EditorTask(Robolectric.buildActivity(Activity.class).get(), null, 0, 0, 0, null, 0);
		try {
			assertNull(push(ExampleVideoIntents.exampleVideoIdExtra, "v42"));
			assertNotNull(push("other", "1"));
		} finally {
			FrameChooser.editorTask = null;
		}

		// Opening the pro push's notification flags the pro dialog for the menu.
		Robolectric.buildActivity(VideoEditor.class, opened(push(AutoloadProDialogHelper.autoloadProDialogKey, "1"))).create();
		assertTrue(UsageManager.isAutoloadProBuyHandlingNeeded(app));

		// Any other message: NotificationHelper with its big picture from the server.
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		File file = new File(RunConfigApp.server.root, "push/picture.png");
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		Notification n = push("gcm.n.image", "https://" + RunConfigApp.server.httpsHost() + "/push/picture.png");
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		// A tap on one notification leaves the next one working.
		Notification next = push("other", "2");
		n.contentIntent.send();
		next.contentIntent.send();
	}
}
